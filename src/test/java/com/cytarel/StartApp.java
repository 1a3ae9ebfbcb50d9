/*
 * The walk stops when a screen starts nothing or after ten screens, so a screen that keeps
 * starting others cannot loop forever. Every screen is built from the intent the one before it
 * started, and the main looper is advanced three seconds so tasks posted with a delay run before
 * the screen is read. Text is printed for shown views only, the latest dialog is added when it is
 * still showing, and a screen whose window has no size is printed but not saved.
 */
package com.cytarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity, then each activity it starts, printing every
 * screen's class and visible texts and saving it as target/screens/NN-Class.png. The permissions the app asks for are
 * granted, as a user would; the back-end stand-in (stubs/server) answers the app's calls. -Dstart.homesafe=Y|N stands for the launch choice a user made on an earlier start.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// GET_PERMISSIONS fills requestedPermissions with every permission the manifest asks for,
		// and all of them are granted.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		String homesafe = System.getProperty("start.homesafe", "");
		// The homesafe preference is written only when the property is set; left empty, the
		// launcher screen sees no earlier choice.
		if (!homesafe.isEmpty())
			app.getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE).edit().putString("homesafe", homesafe).commit();

		File dir = new File("target/screens");
		dir.mkdirs();
		// Null when the manifest has no launcher activity, in which case the loop never runs.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int n = 1; intent != null && n <= 10; n++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// idleFor moves the looper's clock forward, so tasks delayed up to three seconds, such
			// as a timed move to the next screen, also run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("== " + n + ". " + cls.getName());
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			// The latest dialog may belong to an earlier screen; only a dialog still showing is
			// printed.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  [dialog]");
				printTexts(dialog.getWindow().getDecorView());
			}
			save(root, new File(dir, String.format("%02d-%s.png", n, cls.getSimpleName())));
			// The intent the screen started, or null to end the walk.
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any parent is hidden, so a hidden subtree is skipped
		// whole.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	private static void save(View root, File file) throws Exception {
		// A bitmap cannot be made with zero width or height, so such a window is skipped.
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file);
	}
}
