/*
 * Walks the app's start-up chain under Robolectric with native graphics. It builds LaunchActivity,
 * lets the main looper run five seconds of queued work, draws the decor view into an ARGB bitmap
 * and saves it as n-ClassName.png. It then builds whichever activity the current one started and
 * repeats until no activity is started.
 */
package com.telsafen.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telsafen.android.ui.LaunchActivity;

/**
 * Starts the app in its host: LaunchActivity, then each activity that the last one starts, with a
 * PNG of each window in target/screens/. Run it with: mvn test -Dtest=Screens
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadow.class, RealTabShadow.RealTabHost.class, RealTabShadow.RealTabSpec.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screens {

	@Test
	public void start() throws Exception {
		File folder = new File("target/screens");
		folder.mkdirs();
		Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		for (int n = 1; activity != null; n++) {
			// Idling first lets delayed work and layout run, so the saved picture shows the window
			// in its settled state.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			View view = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File(folder, n + "-" + activity.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen: " + file);

			// getNextStartedActivity takes the recorded intent off the queue. The next activity is
			// built from that same intent so its extras reach it, and a null intent ends the loop.
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = next == null ? null : (Activity) Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}
}
