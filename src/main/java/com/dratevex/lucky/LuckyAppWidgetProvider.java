/*
 * Renders a home-screen widget from data broadcasts and pushes LuckyService into action. Widget
 * update requests and device boot each start the service with an action that tells it how eagerly
 * to fetch. The service later answers with a "com.dratevex.lucky.data" broadcast, which onReceive
 * unpacks into updateAppWidget. Removing a widget clears the stored widget id and type, so the
 * next service start stops itself at once.
 */
package com.dratevex.lucky;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Widget provider that draws whatever LuckyService broadcasts as "com.dratevex.lucky.data". Boot and
 * widget updates only start the service; the service decides whether to fetch.
 */
public class LuckyAppWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "LuckyAppWidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		DLog.test("SimAppWidgetProvider update ACTION_REBOOT");

		// "reboot_query" makes the service fetch only when the stored "date" differs from today,
		// so repeated updates on one day do not refetch.
		Intent si = new Intent(context, LuckyService.class);
		si.setAction("reboot_query");
		context.startService(si);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Called first so the base class still dispatches standard widget broadcasts to onUpdate
		// and onDeleted.
		super.onReceive(context, intent);
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			DLog.test("BootReceiver startLuckyService");
			Intent si = new Intent(context, LuckyService.class);
			// Plain "reboot" fetches regardless of the stored date and shows the loading text
			// first.
			si.setAction("reboot");
			context.startService(si);
		} else if (intent.getAction().equals("com.dratevex.lucky.data")) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			String content = intent.getStringExtra("content");
			String xingzuo = intent.getStringExtra("xingzuo");
			int type = intent.getIntExtra("type", 0);
			DLog.test("type=" + type);
			int mAppWidgetId = intent.getIntExtra("mAppWidgetId", -1);
			DLog.test("onCreate weather AppWidgetConfigure " + mAppWidgetId);
			updateAppWidget(context, appWidgetManager, mAppWidgetId, xingzuo,
					content, type);
		}
		if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
		}
		if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		DLog.test("onDeleted");
		// With "mAppWidgetId" gone, LuckyService.startCmd stops the service on its next start.
		context.getSharedPreferences("lucky", Context.MODE_PRIVATE).edit().remove("mAppWidgetId")
				.remove("type").commit();
	}

	@Override
	public void onEnabled(Context context) {
		DLog.test("onEnabled");
	}

	@Override
	public void onDisabled(Context context) {
	}

	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			String xingzuo, String content, int type) {
		DLog.test("updateAppWidget appWidgetId=" + appWidgetId + " xingzuo="
				+ xingzuo + ",content=" + content);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_provider);
		Intent pintent = new Intent(context, TabCnsAct.class);
		pintent.putExtra("desc", xingzuo);
		pintent.putExtra("type", type);
		String date = new SimpleDateFormat("MM:dd").format(new Date());
		pintent.putExtra("date", date);
		pintent.setAction("widget");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so a click opens TabCnsAct with the latest values; "date" has the same "MM:dd"
		// form as the service's stored date, e.g. "03:15".
		PendingIntent pending = PendingIntent.getActivity(context, 0, pintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.today_root, pending);
		views.setOnClickPendingIntent(R.id.today_img, pending);
	
		views.setInt(R.id.today_img, "setBackgroundResource",
				R.drawable.shuangyu);
		// Null content sets no text; an empty string, which the service sends in its first
		// broadcast, shows a fixed loading text.
		if (content != null) {
			if (content.length() == 0) {
				views.setTextViewText(R.id.today_yunshi, "正在加载...");
			} else {
				views.setTextViewText(R.id.today_yunshi, content);
			}
		}

		String week = new SimpleDateFormat("MM月dd:EE").format(new Date());
		views.setTextViewText(R.id.today_week, week);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
