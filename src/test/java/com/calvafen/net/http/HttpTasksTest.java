/*
 * Tests the HTTP task classes and the version check against an in-process HttpServer on a free
 * local port, with a new server for each test. Each test registers paths with serve, starts a task
 * with a Recorder as its listener, and blocks on the recorder's latch until the single ending
 * callback arrives. Progress callbacks do not count down that latch. Slow handlers let the tests
 * force time-outs and check that a stopped task never calls back.
 */
package com.calvafen.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvafen.function.version.CheckVersionFunction;
import com.calvafen.net.IFileDownloadTaskListener;
import com.calvafen.net.ITask;
import com.calvafen.net.ITaskListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HTTP tasks and the version check, against a server on 127.0.0.1.
 */
public class HttpTasksTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a sleeping handler run without blocking other requests to the same
		// server.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Waits delayMillis, then answers 200 with body and its exact length. Exceptions, such as a
	 * client that hung up during the delay, are swallowed so the exchange is still closed.
	 */
	private void serve(String path, final byte[] body, final long delayMillis) {
		server.createContext(path, exchange -> {
			try {
				Thread.sleep(delayMillis);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
			}
			exchange.close();
		});
	}

	@Test
	public void checkVersionDecodesGb2312Desc() throws Exception {
		// The desc is sent percent-encoded in GB2312, and the assertion expects the check to
		// decode it back to the original text.
		String desc = URLEncoder.encode("修复了登录问题", "GB2312");
		serve("/version.json", ("{\"version\":\"1.5\",\"desc\":\"" + desc + "\",\"url\":\"http://127.0.0.1/app.apk\"}").getBytes("UTF-8"), 0);
		Recorder r = new Recorder();
		new CheckVersionFunction(r).doCehck(base + "/version.json");
		r.await();
		assertEquals(1.5f, r.version, 0f);
		assertEquals("修复了登录问题", r.desc);
		assertEquals("http://127.0.0.1/app.apk", r.url);

		// A body that is not JSON must end in onException with a JSONException, not in a time-out.
		serve("/bad.json", "not json".getBytes("UTF-8"), 0);
		Recorder bad = new Recorder();
		new CheckVersionFunction(bad).doCehck(base + "/bad.json");
		bad.await();
		assertTrue(bad.error instanceof org.json.JSONException);
	}

	@Test
	public void httpTaskGivesBodyAndSessionId() throws Exception {
		serve("/text", "hello".getBytes("UTF-8"), 0);
		Recorder r = new Recorder();
		// The session id passed in must come back unchanged alongside the body.
		new HttpTask().execute(5, base + "/text", "session-7", r);
		r.await();
		assertEquals("session-7", r.sessionId);
		assertEquals("hello", new String(r.body, "UTF-8"));
	}

	@Test
	public void httpTaskReportsRefusedConnection() throws Exception {
		int port;
		// Binds a free port and closes it at once, leaving a port nothing listens on, so the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Recorder r = new Recorder();
		new HttpTask().execute(5, "http://127.0.0.1:" + port + "/", r);
		r.await();
		assertNotNull(r.error);
		assertNull(r.body);
	}

	@Test
	public void httpTaskTimesOut() throws Exception {
		serve("/slow", "late".getBytes("UTF-8"), 3000);
		// A zero time limit times out before the request starts, and crashes no thread.
		final List<Throwable> crashes = new ArrayList<Throwable>();
		// Collects exceptions escaping any thread; finally resets the default handler so later
		// tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			Recorder zero = new Recorder();
			new HttpTask().execute(0, base + "/slow", zero);
			zero.await();
			// Gives a late worker thread time to fail before crashes is checked.
			Thread.sleep(300);
			assertTrue(zero.timedOut);
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}

		Recorder r = new Recorder();
		// A limit of 1 is shorter than the 3000 ms delay, so the task must report onTimeOut with
		// no body.
		new HttpTask().execute(1, base + "/slow", r);
		r.await();
		assertTrue(r.timedOut);
		assertNull(r.body);
	}

	@Test
	public void httpTaskStoppedGivesNoReply() throws Exception {
		serve("/slow", "late".getBytes("UTF-8"), 2000);
		assertStopGivesNoReply(new HttpTask(), "/slow");
	}

	/** Stops the task at once: no callback may follow, not even when its time limit passes. */
	private void assertStopGivesNoReply(ITask task, String path) throws Exception {
		Recorder r = new Recorder();
		task.execute(1, base + path, r);
		task.stopTask();
		// 1500 ms outlasts the limit of 1 and ends before the 2000 ms server delay, so any
		// callback here could only come from the stopped task.
		assertFalse(r.done.await(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void httpImageTaskKeepsBinaryBody() throws Exception {
		// Non-text bytes check that the body is passed through without any text conversion.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, (byte) 0xff};
		serve("/image.png", png, 0);
		Recorder r = new Recorder();
		new HttpImageTask().execute(base + "/image.png", r);
		r.await();
		assertArrayEquals(png, r.body);

		serve("/slow.png", png, 2000);
		assertStopGivesNoReply(new HttpImageTask(), "/slow.png");
	}

	@Test
	public void fileDownloadReportsProgressThenBody() throws Exception {
		byte[] file = new byte[1800];
		for (int i = 0; i < file.length; i++) {
			// The cast wraps every 256, so the content varies across all 1800 bytes and misplaced
			// bytes fail the array check.
			file[i] = (byte) i;
		}
		serve("/file.bin", file, 0);
		Recorder r = new Recorder();
		new HttpFileDownloadTask().execute(base + "/file.bin", r);
		r.await();
		// Progress must rise strictly and end at the full 1800, with total equal to the file
		// length.
		assertTrue(r.progress.size() > 1);
		for (int i = 1; i < r.progress.size(); i++) {
			assertTrue(r.progress.get(i) > r.progress.get(i - 1));
		}
		assertEquals(Long.valueOf(file.length), r.progress.get(r.progress.size() - 1));
		assertEquals(file.length, r.total);
		assertArrayEquals(file, r.body);
	}

	/** Records the one callback that ends a task. */
	static class Recorder implements ITaskListener, IFileDownloadTaskListener, CheckVersionFunction.OnCheckVersionListener {
		final CountDownLatch done = new CountDownLatch(1);
		final List<Long> progress = new ArrayList<Long>();
		/**
		 * Written on callback threads and read on the test thread after the latch, hence volatile.
		 */
		volatile long total;
		volatile String sessionId, desc, url;
		volatile float version;
		volatile byte[] body;
		volatile Exception error;
		volatile boolean timedOut;

		/**
		 * Fails the test if no ending callback arrives within 10 seconds.
		 */
		void await() throws InterruptedException {
			assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
		}

		public void onReciveResponse(String sessionId, byte[] result) {
			this.sessionId = sessionId;
			body = result;
			done.countDown();
		}

		public void onReciveResponse(byte[] content) {
			body = content;
			done.countDown();
		}

		/**
		 * Does not count down the latch; only a body, a version, a time-out or an exception ends
		 * the wait.
		 */
		public void onDownload(long length, long downloadLength) {
			total = length;
			progress.add(downloadLength);
		}

		public void onVersion(float version, String desc, String url) {
			this.version = version;
			this.desc = desc;
			this.url = url;
			done.countDown();
		}

		public void onTimeOut() {
			timedOut = true;
			done.countDown();
		}

		public void onException(Exception e) {
			error = e;
			done.countDown();
		}
	}
}
