package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.qihuo.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<PreviewPictureActivity> start(String url) {
		Intent intent = new Intent().putExtra("previewURL", url);
		// setup() runs create, start and resume, so the views exist when a test looks them up.
		return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup();
	}

	private static void waitFor(TextView view) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper so callbacks
		// posted when loading ends get to run; on timeout it returns quietly and the caller's
		// assertions fail instead.
		for (int i = 0; i < 100 && view.getText().length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void tap(ImageView view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up fall 50 ms apart at one point, so they read as a tap and not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Moving the clock past the double-tap timeout, plus 100 ms, lets a single tap that is
		// held back to rule out a double tap be delivered before the test checks isFinishing().
		shadowOf(Looper.getMainLooper())
				.idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	@Test
	public void showsThePictureAndClosesOnATapBesideIt() throws Exception {
		File picture = folder.newFile("picture.png");
		// A blank 200 by 100 picture, wider than high, so it is letterboxed in the view.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture);
		PreviewPictureActivity activity = start("file://" + picture.getAbsolutePath()).get();
		ImageView photo = (ImageView) activity.findViewById(R.id.iv_photo);
		TextView matrix = (TextView) activity.findViewById(R.id.tv_current_matrix);

		waitFor(matrix);
		assertNotNull(photo.getDrawable());
		// The view shows the displayed rectangle's toString(), which begins with "RectF(".
		assertTrue(matrix.getText().toString().startsWith("RectF("));

		// The picture is wider than high, so the top of the view is beside it.
		tap(photo, 5, 5);
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.animation_right_out,
				shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void aPictureThatFailsToLoadLeavesTheScreenOpen() throws Exception {
		// No file of that name is created, so loading fails.
		ActivityController<PreviewPictureActivity> controller =
				start("file://" + folder.getRoot() + "/missing.png");
		TextView matrix = (TextView) controller.get().findViewById(R.id.tv_current_matrix);

		waitFor(matrix);
		assertFalse(controller.get().isFinishing());
		// Runs the rest of the lifecycle, so the open screen is torn down after the failure path.
		controller.pause().stop().destroy();
	}
}
