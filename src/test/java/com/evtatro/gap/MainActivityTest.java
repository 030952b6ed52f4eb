/*
 * Robolectric tests launch MainActivity, take plugins from its Cordova web view's plugin manager
 * and call execute on them directly. A capturing callback stores each plugin result in a shared
 * field. The download helper clears that field, then polls it while idling the main looper, so
 * results posted from background work get delivered.
 */
package com.evtatro.gap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit builds a new test instance per method, so each test launches its own activity.
	 */
	private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
	private PluginResult result;
	/**
	 * Records the most recent result in the field instead of forwarding it anywhere.
	 */
	private final CallbackContext callback = new CallbackContext("1", null) {
		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			result = pluginResult;
		}
	};

	private CordovaPlugin plugin(String name) {
		SystemWebView view = (SystemWebView) activity.findViewById(100);
		return view.getCordovaWebView().getPluginManager().getPlugin(name);
	}

	@Test
	public void launchRegistersBothPlugins() {
		assertTrue(plugin("CustomPlugin") instanceof CustomPlugin);
		assertTrue(plugin("GetPadPathPlugin") instanceof GetPadPathPlugin);
	}

	@Test
	public void getVersionReturnsManifestVersionName() throws Exception {
		CordovaPlugin custom = plugin("CustomPlugin");
		assertTrue(custom.execute("getVersion", new JSONArray(), callback));
		assertEquals("1.0", result.getStrMessage());
		// An action the plugin does not handle must make execute return false.
		assertFalse(custom.execute("unknown", new JSONArray(), callback));
	}

	private AlertDialog download(CordovaPlugin plugin, String url) throws Exception {
		// Clearing first lets the loop below detect this call's result rather than a previous one.
		result = null;
		assertTrue(plugin.execute("downloadMedia", new JSONArray().put(url), callback));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Waits at most 10 seconds; idling the main looper runs queued UI work such as delivering
		// the result and dismissing the dialog.
		long end = System.currentTimeMillis() + 10000;
		while (result == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(progress.isShowing());
		return progress;
	}

	@Test
	public void downloadMediaSavesFileAndOffersToOpenIt() throws Exception {
		byte[] body = new byte[20000];
		// A fixed seed gives the same 20000-byte body on every run.
		new Random(1).nextBytes(body);
		// Port 0 lets the system choose a free port, read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/media/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			CordovaPlugin download = plugin("GetPadPathPlugin");
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			AlertDialog progress = download(download, base + "/media/clip.mp4");
			assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
			assertEquals("11", result.getStrMessage());
			File file = new File(Environment.getExternalStorageDirectory(), "党务通/clip.mp4");
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(prompt != progress && prompt.isShowing());

			// Confirming the prompt should start a view intent for the saved file with the
			// video/mp4 type.
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(file.getPath(), intent.getData().toString());
			assertEquals("video/mp4", intent.getType());
			assertFalse(download.execute("unknown", new JSONArray(), callback));

			// This path lies outside the /media/ context, so the server answers 404; the plugin
			// must report an error without showing another dialog.
			progress = download(download, base + "/missing.mp4");
			assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
			assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}
}
