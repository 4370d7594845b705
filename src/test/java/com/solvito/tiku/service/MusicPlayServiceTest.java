/*
 * Drives MusicPlayService with broadcasts under ACTION and records every PLAY_STATE,
 * PLAY_UPDATE_PROGRESS and CURRENT_MUSIC_CHANGED broadcast it sends back. The service's
 * MediaPlayer, read from its "player" field, runs on Robolectric's shadow, with each data source's
 * length and preparation delay registered before the service starts. Playback time moves only when
 * a test idles the main looper. The tests cover local playback and resume, asynchronous
 * preparation of http and https streams, seeking limited by the buffer, a start offset, completion
 * and stopping the service.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.qihuo.tiku.action.";
	private static final String LOCAL = "/sdcard/tiku/audio.mp3";
	private static final String STREAM = "http://localhost/tiku/audio.mp3";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private ServiceController<MusicPlayService> service;
	private MediaPlayer player;

	@Before
	public void startService() {
		// the media's length, as a device reads it from the file
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60000, 0));
		// MediaInfo takes the length and a preparation delay: the stream is 200000 ms long and is
		// ready 100 ms after prepareAsync, while the local file is ready at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(200000, 100));
		IntentFilter filter = new IntentFilter(ACTION + "PLAY_STATE");
		filter.addAction(ACTION + "PLAY_UPDATE_PROGRESS");
		filter.addAction(ACTION + "CURRENT_MUSIC_CHANGED");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		service = Robolectric.buildService(MusicPlayService.class).create().startCommand(0, 1);
		// Read by reflection, so renaming the service's "player" field breaks every test.
		player = ReflectionHelpers.getField(service.get(), "player");
	}

	@After
	public void destroyService() {
		// Destroying the service after each test ends its player and worker before the next one
		// starts.
		service.destroy();
	}

	private void send(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent action(String action) {
		return new Intent(ACTION + action);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The last broadcast of that action, waiting for the service's worker if need be. */
	private Intent last(String action) throws InterruptedException {
		// Up to 200 tries 10 ms apart (about 2 s), searching from the newest broadcast back, since
		// the service may send from its own worker.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int j = received.size() - 1; j >= 0; j--) {
				if (received.get(j).getAction().equals(ACTION + action)) {
					return received.get(j);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action);
	}

	private void seekTo(int msec) {
		send(action("SEEKTO").putExtra("currentProgress", msec));
	}

	/** What the device's media framework reports as the stream buffers. */
	private void buffered(int percent) {
		// The shadow player reports no buffering itself, so the service's own listener is called
		// directly.
		MediaPlayer.OnBufferingUpdateListener listener =
				ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(player, percent);
	}

	@Test
	public void aLocalFilePlaysPausesResumesAndSeeks() throws Exception {
		send(action("PLAY").putExtra("newmediapath", LOCAL));
		// A local file is prepared synchronously, so it plays as soon as PLAY is handled.
		assertTrue(player.isPlaying());
		last("PLAY_UPDATE_PROGRESS");

		// Five seconds of clock pass, so the pause lands at 5000 ms.
		idleFor(5000);
		send(action("PAUSE"));
		assertFalse(player.isPlaying());
		// With "newmedia" false the same media resumes instead of reloading, keeping its 5000 ms
		// position.
		send(action("PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());
		seekTo(50000);
		assertEquals(50000, player.getCurrentPosition());
	}

	@Test
	public void aStreamIsPreparedAsynchronouslyAndSeeksWithinItsBuffer() throws Exception {
		send(action("PLAY").putExtra("newmediapath", STREAM));
		// The stream isn't playing until its 100 ms preparation delay has passed.
		assertFalse(player.isPlaying());
		idleFor(100);
		Intent state = last("PLAY_STATE");
		// Once prepared, the service reports state 1 and the media's length as "playduration".
		assertEquals(1, state.getIntExtra("playState", 0));
		assertEquals(200000, state.getIntExtra("playduration", 0));
		assertTrue(player.isPlaying());

		buffered(40);
		assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
		seekTo(90000);
		// 40% buffered of 200000 ms is 80000 ms, so a seek to 90000 is ignored and the position
		// stays at 0.
		assertEquals(0, player.getCurrentPosition());
		seekTo(70000);
		// 70000 ms lies within the 80000 ms buffered, so this seek is honoured.
		assertEquals(70000, player.getCurrentPosition());
	}

	@Test
	public void aSecureStreamIsPreparedAsynchronouslyToo() throws Exception {
		String secure = "https://localhost/tiku/audio.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(secure), new MediaInfo(200000, 100));
		send(action("PLAY").putExtra("newmediapath", secure));
		assertFalse(player.isPlaying());
		idleFor(100);
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertTrue(player.isPlaying());
	}

	@Test
	public void aStreamFromAnalysisStartsAtItsStartMills() throws Exception {
		// Coming from analysis, the service is given the duration and a start offset instead of
		// reading them from the media.
		send(action("PLAY").putExtra("newmediapath", STREAM).putExtra("fromanaly", true)
				.putExtra("playduration", 200000).putExtra("playstartmills", 10000));
		idleFor(100);
		assertEquals(10000, player.getCurrentPosition());
		// The duration came with the request, so the PLAY_STATE broadcast leaves it out.
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));

		// the buffered share counts from the start mills: (200000 + 10000) * 40 / 100 = 84000
		buffered(40);
		seekTo(83000);
		assertEquals(83000, player.getCurrentPosition());
	}

	@Test
	public void completionIsBroadcastAndStopServiceStopsIt() throws Exception {
		send(action("PLAY").putExtra("newmediapath", LOCAL));
		// Sixty seconds is the local file's whole length, so playback completes and the service
		// reports state 4.
		idleFor(60000);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));

		send(action("PLAY_STOP_SERVICE"));
		// PLAY_STOP_SERVICE is expected to make the service call stopSelf().
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
