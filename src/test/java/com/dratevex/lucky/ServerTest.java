/*
 * Base for the tests that need network. Before each test it starts a StubServer over a fresh
 * temporary folder, which also points the JVM's HTTP proxy at it, and clears LuckyService.map;
 * after each test it stops the server. Helpers write the served pages, poll the main looper, cut
 * the network, add and configure the widget, start the service the app asked for, and read the
 * widget's text.
 */
package com.dratevex.lucky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.dratevex.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs each test under Robolectric with the stand-in server serving a fresh folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/**
	 * JUnit creates this folder for each test and deletes it afterwards; StubServer reads its
	 * files by name.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	StubServer server;
	Application app;
	/** The configure screen the last addWidget opened. */
	ActivityController<AppWidgetConfigure> configure;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = new StubServer(folder.getRoot());
		// map is static and so outlives a test, and it would carry one test's texts into the next.
		LuckyService.map.clear();
	}

	@After
	public void stopServer() {
		// Runs even when a test fails.
		server.stop();
	}

	/** The forecast pages the stand-in serves for 双鱼座, type 1. */
	void writeForecast(String day, String week, String month) throws IOException {
		// StubServer builds the file name from the xingzuo and type parameters, so 1-d.txt answers
		// xingzuo=1 with type=d; d, w and m hold the day, week and month texts.
		write("1-d.txt", day);
		write("1-w.txt", week);
		write("1-m.txt", month);
	}

	void write(String name, String text) throws IOException {
		// UTF-8, because StubServer decodes the pages as UTF-8 before sending them as GBK.
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds with a 20 ms sleep each. Idling after every sleep lets messages posted
		// by worker threads run, and the final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	void networkOff() {
		// Only Robolectric's view of the network changes; the server keeps running.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("lucky", Context.MODE_PRIVATE);
	}

	/** Adds the widget as the home screen does: created, then configured by AppWidgetConfigure. */
	int addWidget() {
		// Clearing started services right after creating the widget leaves only what the configure
		// screen asks for.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LuckyAppWidgetProvider.class,
				R.layout.appwidget_provider);
		shadowOf(app).clearStartedServices();
		// Only create is run; that is enough for the configure screen to draw the loading text and
		// start the service, as WidgetTest checks.
		configure = Robolectric.buildActivity(AppWidgetConfigure.class,
				new Intent(app, AppWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create();
		return id;
	}

	/** Starts the service the app last asked for, as the device would. */
	ServiceController<LuckyService> startAskedService() {
		// Runs onStartCommand once with flags 0 and start id 1 on the last intent the app started.
		return Robolectric.buildService(LuckyService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
	}

	String widgetText(int id) {
		// Reads today_yunshi from the view Robolectric inflates for the widget's current remote
		// views.
		return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
				.findViewById(R.id.today_yunshi)).getText().toString();
	}
}
