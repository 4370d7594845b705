package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One download list entry as broadcast by LiveDownloadService; the fields are named after the
 * downloader getters they are copied from.
 */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
