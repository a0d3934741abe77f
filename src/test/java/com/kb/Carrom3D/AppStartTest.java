/*
 * Robolectric tests of how the app opens. With the licence flag set, the main screen shows and
 * starts nothing else. Without it, the main screen asks the Eula screen for a result, keeps an
 * accept and finishes on a decline. The other test classes call acceptEula and freshApp to put
 * preferences, settings, recent games and the static renderer into a first-start state.
 */
package com.kb.Carrom3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kb.Carrom3D.GameSelection.ActivityMain;
import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;
import com.kb.Carrom3D.Help.Eula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	static void acceptEula() {
		// commit() writes synchronously, so the flag is stored before the next activity is built;
		// the file and key names must be the ones the main screen reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE)
				.edit().putBoolean("EulaAccepted2", true).commit();
	}

	/** A first start with the EULA accepted: no setting, recent game or board from an earlier test. */
	static void freshApp() {
		Context ctx = RuntimeEnvironment.getApplication();
		acceptEula();
		Settings.Initialize(ctx);
		Settings.RestoreUserSettings(ctx);
		GameSelection.GameParameters.LoadRecentGames(ctx);
		// The renderer is static, so clearing it stops the next screen from reading a board left
		// by an earlier test.
		GLView.renderer = null;
	}

	@Test
	public void startsToTheMainScreen() {
		acceptEula();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertFalse(main.isFinishing());
		assertNotNull(main.findViewById(R.id.pool));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private Intent firstRun(ActivityController<ActivityMain> main) {
		// Without the flag, the first thing the main screen starts is the Eula screen, for a
		// result.
		Intent eula = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Eula.class.getName(), eula.getComponent().getClassName());
		return eula;
	}

	@Test
	public void eulaAcceptedOnFirstRunIsRemembered() {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		Intent request = firstRun(main);
		Eula eula = Robolectric.buildActivity(Eula.class, request).setup().get();
		eula.findViewById(R.id.BtnAccept).performClick();
		assertTrue(eula.isFinishing());
		// Hands the Eula screen's own result code back to the main screen.
		shadowOf(main.get()).receiveResult(request, shadowOf(eula).getResultCode(), null);
		assertFalse(main.get().isFinishing());
		ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// A second main screen that starts nothing shows the accept was stored.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void eulaDeclinedClosesTheApp() {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		Intent eula = firstRun(main);
		// A cancelled result is how a declined Eula answers, and the main screen must then close.
		shadowOf(main.get()).receiveResult(eula, Activity.RESULT_CANCELED, null);
		assertTrue(main.get().isFinishing());
	}
}
