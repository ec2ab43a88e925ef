/*
 * Checks the sleep timer. Choosing 15 or 30 minutes in the playing tab's sleep dialog makes the
 * player service stop itself once that much looper time has passed, and choosing off cancels a
 * timer already set.
 */
package com.renrolin.huitailangstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Instrumented, the service's System.currentTimeMillis() reads the main looper's clock.
@Config(instrumentedPackages = "com.renrolin.huitailangstory")
public class SleepTest extends HostTest {

	/**
	 * Radios are indexed by minutes / 15, so only 0, 15 and 30 are valid: 15 picks index 1, rdo15.
	 * host.deliver() then passes the resulting intent to the service.
	 */
	private void choose(TabPlaying tab, int minutes) {
		tab.findViewById(R.id.btnSleep).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] radios = { R.id.rdo0, R.id.rdo15, R.id.rdo30 };
		dialog.findViewById(radios[minutes / 15]).performClick();
		host.deliver();
	}

	@Test
	public void theServiceStopsItselfAfterTheChosenMinutesAndNotBefore() {
		TabPlaying tab = playing();
		choose(tab, 15);
		assertEquals(tab.getString(R.string.alert_start_sleepmode, 15), ShadowToast.getTextOfLatestToast());
		// At 14 minutes the service must still be running, and after 2 more minutes, 16 in all, it
		// must have stopped itself.
		host.pass(Duration.ofMinutes(14));
		assertFalse(shadowOf(host.player.get()).isStoppedBySelf());
		host.pass(Duration.ofMinutes(2));
		assertTrue(shadowOf(host.player.get()).isStoppedBySelf());
	}

	@Test
	public void offStopsTheTimer() {
		TabPlaying tab = playing();
		choose(tab, 30);
		choose(tab, 0);
		assertEquals(tab.getString(R.string.alert_stop_sleepmode), ShadowToast.getTextOfLatestToast());
		// Forty minutes is well past the 30 first chosen, so the service still running shows the
		// timer was cancelled.
		host.pass(Duration.ofMinutes(40));
		assertFalse(shadowOf(host.player.get()).isStoppedBySelf());
	}
}
