/*
 * Shows one image full screen, loaded from the "previewURL" intent extra, and lets the user zoom
 * it. The shared image loader puts the picture into the ImageView, and only when loading completes
 * is a PhotoViewAttacher created with three listeners. A tap on the view closes the screen, a
 * matrix change writes the shown rectangle into a text view, and a photo tap cancels any current
 * toast. The attacher exists only between a completed load and onDestroy, where it is cleaned up.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.qihuo.R;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity {
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private TextView mBack;
	private PhotoViewAttacher mAttacher;
	private ImageView mImageView;
	private Toast mCurrentToast;
	private TextView mCurrMatrixTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, so this and the transparent
		// format come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFormat(PixelFormat.TRANSPARENT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_picture);
		findViewById();
		// findViewById must run before initData, because the load and matrix listeners use
		// mImageView and mCurrMatrixTv.
		initData();

	}

	private void findViewById() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	private void initData() {

		// The launching intent must carry extras holding a "previewURL" string, since getExtras is
		// dereferenced directly.
		String URL = getIntent().getExtras().getString("previewURL");
		ExamApplication.imageLoader.displayImage(URL, mImageView, Utils.options,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Attach zoom/tap handling once the image is shown
						mAttacher = new PhotoViewAttacher(mImageView);
						mAttacher.setOnViewTapListener(new ViewTapListener());
						mAttacher
								.setOnMatrixChangeListener(new MatrixChangeListener());
						mAttacher.setOnPhotoTapListener(new PhotoTapListener());
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The attacher stays null if the image never finished loading, because only
		// onLoadingComplete creates it.
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			float xPercentage = x * 100f;
			float yPercentage = y * 100f;
			if (mCurrentToast != null) {
				mCurrentToast.cancel();
			}
		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
			// Any tap on the view, not only on the photo, closes the preview, and the given
			// animations replace the default exit transition.
			PreviewPictureActivity.this.finish();
			PreviewPictureActivity.this.overridePendingTransition(
					R.anim.animation, R.anim.animation_right_out);

		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			// Shows the displayed image bounds in RectF's text form each time zoom or pan changes
			// the matrix.
			mCurrMatrixTv.setText(rect.toString());
		}
	}

}
