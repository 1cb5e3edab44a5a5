package com.dratevex.lucky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test under Robolectric with the stand-in server serving a fresh folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	StubServer server;
	Application app;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = new StubServer(folder.getRoot());
		LuckyService.map.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	void write(String name, String text) throws IOException {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
