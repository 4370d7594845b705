/*
 * Runs LiveDownloadService under Robolectric against VodDownLoader, which reads vods from the
 * folder or local HTTP server named in the VOD_SERVER system property. Tests send broadcasts under
 * ACTION with "add", "stop" or "delete", keep the latest list the service broadcasts on
 * "notifyWTKlist", and read the status that DatabaseUtil stores per vod id. Copies run on the
 * downloader's own thread, so waitUntil polls while idling the main looper until the expected
 * state appears.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String ACTION = "com.solvito.qihuo.tiku.live.vod.";

	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<VodDownEntity> list = new ArrayList<VodDownEntity>();
	private HttpServer httpServer;

	@Before
	public void listen() {
		// By default the temporary folder, as a file: URI, is the vod server: each file in it is a
		// vod named by its id.
		System.setProperty(VodDownLoader.VOD_SERVER, server.getRoot().toURI().toString());
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			@SuppressWarnings("unchecked")
			public void onReceive(Context context, Intent intent) {
				// Each broadcast carries the whole list, so it replaces the last one instead of
				// adding to it.
				list.clear();
				list.addAll((List<VodDownEntity>) intent.getSerializableExtra("vodentity"));
			}
		}, new IntentFilter(ACTION + "notifyWTKlist"));
	}

	@After
	public void clear() {
		// The property is process-wide, so a later test would otherwise see this test's server.
		System.clearProperty(VodDownLoader.VOD_SERVER);
		if (httpServer != null) {
			httpServer.stop(0);
		}
	}

	private static ServiceController<LiveDownloadService> startService() {
		return Robolectric.buildService(LiveDownloadService.class).create().startCommand(0, 1);
	}

	private void send(String action, String vodId) {
		context.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
		// Idling runs the service's receiver before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 tries 10 ms apart (about 5 s); the final assert fails if the condition never
		// held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(true, condition.getAsBoolean());
	}

	private VodDownEntity listed(String vodId) {
		for (VodDownEntity entity : list) {
			if (entity.getDownloadId.equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	/** The status stored for that vod, "" when none is. */
	private String stored(String vodId) {
		return new DatabaseUtil(context).queryByVodId(vodId).status;
	}

	private static String status(VodDownLoadStatus status) {
		// Statuses are stored as the text of their number, so FINISH is compared as "4".
		return status.getStatus() + "";
	}

	/** Serves the folder over http, holding back the body of "slow" until the latch opens. */
	private CountDownLatch serveWithASlowVod() throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		// Port 0 picks a free port; the cached pool lets other requests go on while the handler
		// for "slow" is blocked on the latch.
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.createContext("/", exchange -> {
			// The path without its leading slash is the vod id.
			String id = exchange.getRequestURI().getPath().substring(1);
			byte[] body = Files.readAllBytes(new File(server.getRoot(), id).toPath());
			// The length goes out in the headers, so download() can read it for the percentages
			// before any body is sent.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (id.equals("slow")) {
					latch.await();
				}
				out.write(body);
			} catch (Exception e) {
				// the check in download() hangs up before the body
			}
		});
		httpServer.start();
		System.setProperty(VodDownLoader.VOD_SERVER,
				"http://127.0.0.1:" + httpServer.getAddress().getPort() + "/");
		// 20000 bytes takes several 8192-byte reads, so "slow" can't finish in one.
		Files.write(new File(server.getRoot(), "slow").toPath(), new byte[20000]);
		Files.write(new File(server.getRoot(), "v2").toPath(), new byte[3000]);
		Files.write(new File(server.getRoot(), "v3").toPath(), new byte[3000]);
		return latch;
	}

	@Test
	public void addDownloadsVodsInTurnAndBroadcastsTheList() throws Exception {
		byte[] first = new byte[50000];
		// Filled with ones so the copied file's bytes can be told from an empty one.
		Arrays.fill(first, (byte) 1);
		Files.write(new File(server.getRoot(), "v1").toPath(), first);
		Files.write(new File(server.getRoot(), "v2").toPath(), new byte[] { 2, 3 });
		startService();
		send("add", "v1");
		send("add", "v2");
		// v2 is queued behind v1, so waiting for v2 to finish waits for both.
		waitUntil(() -> list.size() == 2
				&& listed("v2").getnStatus == VodDownLoadStatus.FINISH.getStatus());

		LiveVod vod = new DatabaseUtil(context).queryByVodId("v1");
		assertEquals(status(VodDownLoadStatus.FINISH), vod.status);
		assertArrayEquals(first, Files.readAllBytes(new File(vod.localPath).toPath()));
		assertEquals(status(VodDownLoadStatus.FINISH), stored("v2"));
		// The percentage is copied * 100 / length: 50000 * 100 / 50000 = 100.
		assertEquals(100, listed("v1").getnPercent);
	}

	@Test
	public void addOfAnUnknownVodShowsThatItIsMissing() {
		startService();
		send("add", "nothing");
		// download() returns 4 when the address has no recording of that id, and the service is
		// expected to toast this text.
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopDeleteAndANewServiceResumingWhatTheLastLeftWaiting() throws Exception {
		final CountDownLatch latch = serveWithASlowVod();
		ServiceController<LiveDownloadService> service = startService();
		send("add", "slow");
		send("add", "v2");
		send("add", "v3");
		// "slow" reaches START once its stream opens; with its body held back it stays mid-copy
		// while v2 and v3 wait behind it.
		waitUntil(() -> status(VodDownLoadStatus.START).equals(stored("slow")));
		assertEquals(VodDownLoadStatus.WAIT.getStatus(), listed("v3").getnStatus);
		// Stopping a waiting id takes it off the queue and calls onDLStop at once, so the list
		// already shows STOP.
		send("stop", "v2");
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("v2").getnStatus);
		// v2 never started, so it has no record for the stop to change
		assertEquals("", stored("v2"));

		// release() waits for the copy, which goes on once the server sends the body
		new Thread(() -> {
			// The latch is opened from another thread because destroy() below blocks this one
			// until the copy ends.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			latch.countDown();
		}).start();
		// After the next read, copy() sees released and returns without finishing, so "slow" stays
		// at START in the saved list.
		service.destroy();
		// v3 never started, so the service wrote no record for it.
		assertEquals("", stored("v3"));
		// The new downloader loads the list file left in the same folder; the test expects the
		// waiting v3 and the half-copied "slow" to be downloaded again, and the stopped v2 not to
		// be.
		startService();
		waitUntil(() -> status(VodDownLoadStatus.FINISH).equals(stored("v3")));
		assertEquals(status(VodDownLoadStatus.FINISH), stored("slow"));
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("v2").getnStatus);

		context.sendBroadcast(new Intent(ACTION + "delete")
				.putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("slow"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(listed("slow"));
		// Of the three entries only v2 and v3 remain.
		assertEquals(2, list.size());
	}
}
