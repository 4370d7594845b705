/*
 * Stand-in for the Gensee SDK's VodDownLoadEntity, which no registry serves: one entry of
 * VodDownLoader's download list (the stand-in beside this file).
 */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	final String downLoadId;
	int nStatus = VodDownLoadStatus.WAIT.getStatus();
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}

	/** The stand-in vod server names recordings by id alone, so the id is their subject too. */
	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}
}
