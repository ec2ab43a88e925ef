package com.renrolin.huitailangstory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: registers itself with the application and opens the tab host.
 */
public class Welcome extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StoryApplication.getInstance().setWelcome(this);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
