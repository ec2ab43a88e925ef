/*
 * Shows a sleep-timer dialog of radio buttons keyed by minutes (0, 15, 30, 45, 60, 90) and turns a
 * choice into a request to PlayerService to start or stop sleeping. onCreate maps each key to its
 * button, restores the last choice, then attaches listeners. Checking a button unchecks the
 * others, saves the minutes and calls apply, which sends the intent and closes the dialog.
 */
package com.renrolin.huitailangstory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.renrolin.huitailangstory.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class SleepDialog extends AlertDialog {
	
	/**
	 * Static, so the last choice outlives the dialog and is re-checked by checkRadio when a new
	 * instance opens; 0 means sleep mode is off.
	 */
	private static int Minute = 0;
	
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				Integer tag = (Integer) buttonView.getTag();
				// Unchecks every other button in the map, so only this one stays checked.
				clearChecked(tag);
				
				Minute = tag;
				Utility.setSleepMinute(StoryApplication.getInstance(), Minute);
				Utility.println("Check Minute:" + Minute);
				apply();
			}
 		}
	};
	
	private Map<Integer, RadioButton> radioGroups = new HashMap<Integer, RadioButton>();
	
	public SleepDialog(Context context) {
		super(context);
	}

	private void bindRadioGroups() {
		for (Integer i : radioGroups.keySet()) {
			radioGroups.get(i).setTag(i);
			radioGroups.get(i).setOnCheckedChangeListener(onCheckedChangeListener);
			// Clicking a button that is already checked only closes the dialog, since a radio
			// button stays checked and fires no checked-change event then.
			radioGroups.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadioButton r = (RadioButton)v;
					if(r.isChecked())
						SleepDialog.this.cancel();
				}
			});
		}
	}
	
	private void checkRadio(int minute) {
		for (Integer i : radioGroups.keySet()) {
			if (!i.equals(minute) ) {
				continue;
			} else {
				radioGroups.get(i).setChecked(true);
				Minute = minute;
			}
		}
	}
	
	private void clearChecked(int minute) {
		for (Integer i : radioGroups.keySet()) {
			if (i.equals(minute)) {
				continue;
			}
			radioGroups.get(i).setChecked(false);
		}
	}
	
	protected void apply() {
		Utility.println("apply sleep after " + Minute + " minutes");
		
		Intent intent = new Intent(StoryApplication.getInstance(), PlayerService.class);
		// Positive minutes start sleep mode and 0, the rdo0 choice, stops it; for example, picking
		// 45 sends ACTION_START_SLEEPING.
		if (Minute > 0) {
			intent.setAction(PlayerService.ACTION_START_SLEEPING);
		} else {
			intent.setAction(PlayerService.ACTION_STOP_SLEEPING);
		}
		StoryApplication.getInstance().startService(intent);
		this.cancel();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_sleep);
		
		radioGroups.put(15, (RadioButton) findViewById(R.id.rdo15));
		radioGroups.put(30, (RadioButton) findViewById(R.id.rdo30));
		radioGroups.put(45, (RadioButton) findViewById(R.id.rdo45));
		radioGroups.put(60, (RadioButton) findViewById(R.id.rdo60));
		radioGroups.put(90, (RadioButton) findViewById(R.id.rdo90));
		radioGroups.put(0, (RadioButton) findViewById(R.id.rdo0));
		
		// Restoring the choice before listeners are bound keeps this setChecked from calling apply
		// and sending a service intent again.
		checkRadio(Minute);
		bindRadioGroups();
	}
}
