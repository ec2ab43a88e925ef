/*
 * Stand-in for the ad SDK's WindPPUtil (an ad service that can't be had here), with only the
 * members the app calls: it shows no ads.
 */
package com.pp.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class WindPPUtil {

	/**
	 * A plain "quit?" question with the given icon; yes finishes the activity.
	 */
	public static void dialog(final Activity activity, int iconId) {
		new AlertDialog.Builder(activity)
				.setIcon(iconId)
				.setTitle("退出")
				.setMessage("确定要退出吗？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton("否", null)
				.show();
	}

	/**
	 * Shows no ad.
	 */
	public static void ProcessAd(Activity activity) {
	}

	/**
	 * No ad is ever shown.
	 */
	public static boolean canShow() {
		return false;
	}
}
