/*
 * Wraps a spinner ProgressDialog for an Activity and ignores the back, search and menu keys, so
 * the user cannot dismiss it while a request runs. show sets the message and displays the dialog;
 * close dismisses it. Failures during construction or display are logged and swallowed.
 */
package com.pelrirel.agentupay.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

public class PayProgress
{
	String TAG = "AgentProgress";
	Activity activity;
	ProgressDialog dialog = null;
	
	public PayProgress(Activity activity) {	
		this.activity = activity;
		try {
			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true consumes these keys, so the dialog stays up until close is
					// called.
					if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU){
						return true;
					}
					return false;
				}
			});
		}
		catch (Exception e) {
			Log.v(TAG, "AgentProgress exp");
		}
	}

	public void show(String msg) {
		try {
			dialog.setMessage(msg);
			// Raising the window to a system alert type may be refused; that exception is logged
			// and the dialog is still shown.
			if (dialog.getContext() != null && dialog.getWindow() != null) {
				try {
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  
				}
				catch (Exception e) {
					Log.v(TAG, "dialog setType exp");
				}
				dialog.setCanceledOnTouchOutside(false); 
				dialog.show();
			}
		}
		catch (Exception e) {
			Log.v(TAG, "show exp");
		}
	}

	public void close() {
		// dialog stays null only when the constructor threw.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
}
