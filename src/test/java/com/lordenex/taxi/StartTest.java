/*
 * Resolves the package's launch intent through the package manager and asserts that it targets
 * Login and that the label is as expected. It then draws Login's window into a bitmap and writes
 * it out as a PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.lordenex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the manifest's launcher activity opens (Login), and a screenshot of it is saved as target/login.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
	@Test
	public void launcherOpensLogin() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage("com.lordenex.taxi");
		assertEquals(Login.class.getName(), launch.getComponent().getClassName());
		Login login = start(Login.class, launch);
		assertEquals("爱打的", pm.getApplicationLabel(login.getApplicationInfo()).toString());
		View root = login.getWindow().getDecorView();
		assertTrue(root.findViewById(R.id.login_user_edit).isShown());
		// The bitmap takes the decor view's laid-out size, so it captures the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist there or the stream cannot be opened.
		try (FileOutputStream out = new FileOutputStream("target/login.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
