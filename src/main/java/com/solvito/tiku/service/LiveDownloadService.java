/*
 * Runs recorded-lecture downloads in the background through VodDownLoader. On creation it resumes
 * every queued entry whose status is START, BEGIN, WAIT or DENY. Other components control it with
 * broadcasts for add, delete, begin, stop and notify-list, which LiveReceiver receives under a
 * custom permission. Downloader callbacks write the item's new status into the LiveVod row found
 * by download id through DatabaseUtil, plus the local path for a finished item, and then call
 * notifyData. notifyData copies the downloader's whole list into VodDownEntity objects and
 * broadcasts it, so listeners always get the full list rather than one change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
	/**
	 * Counter sent as the "index" extra and increased after each list broadcast. Because it is
	 * static, it keeps counting across service instances in the same process.
	 */
	private static int index = 0;
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;
	private VodDownLoader mVodDownLoader;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private DatabaseUtil baseUtil;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// The service passes itself as the OnDownloadListener, so download events arrive in the
		// onDL methods below.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		for (int i = 0; i < downloadList.size(); i++) {
			// Each entry in one of these four states is started again. Entries in any other status
			// are left as they are.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.qihuo.tiku.live.vod.add");
		filter.addAction("com.solvito.qihuo.tiku.live.vod.delete");
		filter.addAction("com.solvito.qihuo.tiku.live.vod.begin");
		filter.addAction("com.solvito.qihuo.tiku.live.vod.stop");
		filter.addAction("com.solvito.qihuo.tiku.live.vod.notifylist.service");
		// Only senders holding the custom permission reach this receiver, and it stays registered
		// until onDestroy.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null); // 注册广播
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		// Each callback looks up the row by download id, so the LiveVod table must already hold a
		// row for every id given to the downloader.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		// The flag passed to notifyData only controls the extra logging when it is 5. The
		// broadcast itself is the same for every flag.
		notifyData(10);
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		// The local path is stored only here, so a row gets its path once its download finishes.
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= "+localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// Progress only triggers a fresh list broadcast. The percent is not written to the
		// database, and receivers read it from each entity's getnPercent.
		notifyData(6);
	}

	private String currentVodId;

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		// Keeps the id being prepared in currentVodId. The status written is the literal "100",
		// not one of the VodDownLoadStatus values used by the other callbacks.
		currentVodId=downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(currentVodId);
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, currentVodId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is the empty string is left unchanged, and no list broadcast follows.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before the downloader is released, so control broadcasts
		// stop reaching it first.
		unregisterReceiver(receiver); // 取消注册广播
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		// Queueing runs under the service's monitor. A return code of 1, 3, 4, 5 or 6 shows a
		// toast, and any other code is silent.
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}

	private void notifyData(int flag) {
		// The list is read fresh on each call, so the broadcast shows the state after the event
		// that triggered it.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if (flag==5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for(int i=0;i<downloadList.size();i++){
				Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		// ArrayList is Serializable, so the cast holds. The "flag" extra is always 0, while
		// "index" rises by one per broadcast, e.g. 0, 1, 2.
		Intent intent = new Intent("com.solvito.qihuo.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}

	/**
	 * 接收下载控制广播
	 * 
	 */
	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);

			if ("com.solvito.qihuo.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.qihuo.tiku.live.vod.delete".equals(action)) {
				// Delete expects a string ArrayList of download ids under "vodlist".
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			} else if ("com.solvito.qihuo.tiku.live.vod.begin".equals(action)) {
				// Unlike add, begin calls the downloader directly, so its return code gives no
				// toast, and a list broadcast follows at once.
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			} else if ("com.solvito.qihuo.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if ("com.solvito.qihuo.tiku.live.vod.notifylist.service"
					.equals(action)) {
				notifyData(4);
			}
		}
	}
}
