/*
 * Hosts the cocos2d-x game activity: it loads the native libraries, starts analytics and the pay
 * SDK in onCreate, and exposes static methods that report levels and payments and start purchases.
 * A purchase flows from startRealPay to SdkPayServer as a signed order string, comes back as
 * message 1000 to PayHandler, and on success goes to native code through JavaNative.callCPP.
 * onCreate must run before startRealPay, because it sets mActivity and mPayHandler. orderString
 * carries the pay point between the request and its result.
 */
package com.dalrevex.avenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lyhtgh.pay.SdkPayServer;
import com.lyhtgh.pay.application.PayApplication;
import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

@SuppressLint("HandlerLeak")
public class DragonBallX extends Cocos2dxActivity {
	
	static {
        // A static block loads these libraries when the class loads, before any native method of
        // the game can be called.
        System.loadLibrary("identifyapp");
        System.loadLibrary("casdkjni");
        System.loadLibrary("cocos2dcpp");
    }
	
	public static Context STATIC_REF = null;
	public static Activity mActivity = null;
	private static Map<String, String> PlayerGoodMap = null;
	private static String Send_Good_ID = null;
	private static String Good_Name = null;
	private static int Good_Price = 0;
	
	private static PayHandler mPayHandler = null; 
	private static SdkPayServer mSkyPayServer = null;
	/**
	 * Holds the pay point of the last request that startSdkServerPay accepted; PayHandler reads it
	 * on success and resets it to null after every result.
	 */
	private static String orderString = "";
	private static String merchantId = "YOUR_MERCHANT_ID";
	private static String payAppId = "YOUR_PAY_APP_ID";
	private static String smsCenter = "8613800571500";
	private static String payPrice = null;
	private static String AllmerchantPasswd = "YOUR_MERCHANT_PASSWORD";	//原始密码
	private static String AppName = "复仇者联盟2015";
	private PayApplication mPayApplication = new PayApplication();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //TD等各种统计工具SDK的初始化写在这里

        if(BuildConfig.DEBUG){
        	UMGameAgent.setDebugMode(true);
        }
        UMGameAgent.init(this);
        
        //静态引用，给Native提供静态方法实现数据收集
        mActivity = this;
        PlayerGoodMap = new HashMap<String,String>();
        PlayerGoodMap.clear();
        
        mPayHandler = new PayHandler();
        mSkyPayServer = SdkPayServer.getInstance();
        
        // The init return code is only logged, so a failed init does not stop the activity from
        // starting.
        int ret = mSkyPayServer.initSdkPayServer();
        Log.i("lyhtghpay", "init result = " + ret);
    }
	
	@Override
	@SuppressLint("NewApi")
	public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // 透明度设置体参数
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The resume and pause calls pair up, so analytics sessions follow the activity lifecycle.
		UMGameAgent.onResume(this);
		Log.d("onResume","call the java onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UMGameAgent.onPause(this);
	}

	public static void CollectPlayerPay(String itemID, String money){
		// The same parsed integer is passed as both amounts with a quantity of 1; a non-numeric
		// money string throws NumberFormatException.
		UMGameAgent.pay(Integer.parseInt(money), itemID, 1, Integer.parseInt(money), 21);
	}
	
	public static void LevelStart(String level){
		Log.i("LevelStart", "LevelStart : "+level);
		UMGameAgent.startLevel(level); 
	}
	
	public static void LevelEnd(String level){
		Log.i("LevelEnd", "LevelEnd : "+level);
		UMGameAgent.finishLevel(level); 
	}
	
	public static void startRealPay(String mPointNum, String mOrderDesc, String price) throws PackageManager.NameNotFoundException{
		Log.i("startRealPay", "startRealPay : "+mPointNum +mOrderDesc +price);
		mSkyPayServer = SdkPayServer.getInstance();
		String orderId, appId, appVer, appName, pointNum, 
			orderDesc, productName, channelId, channelName, payType, gameType;
		String sig;

		// The channel id comes from the manifest meta-data key CHANNELID; a missing package raises
		// the declared NameNotFoundException.
		ApplicationInfo info = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
		String chnID = info.metaData.getString("CHANNELID");
		Log.i("CHANNELID", "CHANNELID : "+chnID);
		
		// Milliseconds since boot make the id differ between calls; an elapsed time of 123456
		// gives the app id followed by -123456.
		orderId = payAppId + "-" + SystemClock.elapsedRealtime();
		appId = payAppId;
		appVer = "1.4.2";
		appName = AppName;
		pointNum = mPointNum;
		orderDesc = mOrderDesc;
		productName = "购买道具";
		channelId = chnID;
		channelName = "SDK";
		payType = "1";
		gameType = "0";
		payPrice = price;
		
		// The signature covers the same keys and values, in the same order, that orderInfo sends,
		// so a field changed in one must also change in the other.
		sig = mSkyPayServer.getSignature(
			AllmerchantPasswd,
			"orderId", orderId,
			"merchantId", merchantId,
			"appId", appId,
			"appVersion" , appVer,
			"appName", appName,
			"payPointNum", pointNum,
			"price", payPrice,
			"productName", productName,
			"orderDesc", orderDesc,
			"cpChannelId", channelId,
			"sdkChannelId" , channelName,
			"payType" , payType,
			"gameType" , gameType);
		
		Log.i("lyhtghpay", "sig:"+sig);
		String orderInfo = "orderId" + "=" + orderId + "&" 
				+ "merchantId" + "=" + merchantId + "&"
				+ "appId" + "=" + appId + "&"
				+ "appVersion" + "=" + appVer + "&"
				+ "appName" + "=" + appName + "&"
				+ "payPointNum" + "=" + pointNum + "&"
				+ "price" + "=" + payPrice + "&"
				+ "productName" + "=" + productName + "&"
				+ "orderDesc" + "=" + orderDesc + "&"
				+ "cpChannelId" + "=" + channelId + "&"
				+ "sdkChannelId" + "=" + channelName + "&"
				+ "payType" + "=" + payType + "&"
				+ "gameType" + "=" + gameType + "&"
				+ "merchantSign" + "=" + sig + "&"
				+ "showUIKey" + "=" + "YOUR_SHOW_UI_KEY";
		
		// This returns at once; the real outcome reaches mPayHandler later as a message.
		int payRet = mSkyPayServer.startSdkServerPay(mActivity, mPayHandler, orderInfo);
		// Only an accepted request records its pay point; a rejected one leaves orderString
		// unchanged.
		if(payRet == 0){
			orderString = mPointNum;
		}
		
		Log.i("lyhtghpay", "pay result : "+payRet);
	}

	
/**
 * Created in onCreate with the no-argument Handler constructor, so messages are handled on the
 * looper of the thread that ran onCreate.
 */
public static class PayHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Log.i("lyhtghpay", "PayHandler : msg.what = "+msg.what);
			Log.i("lyhtghpay", "PayHandler : msg.obj = "+msg.obj);
			
			switch (msg.what) {
				// pay result message
				case 1000:
					// Splitting on both separators gives alternating keys and values;
					// "result_status=0&pay_price=600" becomes four entries that pair into two map
					// entries.
					String[] temp = ((String)msg.obj).split("&|=");
					Map<String, String> resMap = new HashMap<String, String>();
					for(int i = 0; i < temp.length; i+=2){
						resMap.put(temp[i], temp[i+1]);
					}
					
					String result_status = resMap.get("result_status");
					// A result_status of 0 counts as success; a value that is not a number throws.
					if(result_status != null && Integer.parseInt(result_status) == 0){
						Log.i("OK","付费成功：" + resMap.get("pay_price") + "     " + orderString);
						// The pay point is forwarded, not the price.
						JavaNative.callCPP(DragonBallX.orderString);

					}   else   {
						Log.i("Error","付费失败："  + resMap.get("failed_code"));
					}
					// The value is cleared after success and after failure, so every result uses
					// up the pay point it belongs to.
					orderString=null;
				default:
					break;
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
    
}
