/*
 * Runs as one JUnit test under RobolectricTestRunner. The server must be up before LoginActivity
 * is set up, and the finally block stops it even if drawing or saving fails.
 */
package com.cyrelio.hzpinche;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import appserver.StubServer;

/**
 * The start command (see README): starts the server stand-in on its default port, opens the
 * launcher screen under Robolectric and saves what it shows to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(8808);
		try {
			Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			View root = activity.getWindow().getDecorView();
			// setup has already laid out the decor view, so its width and height size the bitmap.
			// NATIVE graphics mode is what makes root.draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory. FileOutputStream creates no
			// directories, so target must already exist.
			File out = new File(System.getProperty("user.dir"), "target/launcher.png");
			try (FileOutputStream stream = new FileOutputStream(out)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("Launcher screen saved to " + out);
		} finally {
			server.stop();
		}
	}
}
