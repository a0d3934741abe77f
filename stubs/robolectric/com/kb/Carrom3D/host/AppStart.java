package com.kb.Carrom3D.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Host stand-in: starts the app the way a launcher does, under Robolectric, from the real
 * manifest and resources. It opens the manifest's launcher activity, then each activity that the
 * screen starts in turn, prints the texts each one shows and saves a screenshot of the top one to
 * target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// Only the first match is opened; a launcher would show each launcher activity as its own
		// icon.
		launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity top = open(launch);
		for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; )
			top = open(next);
		View root = top.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("Screen: " + cls.getName());
		printTexts(screen.getWindow().getDecorView());
		return screen;
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
