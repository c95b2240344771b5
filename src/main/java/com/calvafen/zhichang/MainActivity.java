/*
 * Launcher screen that adds one to a counter kept in the store, shows the new value, then starts a
 * version check whose outcome (found, timed out or failed) is shown as a toast. The store handle
 * is opened in initActivity and closed in onDestroy, so it lives as long as the activity does.
 */
package com.calvafen.zhichang;

import android.widget.TextView;

import com.calvafen.AppActivity;
import com.calvafen.function.version.CheckVersionFunction;
import com.calvafen.zhichang.db.DBHandler;

/**
 * Launcher activity: counts this start in the store, shows the count and checks the version.
 */
public class MainActivity extends AppActivity implements CheckVersionFunction.OnCheckVersionListener{

	private DBHandler dbHandler;

	@Override
	public void initActivity() {
		setContentView(R.layout.activity_main);
		initToast(R.layout.toast, R.id.textView_Text);

		dbHandler = new DBHandler(this);
		// The stored value is the previous total: 0 on a first start, giving 1 shown and saved.
		int count = dbHandler.getCount() + 1;
		dbHandler.updateCount(count);
		((TextView) findViewById(R.id.textView_Count)).setText(String.valueOf(count));

		CheckVersionFunction function = new CheckVersionFunction(this);
		setCurrentFunction(function);
		function.doCehck(getString(R.string.version_url));
	}

	@Override
	public void onVersion(float version, String desc, String url) {
		showToast(getString(R.string.version_found, String.valueOf(version), desc));
	}

	@Override
	public void onTimeOut() {
		showToast(getString(R.string.version_timeout));
	}

	@Override
	public void onException(Exception e) {
		// Falls back to the version_error string when the exception has no message.
		showToast(e.getMessage() != null ? e.getMessage() : getString(R.string.version_error));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHandler.close();
	}
}
