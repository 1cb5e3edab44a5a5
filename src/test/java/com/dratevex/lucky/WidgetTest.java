package com.dratevex.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class WidgetTest extends ServerTest {
	static final String LOADING = "\u6b63\u5728\u52a0\u8f7d...";
	final String today = new SimpleDateFormat("MM:dd").format(new Date());

	@Test
	public void configureShowsLoadingAndAsksForTheForecast() {
		int id = addWidget();

		assertEquals(LOADING, widgetText(id));
		assertEquals(id, prefs().getInt("mAppWidgetId", -1));
		Intent asked = shadowOf(app).getNextStartedService();
		assertEquals(LuckyService.class.getName(), asked.getComponent().getClassName());
		assertEquals("configure", asked.getAction());
		assertEquals(1, asked.getIntExtra("type", 0));
		assertEquals("双鱼座", asked.getStringExtra("xingzuo"));
		assertEquals(Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
		assertEquals(id, shadowOf(configure.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void serviceDrawsTheHeadlineAndFetchesOnceADay() throws Exception {
		writeForecast("12月15日\n今天好运", "本周", "本月");
		int id = addWidget();
		ServiceController<LuckyService> service = startAskedService();
		await(() -> "今天好运".equals(widgetText(id)));
		assertEquals(today, prefs().getString("date", null));
		assertEquals(1, prefs().getInt("type", -1));
		assertEquals("双鱼座", prefs().getString("xingzuo", null));
		assertTrue(new File(app.getCacheDir(), "xingzuo/data1.txt").exists());

		// A fetch now would fail and remove "date".
		server.stop();
		service.withIntent(new Intent(app, LuckyService.class).setAction("reboot_query")).startCommand(0, 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(today, prefs().getString("date", null));
		assertEquals("今天好运", widgetText(id));
		service.destroy();
	}

	@Test
	public void serviceWithoutNetworkDrawsTheCachedFile() throws Exception {
		writeForecast("12月15日 今天好运", "本周", "本月");
		int id = addWidget();
		startAskedService().destroy();
		await(() -> "今天好运".equals(widgetText(id)));

		LuckyService.map.clear();
		prefs().edit().remove("date").commit();
		networkOff();
		Intent reboot = new Intent(app, LuckyService.class).setAction("reboot");
		ServiceController<LuckyService> service = Robolectric.buildService(LuckyService.class, reboot).create()
				.startCommand(0, 1);
		// "date" is written again once the cached file is read and written back.
		await(() -> prefs().contains("date") && "今天好运".equals(widgetText(id)));

		// Nothing cached: the loading text stays and "date" goes.
		LuckyService.map.clear();
		new File(app.getCacheDir(), "xingzuo/data1.txt").delete();
		service.startCommand(0, 2);
		await(() -> !prefs().contains("date"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LOADING, widgetText(id));
		// ends the retry loop the failure started
		service.get().flag = false;
		service.destroy();
	}

	@Test
	public void providerAsksTheServiceAndRemovalStopsIt() {
		int id = addWidget();
		shadowOf(app).clearStartedServices();
		ComponentName provider = new ComponentName(app, LuckyAppWidgetProvider.class);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("reboot_query", shadowOf(app).getNextStartedService().getAction());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("reboot", shadowOf(app).getNextStartedService().getAction());

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().contains("mAppWidgetId"));
		assertFalse(prefs().contains("type"));
		LuckyService service = Robolectric.buildService(LuckyService.class,
				new Intent(app, LuckyService.class).setAction("reboot_query")).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
