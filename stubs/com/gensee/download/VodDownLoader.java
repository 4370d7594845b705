/*
 * Stand-in for the Gensee SDK's VodDownLoader, which no registry serves, with only the members
 * that the app calls. The vod server is stood in for by the address in the system property
 * "gensee.vod.server": a file: folder or an http://127.0.0.1 base, under which each recording is
 * named by its vod id. Vods are copied from there into the download folder one at a time on the
 * downloader's own thread, which also calls the listener. The download list is kept in a file in
 * that folder, so a later downloader finds what an earlier one left.
 */
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {
	public static final String VOD_SERVER = "gensee.vod.server";

	public interface OnDownloadListener {
		void onDLError(String downLoadId, int errorCode);

		void onDLFinish(String downLoadId, String localPath);

		void onDLPosition(String downLoadId, int percent);

		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLStop(String downLoadId);
	}

	private final OnDownloadListener listener;
	private final File folder;
	private final File listFile;
	private final List<VodDownLoadEntity> entries;
	private final LinkedList<String> queue = new LinkedList<String>();
	private final Thread worker;
	private String current;
	private boolean cancelCurrent;
	private boolean next;
	private boolean autoDownloadNext;
	private boolean released;

	private VodDownLoader(OnDownloadListener listener, File folder) {
		this.listener = listener;
		this.folder = folder;
		listFile = new File(folder, "downloads.list");
		entries = load(listFile);
		worker = new Thread("VodDownLoader") {
			@Override
			public void run() {
				work();
			}
		};
		worker.start();
	}

	/** The downloader for that listener; a null folder means a folder of the app's own. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String folder) {
		return new VodDownLoader(listener,
				folder == null ? new File(context.getFilesDir(), "vod") : new File(folder));
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		synchronized (queue) {
			this.autoDownloadNext = autoDownloadNext;
		}
	}

	/**
	 * Queues that vod. Returns 5 for an empty id, 6 when no vod address is set, 4 when the address
	 * has no recording of that id, 3 when the download folder can't be written, 1 when the id is
	 * already waiting or downloading, else 0.
	 */
	public int download(String downLoadId) {
		if (downLoadId == null || downLoadId.length() == 0) {
			return 5;
		}
		String server = System.getProperty(VOD_SERVER, "");
		if (server.length() == 0) {
			return 6;
		}
		long length;
		try {
			URLConnection connection = new URL(server + downLoadId).openConnection();
			connection.getInputStream().close();
			length = connection.getContentLengthLong();
		} catch (IOException e) {
			return 4;
		}
		if (!folder.isDirectory() && !folder.mkdirs() || !folder.canWrite()) {
			return 3;
		}
		synchronized (queue) {
			if (queue.contains(downLoadId) || downLoadId.equals(current)) {
				return 1;
			}
			VodDownLoadEntity entity = find(downLoadId);
			if (entity == null) {
				entity = new VodDownLoadEntity(downLoadId);
				entries.add(entity);
			}
			entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
			entity.nPercent = 0;
			entity.nLength = length;
			save();
			queue.add(downLoadId);
			next = true;
			queue.notifyAll();
		}
		return 0;
	}

	/** Halts that vod, waiting or downloading, and calls onDLStop. */
	public void stop(String downLoadId) {
		synchronized (queue) {
			if (downLoadId != null && downLoadId.equals(current)) {
				cancelCurrent = true;
				return;
			}
			if (!queue.remove(downLoadId)) {
				return;
			}
			setStatus(find(downLoadId), VodDownLoadStatus.STOP);
		}
		listener.onDLStop(downLoadId);
	}

	/** Removes those entries and their files. */
	public void delete(List<String> downLoadIds) {
		synchronized (queue) {
			for (String id : downLoadIds) {
				queue.remove(id);
				cancelCurrent |= id.equals(current);
				entries.remove(find(id));
				new File(folder, id).delete();
			}
			save();
		}
	}

	public List<VodDownLoadEntity> getDownloadList() {
		synchronized (queue) {
			return new ArrayList<VodDownLoadEntity>(entries);
		}
	}

	/** Ends the downloader's thread; a vod being copied is left as it stands, to be resumed. */
	public void release() {
		synchronized (queue) {
			released = true;
			queue.notifyAll();
		}
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void work() {
		while (true) {
			VodDownLoadEntity entity;
			synchronized (queue) {
				while (!released && (queue.isEmpty() || !next)) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (released) {
					return;
				}
				current = queue.poll();
				cancelCurrent = false;
				next = autoDownloadNext;
				entity = find(current);
				setStatus(entity, VodDownLoadStatus.BEGIN);
			}
			listener.onDLPrepare(entity.downLoadId);
			copy(entity);
			synchronized (queue) {
				current = null;
			}
		}
	}

	private void copy(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		File file = new File(folder, id);
		boolean stopped = false;
		try (InputStream in = new URL(System.getProperty(VOD_SERVER, "") + id).openStream();
				OutputStream out = new FileOutputStream(file)) {
			setStatus(entity, VodDownLoadStatus.START);
			listener.onDLStart(id);
			byte[] buffer = new byte[8192];
			long copied = 0;
			int count;
			while (!stopped && (count = in.read(buffer)) != -1) {
				synchronized (queue) {
					if (released) {
						return;
					}
					stopped = cancelCurrent;
				}
				if (!stopped) {
					out.write(buffer, 0, count);
					copied += count;
					int percent = entity.nLength > 0 ? (int) (copied * 100 / entity.nLength) : 0;
					if (percent != entity.nPercent) {
						entity.nPercent = percent;
						listener.onDLPosition(id, percent);
					}
				}
			}
		} catch (IOException e) {
			setStatus(entity, VodDownLoadStatus.FAILED);
			listener.onDLError(id, 3);
			return;
		}
		boolean deleted;
		synchronized (queue) {
			deleted = !entries.contains(entity);
		}
		if (!stopped) {
			setStatus(entity, VodDownLoadStatus.FINISH);
			listener.onDLFinish(id, file.getAbsolutePath());
		} else if (!deleted) {
			file.delete();
			setStatus(entity, VodDownLoadStatus.STOP);
			listener.onDLStop(id);
		}
	}

	private VodDownLoadEntity find(String downLoadId) {
		for (VodDownLoadEntity entity : entries) {
			if (entity.downLoadId.equals(downLoadId)) {
				return entity;
			}
		}
		return null;
	}

	private void setStatus(VodDownLoadEntity entity, VodDownLoadStatus status) {
		synchronized (queue) {
			entity.nStatus = status.getStatus();
			save();
		}
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(new ArrayList<VodDownLoadEntity>(entries));
		} catch (IOException e) {
			// The folder is gone; the list lives on in memory.
		}
	}

	@SuppressWarnings("unchecked")
	private static List<VodDownLoadEntity> load(File listFile) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			return (List<VodDownLoadEntity>) in.readObject();
		} catch (Exception e) {
			return new ArrayList<VodDownLoadEntity>();
		}
	}
}
