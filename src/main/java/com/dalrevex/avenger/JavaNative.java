/*
 * Hands a purchased pay point back to native code by queuing purchaseSuccess onto the GL thread.
 */
package com.dalrevex.avenger;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class JavaNative {
	
	public static void callCPP(final String index )
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {  
			@Override
			public void run() {
				purchaseSuccess(index);
			}
		});
	}
	
    private static native void purchaseSuccess(String index);

}
