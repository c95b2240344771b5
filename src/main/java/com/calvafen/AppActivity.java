/*
 * Base activity that makes its window full screen before leaving setup to the subclass's
 * initActivity. Its helpers post UI work onto a Handler, so worker threads such as network task
 * callbacks can call them. One Function registered through setCurrentFunction is stopped in
 * onDestroy.
 */
package com.calvafen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvafen.function.Function;

public abstract class AppActivity extends Activity{
	public static String CACHE_PATH_NAME = "framework";
	public static String LOG_TAG = "framework";
	public static boolean DEBUG = false;
	
	private int layout_toast;
	private int id_textView_Text;

	private boolean isInitToast = false; 
	
	/**
	 * Switches showToast to a custom view; the layout must hold a TextView with the given id,
	 * because showToast looks it up and sets its text without a check.
	 */
	public void initToast(int layout_toast,int id_textView_Text){
		this.layout_toast = layout_toast;
		this.id_textView_Text = id_textView_Text;
		isInitToast = true;
	}
	
	/**
	 * Built along with the activity, so posted work runs on the looper of the thread that
	 * constructs it.
	 */
	public Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initActivity, so a layout the subclass installs there already gets the
		// full-screen window.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(function!=null){
			function.stop();
		}
	}
	
	private Function function;
	/**
	 * Replaces any earlier function without stopping it; only the latest one is stopped in
	 * onDestroy.
	 */
	public final void setCurrentFunction(Function function){
		this.function = function;
	}
	
	public abstract void initActivity();
	
    
	public final void showToast(final String s){
		handler.post(new Runnable() {
			public void run() {
				// Read when the runnable runs, not when showToast is called, so a later initToast
				// still applies to a toast already posted.
				if(isInitToast){
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					View layout = inflater.inflate(layout_toast,  null, false);
					
					TextView tv = layout.findViewById(id_textView_Text);
					tv.setText(s);

					Toast t = new Toast(AppActivity.this);
					t.setView(layout);
					t.setDuration(Toast.LENGTH_LONG);

					t.show();   
				}else{
					Toast.makeText(AppActivity.this, s, Toast.LENGTH_LONG).show();  
				}
			}
		});
	}
	
	public final void adapterNotifyDataSetChanged(final BaseAdapter adapter){
		handler.post(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	public final void setViewVisibility(final View view,final boolean visibility){
		handler.post(new Runnable() {
			public void run() {
				// false maps to GONE, so the view also gives up its layout space.
				view.setVisibility(visibility?View.VISIBLE:View.GONE);
			}
		});
	}
}
