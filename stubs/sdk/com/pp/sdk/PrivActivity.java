/*
 * Stand-in for the ad SDK's PrivActivity (an ad service that can't be had here): a plain activity
 * with a line of text.
 */
package com.pp.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PrivActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("推荐应用");
		setContentView(text);
	}
}
