/*
 * Java side of a native library loaded as "ngsm", shared as one instance through getInst. ngsmInit
 * stores the activity and an init listener, then hands the shared instance to native init. ngsmRun
 * stores a run listener before starting the native run. onInitComplete and onRunComplete wrap a
 * result code in NgsmResult for the stored listener. onAbuseDetect shows a blocking dialog that
 * can end the process. The native secure-data methods work on long values that
 * ngsmNativeCreateSecuData returns.
 */
package com.callalin.ngsm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Ngsm {
	static final String VERSION = "1.1.1";
	
	/**
	 * Held while a dialog from ShowMsgBox is open, so that only one is shown at a time. It is
	 * released in the dialog's OK handler.
	 */
	private Lock lock;
	private Activity m_Activity;
	private Context m_Context;
	private OnInitListener m_initListener;
	private OnRunListener m_runListener;
	
	/**
	 * Created when the class loads, so the constructor also loads the native library at that
	 * point.
	 */
	private static Ngsm m_Instance = new Ngsm();
	
	/**
	 * Exit choice of the dialog currently shown, read by its OK handler.
	 */
	private boolean m_bExit;
	
	public static Ngsm getInst()
	{
		return m_Instance;
	}
	public String getVersion()
	{
		return VERSION;
	}
	public String getNativeVersion()
	{
		return ngsmNativeVersion();
	}
	
	private native String ngsmNativeVersion();
	private native void ngsmNativeInit(Activity act, Context ctx, Ngsm callbackObj);
	private native void ngsmNativeRun(int runType, String nxusn);
	private native void ngsmNativePause();
	private native void ngsmNativeResume();
	
	public native long ngsmNativeCreateSecuData(int util);
	public native void ngsmNativeReleaseSecuData(long secuData);
	public native void ngsmNativeReleaseSecuDataAll();
	public native long ngsmNativeGetSecuData(long secuData);
	public native boolean ngsmNativeAddSecuData(long secuData, long origin);
	public native boolean ngsmNativeSubSecuData(long secuData, long origin);
	public native boolean ngsmNativeSetSecuData(long secuData, long origin);

	public native float ngsmNativeGetSecuDataFloat(long secuData);
	public native double ngsmNativeGetSecuDataDouble(long secuData);
	public native boolean ngsmNativeAddSecuDataFloat(long secuData, float origin);
	public native boolean ngsmNativeAddSecuDataDouble(long secuData, double origin);
	public native boolean ngsmNativeSubSecuDataFloat(long secuData, float origin);
	public native boolean ngsmNativeSubSecuDataDouble(long secuData, double origin);
	public native boolean ngsmNativeSetSecuDataFloat(long secuData, float origin);
	public native boolean ngsmNativeSetSecuDataDouble(long secuData, double origin);
    
	public interface OnInitListener	{
		public void onInit(NgsmResult ngsmResult);
	}
	/**
	 * act must be non-null. The listener is stored before native init, so a completion reported
	 * during that call can already reach it.
	 */
	public void ngsmInit(Activity act, OnInitListener listener) {
		m_Activity = act;
		m_Context = m_Activity.getBaseContext();

		m_initListener = listener;
		Log.i("NGSM", "NGSM_SDK_VERSION : Ngsm_AOS_v" + VERSION);
		ngsmNativeInit(m_Activity, m_Context, m_Instance);
	}
	
	public interface OnRunListener {
		public void onRun(NgsmResult ngsmResult);
	}
	
	public void ngsmResume() {
		ngsmNativeResume();
	}
	
	public void ngsmRun(int runtype, String nexonsn, OnRunListener listener) {
		m_runListener = listener;
		ngsmNativeRun(runtype, nexonsn);
	}
	
	public void ngsmPause() {
		ngsmNativePause();
	}
	
	public Ngsm() {
		lock = new ReentrantLock();
		m_bExit = false;
		System.loadLibrary("ngsm");
	}
	
	public void onAbuseDetect(String msg, boolean bExit) {
		Log.d("ngsm_java", "[NXLOG] "  + "onAbuseDetect Log");
		ShowMsgBox(msg, bExit);
	}
	
	public void onInitComplete(int Result) {
		Log.d("ngsm_java", "[NXLOG] "  + "onInitComplete Log");
		if(m_initListener != null){
			// The same failure text is passed for every code, so the listener should judge success
			// from the code.
			m_initListener.onInit(new NgsmResult(Result, "ngsm initialize fail."));
		}
	}
	
	public void onRunComplete (int Result) {
		Log.d("ngsm_java", "[NXLOG] "  + "onRunComplete Log");
		if(m_runListener != null){
			m_runListener.onRun(new NgsmResult(Result, "ngsm running fail."));
		}
	}
	
	/**
	 * If the lock is free, builds a non-cancelable dialog and runs a Looper on the calling thread
	 * until OK is pressed. A call made while another dialog is up does nothing. msg must be
	 * non-null, and an empty msg is replaced by "SecurityEvent".
	 */
	public void ShowMsgBox(String msg, boolean bExit) {
		Log.d("ngsm_java", "[NXLOG] "  + "ShowMsgBox Log");
		if (lock.tryLock()) {
			m_bExit = bExit;
			// Calling thread must have no Looper yet. loop() then blocks this thread until the OK
			// button quits it.
			Looper.prepare();
			AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
			Log.d("ngsm_java", "[NXLOG] "  + "builder create Log");
			if (msg.length() == 0) {
				msg = "SecurityEvent";
			}
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								// When bExit is set, the task is moved back, the activity finished
								// and the process killed, so the unlock and quit below run only
								// when not exiting.
								public void onClick(DialogInterface dialog, int id) {
									if(m_bExit) {
										m_Activity.moveTaskToBack(true);
										m_Activity.finish();
										android.os.Process.killProcess(android.os.Process.myPid());
									}
									lock.unlock();
									Looper.myLooper().quit();
								}
							});
			builder.show();
			Looper.loop();
		}
	}
}
