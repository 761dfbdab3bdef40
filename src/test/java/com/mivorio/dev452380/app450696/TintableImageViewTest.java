/*
 * Checks that TintableImageView.setTint puts the given image in the view and tints it in SRC_IN
 * mode with the color the state list picks for the current state: blue by default, and red once
 * the view is pressed.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

	@Test
	public void setTintTintsTheImageItIsGivenAndFollowsItsState() {
		TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication());
		ColorStateList tint = new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { Color.RED, Color.BLUE });
		TintableImageView.setTint(view, R.mipmap.ic_launcher, tint);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getDrawable().getColorFilter());
		view.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getDrawable().getColorFilter());
	}
}
