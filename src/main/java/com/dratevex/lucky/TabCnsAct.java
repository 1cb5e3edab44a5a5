/*
 * Shows three horoscope texts (today, this week, this month) as pages in a tabbed pager, and lets
 * the user machine-translate the selected page or fetch all three again. The texts come from the
 * launching intent's "cns" array, or, when the action is "widget", from the shared
 * LuckyService.map keyed by the "type" extra. ThreadT (translation) and RetriveThread (refresh) do
 * their network work off the main thread. They post numbered messages to handler, which shows or
 * dismisses the progress dialog and pushes text into CnsNewFrag pages, found by the tag
 * "android:switcher:<pager id>:<position>". selectPostion, kept current by onPageSelected, decides
 * which page is translated.
 */
package com.dratevex.lucky;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratevex.EnvUtil;
import com.dratevex.HttpConnectionHelper;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class TabCnsAct extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = "TabCnsAct";
	/**
	 * This is the same HashMap instance as LuckyService.map, so the put in message 22 also updates
	 * the service's cache.
	 */
	static HashMap<Integer, String[]> map = LuckyService.map;

	/**
	 * Tab titles; the length of 3 fixes the page count and matches the sizes of yunshis and
	 * dialogSelect.
	 */
	private static final String[] CONTENT = new String[] { "今日", "本周", "本月" };
	private static String baseUrl = "http://translate.googleapis.com/translate_a/t";
	ViewPager pager = null;
	FragmentPagerAdapter adapter = null;
	String yunshis[] = new String[3];
	String dialogItems[] = { "显示原文(简体中文)", "繁体中文", "英文", };
	/**
	 * Indexed by the dialog choice: item 1 picks "zh-TW" and item 2 picks "en"; item 0 never
	 * reaches this array.
	 */
	String[] lang = new String[] { "zh", "zh-TW", "en", "ja" };
	int type;
	/**
	 * Written by RetriveThread on its worker thread and read on the main thread when message 22
	 * arrives.
	 */
	String html[];
	ProgressDialog bar;

	/**
	 * Message codes: 0 is translated text for the selected page, 1 is toast text, 2 and 4 show the
	 * progress dialog, 3 dismisses it, and 22 means a refresh has finished.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				// Any result message first posts 3, so the progress dialog closes on success as
				// well as on failure.
				sendEmptyMessage(3);
				CnsNewFrag frag = (CnsNewFrag) getSupportFragmentManager()
						.findFragmentByTag(
								"android:switcher:" + R.id.pager + ":"
										+ selectPostion);
				frag.notifyView(msg.obj);
			}

				break;
			case 1:
				sendEmptyMessage(3);

				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				// The dialog is created once and reused by cases 2 and 4; only its message
				// differs.
				if (bar == null) {
					bar = new ProgressDialog(TabCnsAct.this);
					bar.setTitle(null);
					bar.setIndeterminate(true);
					bar.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
				}
				bar.setMessage(getString(R.string.translate_loading));
				// show() can throw once the activity's window is gone, so the error is caught and
				// logged.
				try {
					bar.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					if (bar != null) {
						bar.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4: {
				if (bar == null) {
					bar = new ProgressDialog(TabCnsAct.this);
					bar.setTitle(null);
					bar.setIndeterminate(true);
					bar.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
				}
				try {
					bar.setMessage("加载中...");
					bar.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case 22:
				try {
					sendEmptyMessage(3);

					// A null html means the fetch failed; in that case only the dialog is
					// dismissed and the pages keep their old text.
					if (html != null) {
						// Caching under type lets later widget launches read the fresh texts from
						// LuckyService.map.
						map.put(type, html);
						yunshis = html;
						for (int i = 0; i < 3; i++) {
							CnsNewFrag frag = (CnsNewFrag) getSupportFragmentManager()
									.findFragmentByTag(
											"android:switcher:" + R.id.pager
													+ ":" + i);
							// Pages the adapter has not created yet are null here; they pick up
							// the new text from yunshis when getItem builds them.
							if (frag != null) {
								frag.notifyView(html[i]);
							}
						}

						Intent intent = new Intent(TabCnsAct.this,
								LuckyService.class);
						intent.setAction("reboot_query");
						startService(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	/**
	 * Last translation choice for each tab, starting at 0 (original text), used to preselect the
	 * dialog item.
	 */
	int[] dialogSelect = new int[3];
	private int selectPostion = 0;

	private Intent intent;

	private String targetLang;

	/**
	 * Sets the title and the back button. After a widget launch, back opens Grid2 before
	 * finishing; otherwise it only finishes.
	 */
	public void back(String title) {
		((TextView) findViewById(R.id.title_desc)).setText(title);
		findViewById(R.id.action_view_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (intent.getAction() != null
								&& intent.getAction().equals("widget")) {
							Intent intent = new Intent(TabCnsAct.this,
									Grid2.class);

							TabCnsAct.this.startActivity(intent);
							TabCnsAct.this.finish();
						} else {
							TabCnsAct.this.finish();
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		try {
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
			if (bar != null) {
				bar.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		} else {
			setTheme(android.R.style.Theme_Light_NoTitleBar);

		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_tabs);
		this.intent = getIntent();

		back(getIntent().getStringExtra("desc"));

		// Widget launch: texts come from the service cache rather than from the intent.
		if (intent.getAction() != null
				&& intent.getAction().equals("widget")) {
			type = intent.getIntExtra("type", 0);

			// The "date" extra is compared with today formatted as "MM:dd". On the same day the
			// refresh button is hidden and the title sits left of pos; on a different day the
			// button is shown and the title sits left of it.
			if (intent.getStringExtra("date").equals(
					new SimpleDateFormat("MM:dd").format(new Date()))) {
				findViewById(R.id.refresh).setVisibility(View.GONE);
				RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) findViewById(R.id.title_desc)
						.getLayoutParams();
				lps.addRule(RelativeLayout.LEFT_OF, R.id.pos);
			} else {
				findViewById(R.id.refresh).setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) findViewById(R.id.title_desc)
						.getLayoutParams();
				lps.addRule(RelativeLayout.LEFT_OF, R.id.refresh);
			}

			String[] html = LuckyService.map.get(type);
			// With nothing cached, three empty pages are shown and LuckyService is started with
			// action "reboot".
			if (html == null) {
				html = new String[3];
				html[0] = "";
				html[1] = "";
				html[2] = "";
				Intent intent = new Intent(this, LuckyService.class);
				intent.setAction("reboot");
				startService(intent);
			}
			yunshis = html;
		} else {

			// Any other launch takes the texts from the "cns" extra and always hides refresh.
			yunshis = getIntent().getStringArrayExtra("cns");

			type = intent.getIntExtra("type", 0);
			findViewById(R.id.refresh).setVisibility(View.GONE);
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) findViewById(R.id.title_desc)
					.getLayoutParams();
			lps.addRule(RelativeLayout.LEFT_OF, R.id.pos);
		}

		// The adapter reads yunshis in getItem, so yunshis must be assigned before the pager gets
		// its adapter.
		FragmentPagerAdapter adapter = new GoogleMusicAdapter(
				getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// Registering here is what keeps selectPostion in step with the visible page.
		indicator.setOnPageChangeListener(this);
		EnvUtil.inflate(this);
	}

	public void showDialog() {
		AlertDialog aDialog = new AlertDialog.Builder(this)
				.setSingleChoiceItems(dialogItems,
						dialogSelect[selectPostion],
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								dialogSelect[selectPostion] = whichButton;
								// Choosing the original restores the stored text without a network
								// call.
								if (whichButton == 0) {
									CnsNewFrag frag = (CnsNewFrag) getSupportFragmentManager()
											.findFragmentByTag(
													"android:switcher:"
															+ R.id.pager + ":"
															+ selectPostion);
									frag.notifyView(yunshis[selectPostion]);
									return;
								} else {
									targetLang = lang[whichButton];
									// The progress dialog is shown before the thread starts; every
									// path out of parserResult either dismisses it or posts a
									// message whose handling does.
									handler.sendEmptyMessage(2);
									new ThreadT().start();
								}
							}
						}).setTitle("机器翻译原文").create();
		aDialog.show();
	}

	public void clickTranslate(View view) {
		showDialog();
	}

	public void clickRefresh(View view) {
		// Offline, only a toast is shown, through message 1.
		if (LuckyService.isNetworkAvailable(this)) {
			new RetriveThread().start();
		} else {
			handler.sendMessage(handler.obtainMessage(1, "请连接网络"));
		}
	}

	class GoogleMusicAdapter extends FragmentPagerAdapter {

		public GoogleMusicAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			Log.e(TAG, "getItem>>> " + position);
			// The page gets its text and title once, through arguments, when the fragment is
			// created; later changes go through notifyView.
			Fragment frag = CnsNewFrag.newInstance(position);
			Bundle args = new Bundle();
			args.putString("cns", yunshis[position]);
			args.putString("desc", CONTENT[position]);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return CONTENT[position].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "onStart>>>");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume>>>");
	}

	public void waitRefresh(final int tab) {
	}

	public void setProgeressVisible(final boolean visible) {
		setProgressBarIndeterminateVisibility(visible);
	}

	public int getCurrentTab() {
		// Requires the pager's tag to be a numeric String; anything else throws.
		return Integer.parseInt((String) pager.getTag());
	}

	public class ThreadT extends Thread {
		@Override
		public void run() {

			// Guards the yunshis index, which only has the positions 0 to 2.
			if (selectPostion <= 2) {
				try {
					StringBuilder sb = new StringBuilder();
					// Line feeds become CRLF before URL-encoding; parserResult turns them back
					// into "\n".
					String html = yunshis[selectPostion]
							.replaceAll("\n", "\r\n");
					// Produces a form body such as
					// q=...&sl=zh&tl=en&client=te&format=json&v=1.0&tc=1. The source language is
					// always zh.
					sb.append("q=").append(URLEncoder.encode(html, "UTF-8"));

					sb.append("&sl=").append("zh");
					sb.append("&tl=").append(targetLang);

					sb.append("&client=te");
					sb.append("&format=json");
					sb.append("&v=1.0");
					sb.append("&tc=1");

					HttpConnectionHelper conn = new HttpConnectionHelper(
							baseUrl, "POST");
					String result = conn.GetResponseString(sb.toString());
					parserResult(new String[] { result, "" });
				} catch (Exception e) {
					e.printStackTrace();
					parserResult(null);
				}
			}
		}

		/**
		 * Outcomes: null input posts 1 (toast); an empty reply, or one that cannot be parsed,
		 * posts 3 (dismiss only); otherwise 0 with the cleaned text.
		 */
		private void parserResult(String[] result) {
			if (result == null) {
				handler.sendMessage(handler.obtainMessage(1, "请连接网络"));
			} else
			{
				try {
					if (result[0].length() == 0) {
						handler.sendMessage(handler.obtainMessage(3,
								"ress len =0 "));
					} else {
						try {
							result[0] = result[0].trim();
							// The reply is either a quoted string, whose escaped line breaks are
							// turned back first, or a JSON array whose first element is HTML.
							// Either way, every backslash is then removed.
							if (result[0].startsWith("\"")) {
								// Example: the reply "a\r\nb" (quotes included, backslashes
								// literal) becomes a, CR, LF, b here, and after the later
								// replacements it reaches the page as "a\nb".
								result[0] = result[0].substring(1,
										result[0].lastIndexOf("\""));
								result[0] = result[0].replaceAll("\\\\r", "\r")
										.replaceAll("\\\\n", "\n").replaceAll("\\\\", "");
							} else {
								// In the array form, Html.fromHtml turns the markup of the first
								// element into plain text.
								JSONArray jsonArray = new JSONArray(result[0]);
								result[0] = Html.fromHtml(jsonArray.getString(0))
										.toString();
								result[0] = result[0].replaceAll("\\\\", "");

							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(3,
									"未知异常"));
							return;
						}
						// escaped line breaks were turned back into "\r\r\n"/"\r\n" before backslashes went
						String res = result[0].replaceAll("\r\r\n", "\n");
						res = res.replaceAll("\r\n", "\n");
						handler.sendMessage(handler.obtainMessage(0, res));
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(3, "未知异常"));

				}
			}
		}
	}

	/**
	 * Posts 4 to show "加载中..." and fetches all three texts for type. It always posts 22, so the
	 * dialog is dismissed even when the fetch fails.
	 */
	public class RetriveThread extends Thread {
		@Override
		public void run() {
			try {
				handler.sendEmptyMessage(4);
				// Any exception leaves html null, which message 22 treats as "no update".
				html = ParserHtml.parseXingzuo(type);
			} catch (Exception e) {
				e.printStackTrace();
				html = null;
			}
			handler.sendEmptyMessage(22);
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {

	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(final int position) {
		DLog.e("TabCnsAct", "onPageSelected " + position);
		// Written on the main thread; ThreadT and handler read it later, so it refers to whichever
		// page is selected at the time they read it.
		this.selectPostion = position;
	}
}
