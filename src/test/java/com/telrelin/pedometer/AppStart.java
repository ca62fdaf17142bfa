/*
 * Opens the app's launcher activity under Robolectric with native graphics, prints the texts its
 * main screen shows and saves a PNG of the screen. start first resets test state and starts the
 * service, then builds the activity and lays its window out by hand at 480 x 800. It then prints
 * the window's view tree and draws the window into a bitmap. print walks the view tree depth
 * first.
 */
package com.telrelin.pedometer;

import android.app.Activity;
import android.content.Intent;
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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in Robolectric from its launcher activity with the
 * service running, prints what the main screen shows and writes a screenshot. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestApp.reset();
		// The activity class is taken from the package's launch intent, so whatever the manifest
		// marks as launcher is opened. The service is started before the activity is built.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telrelin.pedometer");
		TestApp.startService();
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// TestApp.idle comes after setup, so work queued while the activity was created has run
		// before the screen is measured and read.
		TestApp.idle();

		View root = activity.getWindow().getDecorView();
		// The decor view has no display to size it, so it is measured and laid out at a fixed 480
		// x 800 here. Without this its size stays zero and the drawing below comes out empty.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
		print(root);

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and its target folder must already exist,
		// or FileOutputStream throws.
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * A view that is not VISIBLE cuts off its whole subtree, so its children are skipped even when
	 * they are visible themselves. TextViews with empty text print nothing, and subclasses such as
	 * Button print their labels too.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
