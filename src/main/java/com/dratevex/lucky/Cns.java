/*
 * Shows a text page. The header takes the "desc" extra from the launching intent and the body
 * takes the "cns" extra; a missing extra leaves that view empty.
 */
package com.dratevex.lucky;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dratevex.EnvUtil;

public class Cns extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cns);
		EnvUtil.inflate(this);
		
		((TextView)findViewById(R.id.title_desc)).setText(getIntent().getStringExtra("desc"));
		
		TextView txt = (TextView)findViewById(R.id.TextView01);
		
		String cns = getIntent().getStringExtra("cns");
		
		txt.setText(cns);
	}
}
