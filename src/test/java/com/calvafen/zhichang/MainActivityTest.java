/*
 * Drives MainActivity and AppActivity under Robolectric while a local HttpServer answers the
 * version check at the port and path taken from the version_url string. The handler holds its
 * reply on the release latch, so each test chooses whether the reply comes before or after the
 * activity is torn down. The handler counts down served once the reply has gone out. Helpers poll
 * for toasts and run calls on a background thread before draining the main looper.
 */
package com.calvafen.zhichang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvafen.AppActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as it starts, with stubs/version.json served at the version_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private HttpServer server;
	/** The server holds its answer until a test releases it. */
	private final CountDownLatch release = new CountDownLatch(1);
	private final CountDownLatch served = new CountDownLatch(1);

	@Before
	public void startVersionServer() throws Exception {
		final byte[] body = Files.readAllBytes(Paths.get("stubs/version.json"));
		// Port and path come from the app's own setting, so the server listens where the activity
		// connects.
		URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.version_url));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext(url.getPath(), exchange -> {
			try {
				// Waits at most 5 seconds, so a reply still goes out if a test never releases.
				release.await(5, TimeUnit.SECONDS);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
			}
			exchange.close();
			served.countDown();
		});
		server.start();
	}

	@After
	public void stopVersionServer() {
		// Releasing before stop lets a held handler finish instead of waiting out its 5 seconds.
		release.countDown();
		server.stop(0);
	}

	private static void awaitToast() throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, idling the main looper each pass so a toast posted
		// from the network thread gets shown.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no toast", ShadowToast.getLatestToast());
	}

	private static String customToastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView_Text)).getText().toString();
	}

	/**
	 * Runs r on a new thread and waits for it, then runs whatever it posted to the main looper, so
	 * assertions see the effect of a call made off the UI thread.
	 */
	private static void onOtherThread(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startCountsShowsCountAndChecksVersion() throws Exception {
		// The reply is released at once so the version toast can appear during this test.
		release.countDown();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = first.get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("1", ((TextView) activity.findViewById(R.id.textView_Count)).getText().toString());
		awaitToast();
		String text = customToastText();
		assertTrue(text, text.contains("1.1") && text.contains("新增启动次数统计"));
		// Destroying closes the first store handle; the second activity reads the saved 1 and
		// shows 2.
		first.pause().stop().destroy();

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("2", ((TextView) second.findViewById(R.id.textView_Count)).getText().toString());
	}

	@Test
	public void showToastFromAnyThread() throws Exception {
		release.countDown();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitToast();
		onOtherThread(() -> activity.showToast("你好"));
		assertEquals("你好", customToastText());

		// PlainActivity never calls initToast, so its toast carries plain text and not the custom
		// layout.
		final AppActivity plain = Robolectric.buildActivity(PlainActivity.class).setup().get();
		onOtherThread(() -> plain.showToast("stock"));
		assertEquals("stock", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewUpdatesFromAnyThread() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View view = activity.findViewById(R.id.textView_Count);
		onOtherThread(() -> activity.setViewVisibility(view, false));
		assertEquals(View.GONE, view.getVisibility());
		onOtherThread(() -> activity.setViewVisibility(view, true));
		assertEquals(View.VISIBLE, view.getVisibility());

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0);
		// An array lets the anonymous observer increment a value captured from the test method.
		final int[] changes = {0};
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		onOtherThread(() -> activity.adapterNotifyDataSetChanged(adapter));
		assertEquals(1, changes[0]);
	}

	@Test
	public void destroyStopsTheVersionCheck() throws Exception {
		// The activity is destroyed before the reply is released; once the reply is sent and the
		// looper drained, no toast may appear.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		release.countDown();
		assertTrue(served.await(5, TimeUnit.SECONDS));
		// Gives the response time to reach the client before the looper is drained.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}

	/** An AppActivity that never calls initToast. */
	public static class PlainActivity extends AppActivity {
		@Override
		public void initActivity() {
		}
	}
}
