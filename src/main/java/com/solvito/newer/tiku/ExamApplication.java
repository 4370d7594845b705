package com.solvito.newer.tiku;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application; sets up the image loader that the screens share.
 */
public class ExamApplication extends Application {
	public static ImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	}
}
