/*
 * Shows the sign names in a grid. A tap loads that sign's texts on a worker thread, and the
 * main-thread handler then either opens TabCnsAct or shows a toast.
 */
package com.dratevex.lucky;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

/**
 * Launcher: one cell per sign. Tapping a sign fetches its day, week and month texts and opens
 * TabCnsAct with them.
 */
public class Grid2 extends Activity {
	/**
	 * Filled in onCreate; the handler uses it to turn a 1-based type back into the sign's name.
	 */
	String[] xingzuos;

	/** 0 opens TabCnsAct with msg.obj's texts for type msg.arg1, 1 toasts msg.obj. */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				Intent intent = new Intent(Grid2.this, TabCnsAct.class);
				intent.putExtra("cns", (String[]) msg.obj);
				intent.putExtra("type", msg.arg1);
				// arg1 is the grid position plus 1, so subtracting 1 gives the tapped cell again:
				// the first cell sends type 1 and desc xingzuos[0].
				intent.putExtra("desc", xingzuos[msg.arg1 - 1]);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid2);
		xingzuos = getResources().getStringArray(R.array.xingzuo);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, xingzuos));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final int type = position + 1;
				// The fetch runs off the main thread. Any exception, including a failed network
				// read, becomes message 1 with the connect-to-network text, and no screen opens.
				new Thread() {
					public void run() {
						try {
							handler.sendMessage(handler.obtainMessage(0, type, 0,
									ParserHtml.parseXingzuo(type)));
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendMessage(handler.obtainMessage(1, "请连接网络"));
						}
					}
				}.start();
			}
		});
	}
}
