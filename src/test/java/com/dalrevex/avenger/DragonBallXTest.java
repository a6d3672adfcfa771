/*
 * Robolectric tests drive the DragonBallX activity and its static entry points, and check the
 * results through ShadowLog lines and through a shadow of JavaNative that records each
 * purchaseSuccess call. Each test starts from a freshly set-up activity, which creates the
 * Cocos2dxGLSurfaceView singleton and its GL thread. Pay results are fed straight into
 * DragonBallX.PayHandler with message code 1000, the same code the SdkPayServer stub answers with.
 * The GL thread is drained before the shadow is read. Umeng writes from its own thread, so those
 * checks poll the log.
 */
package com.dalrevex.avenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.lyhtgh.pay.SdkPayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DragonBallXTest.ShadowJavaNative.class)
public class DragonBallXTest {

    /** Stands in for the native game: records each purchaseSuccess and the thread it ran on. */
    @Implements(JavaNative.class)
    public static class ShadowJavaNative {
        /**
         * Static lists outlive each test and are filled from the GL thread, so startGame clears
         * them before every test.
         */
        static final List<String> purchases = new ArrayList<String>();
        static final List<Thread> threads = new ArrayList<Thread>();

        @Implementation
        protected static synchronized void purchaseSuccess(String index) {
            purchases.add(index);
            threads.add(Thread.currentThread());
        }
    }

    private ActivityController<DragonBallX> game;

    @Before
    public void startGame() {
        ShadowJavaNative.purchases.clear();
        ShadowJavaNative.threads.clear();
        // setup() runs onCreate, which in the activity stub builds the GL view and sets the
        // singleton that drainGLThread and startsTheGame read through getInstance().
        game = Robolectric.buildActivity(DragonBallX.class).setup();
    }

    /**
     * Matches anywhere in a log message, so a short fragment such as "negative" counts every line
     * containing it.
     */
    private static int logCount(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    private static boolean logged(String text) {
        return logCount(text) > 0;
    }

    /** Umeng logs from its own worker thread, in the order of the calls: waits for its line. */
    private static void awaitLog(String text) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart (about 10 seconds), then fails with the awaited
        // text as the message.
        for (int i = 0; i < 100 && !logged(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(text, logged(text));
    }

    /** Waits until the GL thread has run every event queued before this call. */
    private static void drainGLThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // GLSurfaceView runs queued events in order on its GL thread, so once this latch opens
        // every earlier event has run; the timeout fails the test instead of hanging if the thread
        // never started.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static void payResult(String result) {
        // Calls handleMessage directly on the test thread, bypassing any Looper; the message uses
        // what 1000 and a result string as obj, the same shape the stub sends.
        new DragonBallX.PayHandler().handleMessage(Message.obtain(null, 1000, result));
    }

    @Test
    public void startsTheGame() {
        ViewGroup content = game.get().findViewById(android.R.id.content);
        assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
        assertTrue(logged("init result = 0"));
        // Also takes the activity through onPause and onStop, so those must not throw.
        game.pause().stop();
    }

    @Test
    public void levelsReachUmeng() throws Exception {
        DragonBallX.LevelStart("1");
        DragonBallX.LevelEnd("1");
        // Level 9 ends without a start, which should produce the only "called before startLevel"
        // warning. Umeng logs in call order, so waiting for that warning means the earlier lines
        // are already logged.
        DragonBallX.LevelEnd("9");
        awaitLog("called before startLevel");
        assertTrue(logged("LevelStart : 1"));
        assertEquals(1, logCount("called before startLevel"));
    }

    @Test
    public void payStatisticsReachUmeng() throws Exception {
        DragonBallX.CollectPlayerPay("gem", "6");
        // Only the negative amount may produce a warning; the "6" call above must add none.
        DragonBallX.CollectPlayerPay("gem", "-6");
        awaitLog("Input value type is negative");
        assertEquals(1, logCount("negative"));
    }

    @Test
    public void startedPaymentIsSignedAndAnsweredUnpaid() throws Exception {
        // Assumes elapsedRealtime() returns the same value here as inside startRealPay, so that
        // the expected signature matches the logged one.
        String orderId = "YOUR_PAY_APP_ID-" + SystemClock.elapsedRealtime();
        String sig = SdkPayServer.getInstance().getSignature("YOUR_MERCHANT_PASSWORD",
                "orderId", orderId, "merchantId", "YOUR_MERCHANT_ID", "appId", "YOUR_PAY_APP_ID",
                "appVersion", "1.4.2", "appName", "复仇者联盟2015", "payPointNum", "3", "price", "600",
                "productName", "购买道具", "orderDesc", "gem", "cpChannelId", "YOUR_CHANNEL_ID",
                "sdkChannelId", "SDK", "payType", "1", "gameType", "0");
        DragonBallX.startRealPay("3", "gem", "600");
        assertTrue(logged("CHANNELID : YOUR_CHANNEL_ID"));
        assertTrue(logged("sig:" + sig));
        assertTrue(logged("pay result : 0"));

        // The stub posted an unpaid answer to the game's handler; idling the main looper delivers
        // it to PayHandler, which logs the price and the failure code.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("pay_price=600"));
        assertTrue(logged("付费失败：NO_CARRIER_BILLING"));
    }

    @Test
    public void orderWithoutPriceIsRefused() throws Exception {
        // An empty price makes the stub return -1 without posting anything, so idling must not
        // reach PayHandler.
        DragonBallX.startRealPay("3", "gem", "");
        assertTrue(logged("pay result : -1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("PayHandler"));
    }

    @Test
    public void paidResultReachesTheGameOnTheGLThread() throws Exception {
        DragonBallX.startRealPay("7", "gem", "600");
        // A result_status of 0 counts as paid, so PayHandler should queue purchaseSuccess with pay
        // point 7 onto the GL thread.
        payResult("result_status=0&pay_price=600");
        drainGLThread();
        assertEquals(List.of("7"), ShadowJavaNative.purchases);
        assertNotSame(Looper.getMainLooper().getThread(), ShadowJavaNative.threads.get(0));

        // Delivers the stub's own unpaid answer, which startRealPay queued; draining again shows
        // that it adds no second purchase.
        shadowOf(Looper.getMainLooper()).idle();
        drainGLThread();
        assertEquals(1, ShadowJavaNative.purchases.size());
    }

    @Test
    public void resultWithoutStatusCallsNothingAndClearsThePayPoint() throws Exception {
        DragonBallX.startRealPay("7", "gem", "600");
        // With no result_status the game is not called. The later paid result logs null in place
        // of the pay point, which shows the first result cleared the stored pay point.
        payResult("pay_price=600");
        drainGLThread();
        assertTrue(ShadowJavaNative.purchases.isEmpty());
        payResult("result_status=0&pay_price=600");
        assertTrue(logged("付费成功：600     null"));
    }
}
