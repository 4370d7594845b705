/*
 * Plays one audio source at a time and is driven only by broadcasts, since binding returns null.
 * PLAY, PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE arrive in InnerReceiver, which calls the
 * matching methods. State goes back out as broadcasts: buffering percent, a prepared state with
 * duration, a completion state, and the current position once a second from a worker thread. The
 * worker sends while the player is playing and otherwise waits on its own monitor. play, seekTo
 * and onPrepared notify it, and onDestroy stops and joins it before releasing the player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {

	private MediaPlayer player;

	/**
	 * Latest buffering percent from onBufferingUpdate, from 0 to 100. It is reset to 0 for each
	 * reloaded source, and seekTo uses it to keep seeks inside the buffered part.
	 */
	private int currentPrecent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	/**
	 * Set by each new-media PLAY intent. When true, totalDuration and startMills come from that
	 * intent, and playback begins at startMills.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;

	private InnerReceiver receiver;

	/**
	 * Both flags are read by the worker thread. needUpdate gates the progress broadcasts, and
	 * isLooper keeps the worker alive.
	 */
	private volatile boolean needUpdate;
	private volatile boolean isLooper;
	private boolean isPause;

	private Thread workThread;

	public void play(boolean isNewMedia) {
		// Resumes without preparing again only when paused and the same source is wanted. Every
		// other case reloads currentPath from the start.
		if (isPause && !isNewMedia) {
			player.start();
		} else {
			try {
				player.reset();
				if (currentPath.equals("")) {
					// With an empty path the player is left reset, and the method returns before
					// clearing isPause or waking the worker.
					return;
				}
				currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths containing "http:" or "https:" are prepared asynchronously and started in
				// onPrepared; local files are prepared and started here.
				if (currentPath.contains("http:") || currentPath.contains("https:")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// Locking workThread matches the worker's synchronized(this), so notify can wake its wait.
		// For a stream the player is not playing yet, so the worker waits again until onPrepared
		// notifies it.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;

	}

	public void seekTo(int msec) {
		// Seeks must fall inside the full duration and, for streams, the buffered part. With
		// totalDuration 60000 and currentPrecent 50, bufferedDuration is 30000, so 40000 is
		// ignored and 20000 is accepted.
		int bufferedDuration = totalDuration * currentPrecent / 100;
		int fullDuration = totalDuration;
		if (isFromAnaly) {
			// On the analysis path the range is extended by startMills. A total of 60000 and a
			// start of 10000 give a fullDuration of 70000, and at 50 percent a buffered limit of
			// 35000.
			bufferedDuration = (totalDuration + startMills) * currentPrecent / 100;
			fullDuration = totalDuration + startMills;
		}
		// A path without "http" counts as fully buffered, so only the full duration limits the
		// seek.
		if (!currentPath.contains("http")) {
			bufferedDuration = fullDuration;
		}
		if (msec >= 0 && msec < fullDuration && msec < bufferedDuration) {
			player.seekTo(msec);
			// A seek made while paused also restarts playback and wakes the worker.
			if (isPause) {
				player.start();
				isPause = false;
				// 通知工作的线程开始工作
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.qihuo.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:

					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:

					break;
				default:
					break;
				}
				// Returning false makes MediaPlayer call the completion listener, so an error is
				// also reported as playState 4.
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// On the analysis path playback starts at startMills, and the caller's duration is
				// kept and not resent. Otherwise the player's own duration is stored and sent as
				// "playduration".
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 通知主界面准备工作完成 可以开始播放音频
				Intent intent = new Intent("com.solvito.qihuo.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly)
					intent.putExtra("playduration", totalDuration);
				sendBroadcast(intent);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo's buffered limit and also broadcast so the UI can draw the
				// secondary progress.
				currentPrecent = percent;
				// 通知主线程设置缓冲条
				Intent intent = new Intent("com.solvito.qihuo.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		// 定时发送播放进度的工作线程
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// Sends the position once a second. The loop exits when playback pauses, stops
					// or ends, or when needUpdate is cleared.
					while (needUpdate && player.isPlaying()) {
						// 通知主线程更新音频信息
						Intent intent = new Intent(
								"com.solvito.qihuo.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 让线程进入等待
					synchronized (this) {
						try {
							// isLooper is checked under the lock. onDestroy clears it before
							// notifying, so the worker cannot start a wait that nothing would end.
							if (isLooper)
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.qihuo.tiku.action.PAUSE"); // 暂停播放
		filter.addAction("com.solvito.qihuo.tiku.action.STOP"); // 停止播放
		filter.addAction("com.solvito.qihuo.tiku.action.PLAY"); // 播放MP3
		filter.addAction("com.solvito.qihuo.tiku.action.SEEKTO"); // 移动到指定的点
		filter.addAction("com.solvito.qihuo.tiku.action.PLAY_STOP_SERVICE"); // 停止播放服务
		filter.addAction("com.solvito.qihuo.tiku.action.ACTIVITY_STARTED"); // 绑定播放器的Activity已经创建
		filter.addAction("com.solvito.qihuo.tiku.action.ACTIVITY_STOP"); // 绑定播放器的Activity已经退出
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.qihuo.tiku.action.PLAY".equals(action)) {
				// newmedia defaults to true, so a PLAY intent without it loads newmediapath. False
				// resumes the paused source.
				boolean isNewMedia = intent.getBooleanExtra("newmedia", true);
				if (isNewMedia) {
					player.reset();
				}
				if (isNewMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						// Both values default to 0 when the extras are missing.
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}

				play(isNewMedia);
			} else if ("com.solvito.qihuo.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.qihuo.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.qihuo.tiku.action.SEEKTO".equals(action)) {
				int msec = intent.getIntExtra("currentProgress", 0);
				seekTo(msec);
			} else if ("com.solvito.qihuo.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Clearing needUpdate stops the progress broadcasts at once. stopSelf then leads
				// to onDestroy, which ends the worker and releases the player.
				needUpdate = false;
				stopSelf(); // 销毁自己
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isLooper and needUpdate are cleared before the notify, so the worker leaves its loops,
		// and it is joined before the player is released, so the released player is not queried.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Interrupted so a worker sleeping between broadcasts is joined at once.
		workThread.interrupt();
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		player.release();
		unregisterReceiver(receiver); // 取消注册广播
	}

}
