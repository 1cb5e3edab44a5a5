/*
 * Runs the fetch cycle behind the widget for one stored type and reports each result by broadcast.
 * Starts arrive as intents, from a timer every two hours, or from the ThreadT retry loop, and all
 * of them go through startCmd, which may spawn a LuckyThread. That thread tries the in-memory map,
 * the network parser and the cache file in turn, then hands the result to sendCast. sendCast
 * either persists the result and clears flag, or sets flag and keeps ThreadT retrying. The fields
 * type and name are written by startCmd and read later by these threads.
 */
package com.dratevex.lucky;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Fetches the forecast for the stored type and caches it in "map" and in a cache file. Results go
 * to the widget as "com.dratevex.lucky.data" broadcasts.
 */
public class LuckyService extends Service {
	public static final String TAG = "WeatherService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    /**
     * Set by startCmd from preferences or from a "configure" intent; a newer start overwrites them
     * before older threads finish.
     */
    int type;
    String name;
	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer(true);
		task = new MTimerTask();
		// Daemon timer: first run after 5 s, then every 7,200,000 ms (2 h).
		timer.schedule(task, 5000L, 2 * 60 * 60 * 1000L);
	}

	private MTimerTask task;
	private Timer timer;

	/**
	 * True as soon as any network reports CONNECTED; false when the manager or its list is null.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		if (timer != null)
			timer.cancel();
		// Clearing flag and interrupting the sleep lets ThreadT leave its loop at once instead of
		// after up to two minutes.
		flag = false;
		if (retry != null)
			retry.interrupt();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, int startId) {
		DLog.test("android 1.5 onStart");
		if (intent != null) {
			startCmd(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			startCmd(intent);
		}
		// A sticky restart delivers a null intent, which the check above skips.
		return START_STICKY;
	}

    // set while waiting for a successful refresh; keeps ThreadT polling
    volatile boolean flag=false;
    // the one ThreadT polling while flag is set
    ThreadT retry;
	private void startCmd(Intent intent) {
		String action = intent.getAction();
		// Without a stored widget id nothing can be drawn, so every action stops the service.
		if (getSharedPreferences("lucky", MODE_PRIVATE).getInt("mAppWidgetId", -1) == -1) {
			stopSelf();
		} else if (action.startsWith("reboot")) {
			String date = getSharedPreferences("lucky", MODE_PRIVATE).getString("date",
					null);
			type = getSharedPreferences("lucky", MODE_PRIVATE).getInt("type", -1);
			name = getSharedPreferences("lucky", MODE_PRIVATE).getString("xingzuo", "");
			DLog.test("type=" + type + ",action=" + action);
			if (type == -1) {
				stopSelf();
			} else if (action.equals("reboot")) {
				new LuckyThread(action).start();
			} else if (action.endsWith("query")) {
				// A failed fetch removes the stored "date", so a query after a failure always
				// refetches; otherwise it refetches only when the stored day, e.g. "03:14",
				// differs from today's "03:15".
				if (date == null
						|| !date.equals(new SimpleDateFormat("MM:dd")
								.format(new Date()))) {
					new LuckyThread(action).start();
				}
			}
		} else if (action.equals("configure")) {
			type = intent.getIntExtra("type", 0);
			name = intent.getStringExtra("xingzuo");
			new LuckyThread(action).start();
		}
	}

	class LuckyThread extends Thread {
		String action;

		public LuckyThread(String action) {
			this.action = action;
		}

		/**
		 * Lenient Calendar turns the previous day at hour 24 into today at 00:00, so for 15 March
		 * 10:00 the result is 15 March 00:59:59 plus the milliseconds of d; returns 0 if anything
		 * throws.
		 */
		public long getSpecifiedDayBefore(Date d) {
			long time=0;
			try {
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				int day = c.get(Calendar.DATE);
			    c.set(Calendar.DATE, day - 1);
			   c.set(Calendar.HOUR_OF_DAY, 24);
			   c.set(Calendar.MINUTE,59);
			   c.set(Calendar.SECOND,59);
				 time = c.getTimeInMillis();
			  
			} catch (Exception e) {
				e.printStackTrace();
			}
			return time;
		}

		@Override
		public void run() {
			if ((action != null)
					&& ((action.equals("reboot") || action
							.equals("configure")))) {
				// Reboot and configure first broadcast empty content so the widget shows its
				// loading text.
				sendCast(true, null);
			}
			String[] html = null;
			try {

				if (map.containsKey(type)) {
					html = map.get(type);
					// A memory hit is shown at once on reboot, but the network is still tried and
					// a fresh result replaces it.
					if ((html != null) && (action != null)
							&& action.equals("reboot")) {
						sendCast(false, html);
					}
				}

				if (isNetworkAvailable(getApplicationContext())) {

					String[] parsed = ParserHtml.parseXingzuo(type);
					if (parsed != null) {
						html = parsed;
					}
				}
				if (html == null) {

					// The cache file is reached only when neither memory nor network gave data; it
					// holds the JSON array that sendCast wrote, in GBK.
					String json = FileUtil.readFile(getApplicationContext()
							.getCacheDir()
							+ "/xingzuo/data"
							+ type
							+ ".txt", "GBK");
					if (json != null) {
						JSONArray ja = new JSONArray(json);
						html = new String[ja.length()];
						for (int i = 0; i < html.length; ++i) {
							html[i] = ja.getString(i);
						}
					}
					File f = new File(getApplicationContext().getCacheDir()
							+ "/xingzuo/data" + type + ".txt");
					if (f != null) {
						 
						if (f.exists()) {
					 		  Date d = new Date();
					 		long bt=   getSpecifiedDayBefore(d) ;
					 		 // cached data is stale: handled as a failed fetch, so sendCast keeps retrying
					 		 // until a refresh succeeds
					 		 if(f.lastModified()<=bt){ 
								html = null;
							}
						 
						}
					}
				}
			} catch (Exception e) {
				// Any parse or read failure becomes null, which sendCast treats as a failed fetch.
				e.printStackTrace();
				html = null;
			}
			sendCast(false, html);
		}
	}

	class ThreadT extends Thread {
		@Override
		public void run() {
			// Ends when sendCast clears flag on a successful fetch, or when the service is destroyed.
			// Each pass with network starts a new "reboot" fetch, then waits 2 minutes.
			while (flag) {
				try {
					if (isNetworkAvailable(getApplicationContext())) {
						DLog.test("isNeedUpdate=true,network is available");
						Intent intent = new Intent();
						intent.setAction("reboot");
						startCmd(intent);
					}
					Thread.sleep(1000 * 60 * 2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class MTimerTask extends TimerTask {
		boolean isNeedUpdate = false;

		public void setNeedUpdate(boolean isNeedUpdate) {
			this.isNeedUpdate = isNeedUpdate;
		}

		@Override
		public void run() {
			if (isNetworkAvailable(getApplicationContext())) {
				Intent intent = new Intent();
				intent.setAction("reboot_query");
				startCmd(intent);
			}
		}
	}

	/**
	 * Per-type results kept for the life of the process and shared by all service instances, since
	 * the map is static.
	 */
	static HashMap<Integer, String[]> map = new HashMap<Integer, String[]>();

	/**
	 * first=true sends empty content. Otherwise, non-empty html is cached and persisted. Null or
	 * empty html removes "date" and keeps one ThreadT retrying.
	 */
	public void sendCast(boolean first, String[] html) {
		try {
			DLog.test("isReady=" + first + ",html=" + html);
			if (first) {
				Intent intent = new Intent();
				intent.putExtra("content", "");
				intent.putExtra("xingzuo", name);
				intent.setAction("com.dratevex.lucky.data");
				intent.putExtra("type", type);
				intent.putExtra("mAppWidgetId", getSharedPreferences("lucky",
						MODE_PRIVATE).getInt("mAppWidgetId", -1));
				sendBroadcast(intent);
			} else {
				String news = null;
				String date = new SimpleDateFormat("MM:dd").format(new Date());
				if (html != null && html.length != 0) {
					flag = false;
					// Widget text is the first entry, trimmed and cut after the first "日", e.g.
					// "x日 abc" gives "abc"; without that character the whole entry stays.
					news = html[0].trim();
					int index = news.indexOf("日");
					news = news.substring(index + 1).trim();
					map.put(type, html);
					File dirFile = new File(getApplicationContext()
							.getCacheDir() + "/xingzuo");
					// All files in the cache directory are deleted before writing, so only the
					// current type's file remains.
					if (dirFile.exists()) {
						File[] tmpF = dirFile.listFiles();
						for (File f : tmpF) {
							f.delete();
						}
					}
					FileUtil.writeFile(toJSONArray(html).toString(),
							getApplicationContext().getCacheDir()
									+ "/xingzuo/data" + type + ".txt", "GBK");
					getSharedPreferences("lucky", MODE_PRIVATE).edit().putInt("type", type).putString("date", date).putString("xingzuo", name).commit();		
						} else {
					flag=true;
					// At most one ThreadT runs; a new one starts only if none exists or the last
					// one has ended.
					if (retry == null || !retry.isAlive()) {
						retry = new ThreadT();
						retry.start();
					}
					getSharedPreferences("lucky", MODE_PRIVATE).edit().putInt("type", type).putString("xingzuo", name).remove("date").commit();			
				}
				Intent intent = new Intent();
				intent.putExtra("content", news);
				intent.putExtra("xingzuo", name);
				intent.putExtra("type", type);
				intent.setAction("com.dratevex.lucky.data");
				intent.putExtra("mAppWidgetId", getSharedPreferences("lucky",
						MODE_PRIVATE).getInt("mAppWidgetId", -1));
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			 
			// Any failure here, including a cache write error, stops the service.
			stopSelf();
		}
	}

	private JSONArray toJSONArray(String[] html) {
		JSONArray ja = new JSONArray();
		for (String item : html) {
			ja.put(item);
		}
		return ja;
	}
}
