/*
 * Checks the home-screen widget from configure through LuckyService and LuckyAppWidgetProvider. It
 * covers the loading text and service request on configure, the once-a-day fetch guarded by the
 * date preference, the cached file read without network, and the provider's broadcasts including
 * removal. Counts of live LuckyService threads show whether a retry loop started.
 */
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
	/**
	 * The text the widget shows right after configure and while nothing is cached.
	 */
	static final String LOADING = "\u6b63\u5728\u52a0\u8f7d...";
	/**
	 * The same MM:dd format that LuckyService stores under date, so equality means today's fetch
	 * was recorded.
	 */
	final String today = new SimpleDateFormat("MM:dd").format(new Date());

	@Test
	public void configureShowsLoadingAndAsksForTheForecast() {
		int id = addWidget();

		assertEquals(LOADING, widgetText(id));
		// Configure keeps the widget id and returns RESULT_OK with it, which a configure activity
		// must do for the widget to be kept.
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
		// The heading is on a line of its own here; the widget still shows only the text after it.
		writeForecast("12月15日\n今天好运", "本周", "本月");
		int id = addWidget();
		ServiceController<LuckyService> service = startAskedService();
		await(() -> "今天好运".equals(widgetText(id)));
		assertEquals(today, prefs().getString("date", null));
		assertEquals(1, prefs().getInt("type", -1));
		assertEquals("双鱼座", prefs().getString("xingzuo", null));
		// The texts are also written to cache/xingzuo/data<type>.txt, which the offline path in
		// the next test reads.
		assertTrue(new File(app.getCacheDir(), "xingzuo/data1.txt").exists());

		// A fetch now would fail and remove "date".
		server.stop();
		service.withIntent(new Intent(app, LuckyService.class).setAction("reboot_query")).startCommand(0, 2);
		// Half a second gives a fetch time to run and fail if one had been started.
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
		// Clearing the map and removing date forces a new fetch, and with the network off that
		// takes the cached-file path.
		prefs().edit().remove("date").commit();
		networkOff();
		File cached = new File(app.getCacheDir(), "xingzuo/data1.txt");
		// after 1:00 today, from when a file counts as today's, whatever the hour now
		cached.setLastModified(System.currentTimeMillis() + 60 * 60 * 1000L);
		// reboot is the action the boot broadcast leads to, as the provider test shows.
		Intent reboot = new Intent(app, LuckyService.class).setAction("reboot");
		ServiceController<LuckyService> service = Robolectric.buildService(LuckyService.class, reboot).create()
				.startCommand(0, 1);
		// "date" is written again once the cached file is read and written back.
		await(() -> prefs().contains("date") && "今天好运".equals(widgetText(id)));

		// A file from before today is not taken as today's: "date" goes and one retry loop starts.
		long retries = threads(LuckyService.ThreadT.class);
		LuckyService.map.clear();
		// Two days back is before today at any hour, so the file is refused.
		cached.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		service.startCommand(0, 2);
		await(() -> !prefs().contains("date"));
		assertEquals(retries + 1, threads(LuckyService.ThreadT.class));

		// Nothing cached: the loading text stays, "date" stays gone, and no second retry loop starts.
		LuckyService.map.clear();
		cached.delete();
		service.startCommand(0, 3);
		// No live LuckyThread means the worker is done before date and the text are checked.
		await(() -> threads(LuckyService.LuckyThread.class) == 0);
		assertFalse(prefs().contains("date"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LOADING, widgetText(id));
		assertEquals(retries + 1, threads(LuckyService.ThreadT.class));
		service.destroy();
	}

	/** Live threads of the given class. */
	static long threads(Class<?> type) {
		// Thread.getAllStackTraces lists live threads only, so finished ones drop out of the
		// count.
		return Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).count();
	}

	@Test
	public void providerAsksTheServiceAndRemovalStopsIt() {
		int id = addWidget();
		shadowOf(app).clearStartedServices();
		ComponentName provider = new ComponentName(app, LuckyAppWidgetProvider.class);
		// An update broadcast makes the provider start the service with reboot_query.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("reboot_query", shadowOf(app).getNextStartedService().getAction());

		// A boot broadcast starts it with reboot instead.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("reboot", shadowOf(app).getNextStartedService().getAction());

		// Deleting the widget removes mAppWidgetId and type from prefs; once they are gone, a
		// reboot_query start stops the service itself.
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
