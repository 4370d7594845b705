package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {
	/** Display options for pictures shown through ExamApplication.imageLoader. */
	public static DisplayImageOptions options = DisplayImageOptions.createSimple();
}
