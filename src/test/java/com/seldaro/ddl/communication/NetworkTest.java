/*
 * Checks the HTTP layer against a local test server. HttpClientExecutor.executeGet returns a body,
 * gives null for a missing file and throws HttpExecutorException when nothing answers. RestClient
 * delivers an encoded feedback request by POST. On a WAP mobile connection, requests go through
 * the system proxy, with the target named in an X-Online-Host header.
 */
package com.seldaro.ddl.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.seldaro.ddl.AppHarness;
import com.seldaro.ddl.common.Base64Coder;
import com.seldaro.ddl.protocol.DDLProtocol;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppHarness {

	/**
	 * Reads the same files the test server serves, so an equal array shows the body passed through
	 * unchanged.
	 */
	private static byte[] pic(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server/pics/" + name).toPath());
	}

	@Test
	public void getReturnsTheBodyNullForAMissingOneAndThrowsWhenUnreachable() throws Exception {
		assertArrayEquals(pic("sea.png"), HttpClientExecutor.getInstance().executeGet(server.url() + "/pic/sea.png", 1000));
		// more misses than the pool holds connections for one host
		for (int i = 0; i < 3; i++) {
			// A missing file gives null rather than an exception, every time.
			assertNull(HttpClientExecutor.getInstance().executeGet(server.url() + "/pic/none.png", 1000));
		}
		try {
			// Nothing listens on port 1, so the connection is refused within the short limit of 2.
			HttpClientExecutor.getInstance().executeGet("http://127.0.0.1:1/", 2);
			fail("no HttpExecutorException");
		} catch (HttpClientExecutor.HttpExecutorException expected) {
		}
		// a server that takes the connection and never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			// Runs on another thread with a 20 second bound, so a call that hangs fails the test
			// instead of blocking it; the executor's exception comes back wrapped in
			// ExecutionException.
			CompletableFuture.supplyAsync(
					() -> HttpClientExecutor.getInstance().executeGet("http://127.0.0.1:" + silent.getLocalPort() + "/", 2))
					.get(20, TimeUnit.SECONDS);
			fail("no HttpExecutorException");
		} catch (ExecutionException expected) {
			assertTrue(expected.getCause() instanceof HttpClientExecutor.HttpExecutorException);
		}
	}

	@Test
	public void postSendsFormParameters() {
		final DDLProtocol p = new DDLProtocol();
		p.client.Cmd = DDLProtocol.command.Feedback;
		p.client.csFeedback.Id = 4242;
		p.client.csFeedback.QQ = "678";
		p.client.csFeedback.Opinion = "sent by POST";
		// The request is encoded in the protocol's binary form and its Base64 text goes in the
		// data parameter; the server records a feedback as id|qq|opinion.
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
		// A connected mobile network whose extra info is cmwap marks a WAP access point.
		final NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(wap).setExtraInfo("cmwap");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wap);
		// The proxy port is taken from the end of the test server's URL, after its last colon. The
		// example host is never resolved, so a matching body proves the proxy was used.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.url().replaceAll(".*:", ""));
		try {
			assertArrayEquals(pic("forest.png"),
					HttpClientExecutor.getInstance().executeGet("http://www.app-server.example:8080/pic/forest.png", 1000));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// the gateway learns the port of a URL that gives none
		final List<String> hosts = new ArrayList<String>();
		final HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the X-Online-Host header and answers 404, which executeGet turns into null.
		gateway.createContext("/", ex -> {
			hosts.add(ex.getRequestHeaders().getFirst("X-Online-Host"));
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		gateway.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + gateway.getAddress().getPort());
		try {
			assertNull(HttpClientExecutor.getInstance().executeGet("http://www.app-server.example/pic/forest.png", 1000));
			// A URL without a port is named with port 80.
			assertEquals("[www.app-server.example:80]", hosts.toString());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			gateway.stop(0);
		}
	}
}
