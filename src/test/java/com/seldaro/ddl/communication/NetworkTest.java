package com.seldaro.ddl.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.seldaro.ddl.AppHarness;
import com.seldaro.ddl.common.Base64Coder;
import com.seldaro.ddl.protocol.DDLProtocol;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppHarness {

	private static byte[] pic(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server/pics/" + name).toPath());
	}

	@Test
	public void getReturnsTheBodyNullForAMissingOneAndThrowsWhenUnreachable() throws Exception {
		assertArrayEquals(pic("sea.png"), HttpClientExecutor.getInstance().executeGet(server.url() + "/pic/sea.png", 1000));
		assertNull(HttpClientExecutor.getInstance().executeGet(server.url() + "/pic/none.png", 1000));
		try {
			HttpClientExecutor.getInstance().executeGet("http://127.0.0.1:1/", 2);
			fail("no HttpExecutorException");
		} catch (HttpClientExecutor.HttpExecutorException expected) {
		}
	}

	@Test
	public void postSendsFormParameters() {
		final DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.Feedback;
		p.client.csFeedback.Id = 4242;
		p.client.csFeedback.QQ = "678";
		p.client.csFeedback.Opinion = "sent by POST";
		final byte[] buf = new byte[200];
		final int len = p.client.Encode(buf, buf.length, 0);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("data", new String(Base64Coder.encode(buf, len)));
		RestClient.addTask(RestClient.TaskMehod.POST, new RestMsg(7, server.url(), params, null));
		waitFor(() -> {
			synchronized (server) {
				return server.feedbacks.contains("4242|678|sent by POST");
			}
		});
	}

	@Test
	public void wapAccessPointGoesThroughItsProxy() throws Exception {
		launch(false, false);
		final NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(wap).setExtraInfo("cmwap");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wap);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.url().replaceAll(".*:", ""));
		try {
			assertArrayEquals(pic("forest.png"),
					HttpClientExecutor.getInstance().executeGet("http://www.app-server.example:8080/pic/forest.png", 1000));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
