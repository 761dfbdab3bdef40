/*
 * Shows a full-screen splash image with the app icon and a loading spinner laid over it, then
 * opens the dashboard activity after a random delay. onCreate loads the image, posts a layout pass
 * that sizes and places the spinner and icon from the image's on-screen scale and offset, and
 * schedules launchRunnable. The static instance marks a splash that is still showing:
 * scheduleLaunch works only while it is set, and onStop, onDestroy and launchRunnable clear it. If
 * the splash is still showing, launchRunnable passes control to AdManager.onSplashComplete, whose
 * callback starts the dashboard and finishes the splash.
 */
package com.mivorio.dev452380.app450696;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Random;

public class SplashScreenActivity extends Activity {
	private final String tag = "SplashScreenActivity";
	final String backgroundColor = "#FFFFFF";
	final int loadingSize = 280;
	final int iconSize = 280;
	final int maxWidth = 616;
	final int maxHeight = 1200;
	final int containerWidth = 616;
	final int containerHeight = 480;
	final String splashImageName = "1617390920238.png";
	final long minDelay = 2000;
	final long maxDelay = 5000;
	final String launchActivityName = "Dashboard_000";
	private static SplashScreenActivity instance;
	private boolean launchScheduled = false;
	/**
	 * Set in onCreate so scheduleLaunch can subtract the time already spent on the splash.
	 */
	private long startTime;
	private Handler handler;

	/** Maps a linear scale/offset transform to image layout (pixels), clamped to [0, limit]. */
	public static int clampScaledOffset(float scale, int base, int offset, int limit) {
		// Example: scale 0.5, base 616, offset 20 and limit 400 give 308 + 20 = 328, which is
		// inside the range and is returned unchanged.
		int value = Math.round(scale * base) + offset;
		if (value < 0) {
			return 0;
		}
		if (value > limit) {
			return limit;
		}
		return value;
	}

	private static long randomDelay(long delayMin, long delayMax) {
		// Equal bounds return that value, and a zero maximum returns 0. Otherwise the result is
		// uniform over both bounds inclusive, so 2000 and 5000 give nextInt(3001) + 2000, which
		// ranges from 2000 to 5000.
		if ((delayMin == delayMax)) {
			return delayMax;
		}
		if (delayMax == 0) {
			return delayMax;
		}
		return new Random().nextInt((int)(delayMax - delayMin) + 1) + (int)delayMin;
	}

	public static Object[] getImageLayout(ImageView imageView) {
		// Slots: 0-1 centering offset, 2-3 scaled size, 4-5 intrinsic size, 6-7 matrix scale, 8-9
		// view size. Values are boxed Integer or Float, so callers must cast, and the result is
		// null without a view or drawable.
		Object[] result = new Object[10];
		if (imageView != null && imageView.getDrawable() != null) {
			float[] values = new float[9];
			imageView.getImageMatrix().getValues(values);

			float scaleX = values[Matrix.MSCALE_X];
			float scaleY = values[Matrix.MSCALE_Y];
			result[6] = scaleX;
			result[7] = scaleY;

			Drawable drawable = imageView.getDrawable();
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();
			result[4] = intrinsicWidth;
			result[5] = intrinsicHeight;

			int scaledImageWidth = Math.round(intrinsicWidth * scaleX);
			int scaledImageHeight = Math.round(intrinsicHeight * scaleY);
			result[2] = scaledImageWidth;
			result[3] = scaledImageHeight;

			int imageViewWidth = imageView.getWidth();
			int imageViewHeight = imageView.getHeight();

			// Offsets treat the scaled image as centred in the view, so a 1080 px wide view and a
			// 1000 px wide image give 40.
			int offsetX = (imageViewWidth - scaledImageWidth) / 2;
			int offsetY = (imageViewHeight - scaledImageHeight) / 2;
			result[0] = offsetX;
			result[1] = offsetY;
			result[8] = imageViewWidth;
			result[9] = imageViewHeight;
			return result;
		}

		return null;
	}
	public static void scheduleLaunch(long delayMin, long delayMax) {
		if (instance != null) {
			final SplashScreenActivity activity = instance;
			long delay = randomDelay(delayMin, delayMax);
			// The delay counts from onCreate: a 3000 ms delay with 1200 ms already elapsed posts
			// the runnable in 1800 ms, and an overdue launch runs at once. Removing earlier
			// callbacks keeps only one launch pending.
			long waitTime = Math.max(0, delay - (System.currentTimeMillis() - activity.startTime));
			activity.handler.removeCallbacks(activity.launchRunnable);
			activity.handler.postDelayed(activity.launchRunnable, waitTime);
			activity.launchScheduled = true;
		}
	}

	private Runnable launchRunnable = new Runnable() {
        @Override
		public void run() {
			// Reached after onStop or onDestroy; the dashboard starts without the AdManager step,
			// and nothing is finished.
			if (instance == null) {
				try {
					// splash is no longer shown, so open the dashboard directly
					Intent dashboard = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + launchActivityName));
					dashboard.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(dashboard);
				} catch (Exception e) {
				}
				return;
			}

			// splash still active: clear the instance and let AdManager run before opening the dashboard
			instance = null;

			AdManager.onSplashComplete(SplashScreenActivity.this, new Runnable() {
				@Override
				public void run() {
					try {
						// The class is resolved by name from the package; a failure is swallowed,
						// and finish is still posted.
						Intent dashboard = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + launchActivityName));
						dashboard.addCategory(Intent.CATEGORY_LAUNCHER);

						startActivity(dashboard);
					} catch (Exception e) {
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		handler = new Handler();

		AdManager.onActivityCreated(this);

		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		final ImageView imageView = findViewById(R.id.splash_view);
		final ImageView iconView = findViewById(R.id.splash_icon_holder);
		try {
			imageView.setImageBitmap(BitmapFactory.decodeStream(getAssets().open(splashImageName)));
			iconView.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
		} catch (Exception e) {
		}

		final ProgressBar loadingView = findViewById(R.id.splash_loading_circle);
		// Posted so it runs after layout, when the view size and image matrix used by
		// getImageLayout are available.
		loadingView.post(new Runnable() {
			@Override
			public void run() {
				loadingView.getIndeterminateDrawable().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);
				Object[] imageLayout = getImageLayout(imageView);
				float scaleX = (Float) imageLayout[6];
				float scaleY = (Float) imageLayout[7];
				// Horizontal placement uses containerWidth for both the spinner and the icon.
				// Vertical placement uses maxHeight for the spinner and containerHeight for the
				// icon, each scaled and clamped to the view size.
				int offsetX = clampScaledOffset(scaleX, containerWidth, (Integer) imageLayout[0], (Integer) imageLayout[8]);
				int offsetY = clampScaledOffset(scaleY, maxHeight, (Integer) imageLayout[1], (Integer) imageLayout[9]);
				// The spinner and the icon are both sized from the horizontal scale, so 0.5 turns
				// 280 into 140 px.
				int loadingSize = Math.round((Float) imageLayout[6] * SplashScreenActivity.this.loadingSize);
				loadingView.setX(offsetX);
				loadingView.setY(offsetY);
				ViewGroup.LayoutParams params = loadingView.getLayoutParams();
				params.height = loadingSize;
				params.width = loadingSize;
				loadingView.setLayoutParams(params);

				int iconSize = Math.round((Float) imageLayout[6] * SplashScreenActivity.this.iconSize);
				params = iconView.getLayoutParams();
				params.width = iconSize;
				params.height = iconSize;
				iconView.setLayoutParams(params);

				float scale = (Float) imageLayout[6];
				iconView.setX(clampScaledOffset(scale, containerWidth, (Integer) imageLayout[0], (Integer) imageLayout[8]));
				iconView.setY(clampScaledOffset((Float) imageLayout[7], containerHeight, (Integer) imageLayout[1], (Integer) imageLayout[9]));

			}
		});

		startTime = System.currentTimeMillis();
		// Skips the default launch if scheduleLaunch already set one up for this activity.
		if (!launchScheduled) {
			launchScheduled = true;
			handler.postDelayed(launchRunnable, randomDelay(minDelay, maxDelay));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		AdManager.onActivityDestroyed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdManager.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		instance = null;

		// Leaving the splash drops the immersive and hide flags but keeps the layout flags.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
}
