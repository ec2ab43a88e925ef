package com.renrolin.huitailangstory;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The apps page opened by the bird button of the category, favourite, search and setting screens.
 */
public class AppsUnion extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.apps_union);
		setContentView(text);
	}
}
