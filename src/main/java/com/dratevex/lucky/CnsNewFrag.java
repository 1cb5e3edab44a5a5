/*
 * Fragment that shows one block of text and keeps the last plain string across recreation.
 * onCreate restores the text that onSaveInstanceState saved. onCreateView inflates the layout and
 * finds the text view. onActivityCreated then shows the restored text or, on first creation, the
 * "cns" argument.
 */
package com.dratevex.lucky;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CnsNewFrag extends Fragment {
	
	TextView txt; 
	
	private View layout;
	
	String data = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		String cns = getArguments().getString("cns");
		// Restored text takes priority over the argument, so a string set through notifyView
		// survives recreation.
		if(data != null){
			txt.setText(data);
		}
		else{
			txt.setText(cns);
			data = cns;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = LayoutInflater.from(getActivity()).inflate(R.layout.cns_frag, null);
		txt = (TextView)layout.findViewById(R.id.TextView01);
		return layout;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(data != null){
			outState.putString("data", data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null && savedInstanceState.getString("data") != null){
			data = savedInstanceState.getString("data");
		}
	}
	
	/**
	 * Returns a fragment with no arguments; the caller must attach a bundle holding "cns" before
	 * onActivityCreated reads getArguments.
	 */
	public static Fragment newInstance(int curPos){
		CnsNewFrag frag = new CnsNewFrag();
		return frag;
	}
	
	public void notifyView(Object obj){
		// Styled text is shown but not kept in data, so after recreation the fragment falls back
		// to the last plain string or the argument.
		if(obj instanceof SpannableStringBuilder){
			txt.setText((SpannableStringBuilder)obj);				
		}
		if(obj instanceof String){
			data = (String)obj;
			txt.setText(data);
		}
	}
}
