package com.solvito.tiku.json;

/**
 * The stored record of one vod download; empty strings when nothing is stored.
 */
public class LiveVod {
	public String status = "";
	public String localPath = "";
}
