/*
 * Drives the screens end to end under Robolectric. The widget is fed day, week and month texts
 * from StubServer and then tapped to open TabCnsAct, whose tabs, refresh button, translate dialog
 * and back button are checked; the Grid2 launcher and Cns are checked too. LuckyService.map is the
 * shared store of fetched texts, and tests clear it to make the texts missing.
 */
package com.dratevex.lucky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends ServerTest {

	/**
	 * The day text starts with a heading; the widget shows only what follows it, which is why
	 * fedWidget waits for the tail.
	 */
	static final String[] TEXTS = { "12月15日 今天好运", "本周平稳", "本月顺利" };

	/** Adds the widget and lets the service it asks for fetch TEXTS and draw it. */
	int fedWidget() throws Exception {
		writeForecast(TEXTS[0], TEXTS[1], TEXTS[2]);
		int id = addWidget();
		// The fetch ends on another thread, so await idles until the widget shows the text.
		startAskedService().destroy();
		await(() -> "今天好运".equals(widgetText(id)));
		return id;
	}

	/** Taps the widget and opens the screen its intent names, with "date" set to the given day. */
	TabCnsAct tap(int id, String date) {
		// Clears earlier service starts, so later getNextStartedService checks see only what this
		// tap causes.
		shadowOf(app).clearStartedServices();
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.today_root).performClick();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals("widget", tapped.getAction());
		if (date != null) {
			// A date that can never equal the stored MM:dd day makes the screen treat its texts as
			// not today's.
			tapped.putExtra("date", date);
		}
		return Robolectric.buildActivity(TabCnsAct.class, tapped).setup().get();
	}

	String tab(TabCnsAct act, int i) {
		// The looper is idled so that the page's fragment exists. FragmentPagerAdapter tags each
		// fragment as android:switcher:<pager id>:<position>, which the lookup below relies on.
		act.pager.setCurrentItem(i);
		shadowOf(Looper.getMainLooper()).idle();
		CnsNewFrag frag = (CnsNewFrag) act.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
		return frag.txt.getText().toString();
	}

	/** Picks an item of the translate dialog for the selected tab. */
	void translate(TabCnsAct act, int item) {
		// R.id.pos opens the dialog for the current tab. In these tests item 0 brings back the
		// original and item 2 gives the [en] text.
		act.findViewById(R.id.pos).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void widgetTapShowsTheCachedTextsOrAsksForThem() throws Exception {
		int id = fedWidget();
		TabCnsAct act = tap(id, null);
		assertEquals("双鱼座", ((TextView) act.findViewById(R.id.title_desc)).getText().toString());
		// Opened from the widget with no date extra: refresh stays hidden and no service is
		// started.
		assertEquals(View.GONE, act.findViewById(R.id.refresh).getVisibility());
		assertEquals(TEXTS[0], tab(act, 0));
		assertEquals(TEXTS[1], tab(act, 1));
		assertEquals(TEXTS[2], tab(act, 2));
		assertNull(shadowOf(app).getNextStartedService());

		// With the map cleared and a stale date, the first tab is empty, refresh shows, and the
		// screen starts LuckyService with action reboot.
		LuckyService.map.clear();
		act = tap(id, "00:00");
		assertEquals(View.VISIBLE, act.findViewById(R.id.refresh).getVisibility());
		assertEquals("", tab(act, 0));
		assertEquals("reboot", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void refreshFetchesTheTextsOrToastsWithoutNetwork() throws Exception {
		int id = fedWidget();
		writeForecast("12月16日 明天", "下周", "下月");
		TabCnsAct act = tap(id, "00:00");
		assertEquals(TEXTS[0], tab(act, 0));
		act.findViewById(R.id.refresh).performClick();
		// Refresh fetches in the background; waiting for the new week text in LuckyService.map
		// makes sure the texts are stored before the tabs are read.
		await(() -> "下周".equals(LuckyService.map.get(1)[1]));
		assertEquals("12月16日 明天", tab(act, 0));
		assertEquals("下月", tab(act, 2));
		assertEquals("reboot_query", shadowOf(app).getNextStartedService().getAction());

		// With the default network inactive, a refresh click ends in the connect-to-network toast.
		networkOff();
		act.findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void translateShowsTheTranslationAndRestoresTheOriginal() throws Exception {
		int id = fedWidget();
		TabCnsAct act = tap(id, null);
		translate(act, 2);
		// The translation arrives from another thread, and the progress dialog bar must be gone
		// once it is shown.
		await(() -> tab(act, 0).equals("[en] " + TEXTS[0]));
		assertFalse(act.bar.isShowing());

		translate(act, 0);
		assertEquals(TEXTS[0], tab(act, 0));

		// Line breaks come back as line breaks, and letters stay letters.
		ActivityController<TabCnsAct> launched = Robolectric.buildActivity(TabCnsAct.class,
				new Intent(app, TabCnsAct.class).putExtra("cns", new String[] { "Return\n好运", "", "" })).setup();
		TabCnsAct opened = launched.get();
		translate(opened, 2);
		await(() -> tab(opened, 0).equals("[en] Return\n好运"));

		// Leaving while it runs: the dialog goes with the screen.
		translate(opened, 1);
		// Runs queued main-thread tasks one at a time until the dialog shows, at most ten, so the
		// screen is destroyed while the request is still running.
		for (int i = 0; i < 10 && !opened.bar.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(opened.bar.isShowing());
		launched.destroy();
		// Destroying the activity must dismiss the dialog; otherwise it would be left showing
		// after its window is gone.
		assertFalse(opened.bar.isShowing());

		// No answer: the dialog goes and the text stays.
		server.stop();
		translate(act, 1);
		shadowOf(Looper.getMainLooper()).idle(); // shows the dialog
		await(() -> !act.bar.isShowing());
		// A failed request leaves the first tab's text as it was.
		assertEquals(TEXTS[0], tab(act, 0));
	}

	@Test
	public void backFromTheWidgetOpensTheLauncher() throws Exception {
		int id = fedWidget();
		TabCnsAct act = tap(id, null);
		act.findViewById(R.id.action_view_back).performClick();
		// Opened from the widget, back starts Grid2 and finishes; opened from Grid2, as in the
		// next test, it only finishes.
		assertEquals(Grid2.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());
	}

	@Test
	public void launcherOpensTheSignsForecastAndBackCloses() throws Exception {
		writeForecast(TEXTS[0], TEXTS[1], TEXTS[2]);
		Grid2 grid2 = Robolectric.buildActivity(Grid2.class).setup().get();
		GridView grid = (GridView) grid2.findViewById(R.id.grid);
		// Position 0 is type 1, which StubServer serves from the files 1-d, 1-w and 1-m.
		grid.performItemClick(null, 0, 0);
		// Grid2 fetches on its own thread, so the test polls until the started activity appears.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertArrayEquals(TEXTS, opened.getStringArrayExtra("cns"));
		assertEquals(1, opened.getIntExtra("type", 0));
		assertEquals("双鱼座", opened.getStringExtra("desc"));

		TabCnsAct act = Robolectric.buildActivity(TabCnsAct.class, opened).setup().get();
		// Opened from Grid2 with fresh texts, refresh stays hidden.
		assertEquals(View.GONE, act.findViewById(R.id.refresh).getVisibility());
		assertEquals(TEXTS[1], tab(act, 1));
		act.findViewById(R.id.action_view_back).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());
		assertTrue(act.isFinishing());

		// No page: a toast and no screen.
		new File(folder.getRoot(), "1-w.txt").delete();
		// With one of the three pages gone the whole fetch fails, so the tap ends in the toast and
		// no intent.
		grid.performItemClick(null, 0, 0);
		await(() -> "请连接网络".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void cnsShowsTitleAndText() {
		// Cns takes desc as its title and a single cns string as its body, unlike the array
		// TabCnsAct gets.
		Activity cns = Robolectric.buildActivity(Cns.class, new Intent(app, Cns.class)
				.putExtra("desc", "双鱼座").putExtra("cns", "今天好运")).setup().get();
		assertEquals("双鱼座", ((TextView) cns.findViewById(R.id.title_desc)).getText().toString());
		assertEquals("今天好运", ((TextView) cns.findViewById(R.id.TextView01)).getText().toString());
	}
}
