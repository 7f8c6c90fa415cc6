package com.seldaro.ddl.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldaro.ddl.DuanziCell;
import com.seldaro.ddl.MainActivity;
import com.seldaro.ddl.R;
import com.seldaro.ddl.server.DDLServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a device would: the server stand-in on a free loopback port, a mounted card
 * and a media store, then MainActivity in Robolectric, the host. It prints the texts on screen,
 * writes target/screenshot.png and stops the server. Run it with mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		final DDLServer server = new DDLServer(new File("stubs/server"));
		server.start(0);
		System.setProperty("ddl.url", server.url());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeviceMediaStore.register();
		try {
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			final long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end && !shown(activity)) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			System.out.println("--- the screen ---");
			print(activity.getWindow().getDecorView());
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					System.out.println("--- a dialog ---");
					print(dialog.getWindow().getDecorView());
				}
			}
			final View root = activity.getWindow().getDecorView();
			final Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("--- screenshot: target/screenshot.png ---");
		} finally {
			server.stop();
		}
	}

	/** A group is on screen with its first picture. */
	private static boolean shown(MainActivity activity) {
		final ViewGroup workspace = (ViewGroup) activity.findViewById(R.id.workspace);
		return workspace != null && workspace.getChildAt(0) instanceof DuanziCell
				&& workspace.getChildAt(0).findViewById(R.id.ivPic).getVisibility() == View.VISIBLE;
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
	}
}
