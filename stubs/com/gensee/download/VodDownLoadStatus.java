/*
 * Stand-in for the Gensee SDK's VodDownLoadStatus, which no registry serves: the states of a vod
 * download as VodDownLoader (the stand-in beside this file) sets them.
 */
package com.gensee.download;

public enum VodDownLoadStatus {
	/** queued, waiting for its turn */
	WAIT(0),
	/** being prepared: its source is about to be opened */
	BEGIN(1),
	/** copying */
	START(2),
	STOP(3),
	FINISH(4),
	FAILED(5),
	/** never set by this stand-in; the app hands such entries on again */
	DENY(6);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
