/*
 * An ImageView that reads android:tint from XML through AppCompat's TintTypedArray and applies it
 * as an SRC_IN colour filter, choosing the colour for the current drawable state.
 * drawableStateChanged applies it again for stateful colour lists, and the static setTint replaces
 * both the image and the tint at runtime.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * No attributes are read here, so a view built in code stays untinted until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private ColorStateList tintList;
    /**
     * This initializer runs after the super constructor returns and before readAttributes, so the
     * mode is already set when the XML tint is applied.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void readAttributes(Context context
            , AttributeSet attr, int defStyle)
    {
        if (context != null) {
            try {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attr, R.styleable.TintableImageView, defStyle, 0);
                int imageResId = a.getResourceId(R.styleable.TintableImageView_android_tint, 0);

                // A resource id is loaded through AppCompatResources. Otherwise the tint is read as an
                // inline color or color list.
                if (imageResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, imageResId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_android_tint);
                }

                // Recycled before applying, since applyTint needs only the resolved tintList.
                a.recycle();
                applyTint();

            } catch (Resources.NotFoundException e) {
                // missing tint resource: leave the image untinted
            }
        }
    }

    private void applyTint()
    {
        if (tintList != null) {
            // A state with no matching colour falls back to 0.
            this.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
        }
    }
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Non-stateful lists keep the colour chosen when the tint was set.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public static void setTint(TintableImageView image, int drawableId, ColorStateList assignedTintList)
    {
        if (image == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        } else {

            // A drawableId of 0 clears the image. The tint mode is reset to SRC_IN and stored with
            // the list so later state changes reuse them, and a null list removes any colour
            // filter.
            if (drawableId != 0) {
                image.setImageResource(drawableId);
            } else {
                image.setImageDrawable(null);
            }

            PorterDuff.Mode assignedTintMode = PorterDuff.Mode.SRC_IN;
            image.tintList = assignedTintList;
            image.tintMode = assignedTintMode;
            if (assignedTintList != null) {
                image.setColorFilter(assignedTintList.getColorForState(image.getDrawableState(), 0), assignedTintMode);
                image.invalidate();
            } else {
                image.clearColorFilter();
            }

        }
    }
}
