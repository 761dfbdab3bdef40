/*
 * Theme lookup helpers: they resolve an attribute to a resource id or a colour, and derive text
 * and inactive colours from a packed int.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme, for the playlist screens' controls. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at, 0 if it is unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs false, a reference attribute keeps its resource id in data; colours and
		// other inline values give 0.
		if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
			return 0;
		}
		return value.data;
	}

	/** The colour an attribute of the context's theme holds, 0 if it is unset. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		int color = values.getColor(0, 0);
		// The TypedArray must be recycled after use, so the colour is read into a local first.
		values.recycle();
		return color;
	}

	/** A theme style (such as the toolbar's) as one int: the colour its text is drawn in. */
	public static int getThemeStyle(Context context, int themeRes) {
		return getAttrColor(new ContextThemeWrapper(context, themeRes), android.R.attr.textColorPrimary);
	}

	/** The style's text colour, opaque. */
	public static int getTextColor(int themeStyle) {
		// Forces full alpha: 0x00336699 becomes 0xff336699.
		return themeStyle | 0xff000000;
	}

	/** Halfway between the style's text colour and the active colour, at half opacity: inactive. */
	public static int blendColor(int themeStyle, int activeColor) {
		// Channels are averaged with integer division, so white and black give 0x807f7f7f; the
		// alphas of both inputs are ignored.
		return Color.argb(0x80, (Color.red(themeStyle) + Color.red(activeColor)) / 2,
				(Color.green(themeStyle) + Color.green(activeColor)) / 2,
				(Color.blue(themeStyle) + Color.blue(activeColor)) / 2);
	}
}
