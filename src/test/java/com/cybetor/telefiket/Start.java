package com.cybetor.telefiket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cybetor.telefiket.activities.RootActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app as a user starts it, from its launcher activity, against the stub
 * server, and writes a picture of the screen in front to target/start.png. With
 * -Dstart.email=<a seeded user's e-mail> that user's session is stored first, as after a login.
 * Run with: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHost {

	@Test
	public void start() throws Exception {
		if (System.getProperty("start.email") != null)
			signIn(System.getProperty("start.email"));

		Activity front = start(RootActivity.class);
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			front = start(next);

		View screen = front.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen in front: " + front.getClass().getSimpleName() + "; picture: target/start.png");
	}
}
