package com.seldaro.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seldaro.ddl.data.BBGOSettings;
import com.seldaro.ddl.protocol.DDLProtocol;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

	@Test
	public void startShowsSplashThenMainScreenAndLogsIn() {
		BBGOSettings.setNotFirstFlag(org.robolectric.RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		final ViewFlipper vfMain = (ViewFlipper) activity.findViewById(R.id.vfMain);
		assertNotNull(vfMain);
		assertTrue(((TextView) ((ViewGroup) vfMain.getChildAt(0)).getChildAt(0)).getText().toString().contains("DDL"));
		assertEquals(null, activity.findViewById(R.id.workspace));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, vfMain.getChildCount());
		for (int id : new int[] { R.id.ibSetting, R.id.ibAuto, R.id.ibExit, R.id.btnDing, R.id.btnChai, R.id.btnMark,
				R.id.btnShare, R.id.tvTipOnline, R.id.workspace, R.id.llPager }) {
			assertNotNull(activity.findViewById(id));
		}
		final int logins = count(DDLProtocol.command.Login);
		waitFor(() -> workspace().getChildAt(0) instanceof DuanziCell);
		assertTrue(count(DDLProtocol.command.Login) >= logins);
		assertTrue(server.users().contains(BBGOSettings.getUserId(activity)));
	}

	static int count(int cmd) {
		synchronized (server) {
			int n = 0;
			for (int c : server.commands) {
				if (c == cmd) {
					n++;
				}
			}
			return n;
		}
	}
}
