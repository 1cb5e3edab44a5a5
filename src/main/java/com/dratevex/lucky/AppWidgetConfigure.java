/*
 * Acts as the widget's configuration step without showing any UI. On creation it paints a loading
 * state on the widget and asks LuckyService to fetch data for a fixed sign. It then stores the
 * widget id in preferences and returns success to the host right away.
 */
package com.dratevex.lucky;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class AppWidgetConfigure extends Activity {

	public static final String ACTION_CONFIGURE = "com.dratevex.action.configure";
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	boolean flag = false;
	
	ProgressDialog pd;

	/**
	 * Message 3 shows the progress dialog and starts a WeatherThread; any other message dismisses
	 * the dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 3){
				pd.show();
				new WeatherThread().start();
			}
			else {
				pd.dismiss();
			}
		}
	};

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent intent = getIntent();

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Without this extra the id stays INVALID_APPWIDGET_ID, and that value is then pushed,
			// stored and returned.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		AppWidgetManager gm = AppWidgetManager.getInstance(this);

		DLog.test("onCreate weather AppWidgetConfigure " + mAppWidgetId);
		LuckyAppWidgetProvider.updateAppWidget(this, gm, mAppWidgetId, "双鱼座","\u6b63\u5728\u52a0\u8f7d...",0);
		
		Intent i = new Intent(this , LuckyService.class);
		i.setAction("configure");
		i.putExtra("type", 1);
		i.putExtra("xingzuo", "双鱼座");
		startService(i);
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		SharedPreferences pref = getSharedPreferences("lucky", MODE_PRIVATE);
		// commit writes synchronously, so the id is saved before finish runs.
		pref.edit().putInt("mAppWidgetId",mAppWidgetId).commit();
		
		// The host keeps the widget only if the configure activity returns RESULT_OK together with
		// EXTRA_APPWIDGET_ID; finishing here ends the activity before any layout is set.
		setResult(RESULT_OK, resultValue);
		finish();
	}

	public void click(View v){
		pd.show();
		new WeatherThread().start();
	}
	
	public class WeatherThread extends Thread {
		public void run() {
		}
	}
}
