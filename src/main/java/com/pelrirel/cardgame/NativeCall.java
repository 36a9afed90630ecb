/*
 * Bridges Java to the native "game" library. Each instance method forwards its arguments unchanged
 * to one static native method, and GameActivityscallBack does the same statically. Callers create
 * a throwaway instance to reach these, so the native side, not this class, keeps any state.
 */
package com.pelrirel.cardgame;

public class NativeCall
{

	/**
	 * Runs once, when the class is first used, so the first new NativeCall() loads the library; if
	 * loading fails, UnsatisfiedLinkError is thrown and no native method can be called.
	 */
	static
	{
		System.loadLibrary("game"); 
	}

	public void JavaCall()
	{
		callBackC();
	}

	public void JavaCallSuc()
	{

		updateApkSucced();
	}

	public void JavaCallFail()
	{
		updateApkFailed();
	}
	public void JavaCallBackSize(String size)
	{
		updateApkbackSize(size);
	}
	public void JavaCamera()
	{
		JavaCamerac();
	}
    public void JavaImageUpdateSuc(String id)
    {
        JavaImageUpdateNativeSuc(id);    
    }
	 
    public String getIP()
    {
        return getIPnative();    
    } 
	public void javaCall2(String status, String pay_order_id, String pay_type, String goods_id, String goods_name, int goods_item, int unit_price, 
	                int total_price, String userid, String cid,
			        String version)
	{
		callBackC2(status, pay_order_id, pay_type, goods_id, goods_name, goods_item, unit_price, 
		                total_price, userid, cid,
				        version);  
	}
	
    public static void GameActivityscallBack()
	{
		JavaGameActivitys();
	}
	
	/**
	 * Implemented in the loaded library; calling one whose symbol it lacks throws
	 * UnsatisfiedLinkError.
	 */
	public static native void callBackC();
	public static native void updateApkSucced();
	public static native void updateApkFailed();
	public static native void updateApkbackSize(String size);
	public static native void callBackC2(String status, String pay_order_id, String pay_type, String goods_id, String goods_name, int goods_item, int unit_price, 
	                int total_price, String userid, String cid,  
			        String version);
	public static native void JavaCamerac();
	public static native void JavaGameActivitys();
	public static native void JavaImageUpdateNativeSuc(String id);
	public static native String getIPnative();
}
