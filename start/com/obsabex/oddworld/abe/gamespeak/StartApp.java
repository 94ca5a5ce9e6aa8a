/*
 * Starts AppBoosterServer, points the SDK at it through the appbooster.server property, and builds
 * HelloAbe. It then waits until the notifications adapter holds an item and draws the decor view
 * into target/start.png. GraphicsMode NATIVE is needed so that the drawing produces real pixels.
 */
package com.obsabex.oddworld.abe.gamespeak;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.AppBoosterServer;

/**
 * The app's start in its host (README: mvn -q test -Dtest=StartApp): Robolectric creates App and
 * starts HelloAbe, the replacement server from stubs/ running and the SDK pointed at it, then
 * saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h240dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppBoosterServer server = new AppBoosterServer(new File("stubs/server/notifications.json"));
		System.setProperty("appbooster.server", server.start());
		HelloAbe activity = Robolectric.buildActivity(HelloAbe.class).setup().get();
		// The loop polls up to 50 times, 100 ms apart (about 5 s), and stops early once the
		// adapter has an item. If nothing arrives, the screen is saved anyway.
		for (int i = 0; i < 50 && af_NotificationsManager.getInstance().getAdapter().getCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup has laid it out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}
}
