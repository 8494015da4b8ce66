/*
 * An ImageView that tints its drawable through a color filter. The tint comes from the tintColor
 * XML attribute or from the static setTint. The tint is a ColorStateList, and its color is picked
 * for the view's current drawable state and applied with SRC_IN. When the drawable state changes,
 * a stateful list is re-applied so the color follows states such as pressed.
 */
package com.fenvivo.kompilasilaguregeska;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	/**
	 * This constructor reads no attributes, so there is no tint until setTint is called.
	 */
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		loadTintAttributes(context, attributeSet, 0);
	}

	public TintableImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);

		loadTintAttributes(context, attributeSet, defStyle);
	}

	private void applyTint() {
		if (tintList != null)
			setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
	}

	private void loadTintAttributes(Context context, AttributeSet attributeSet, int defStyle) {
		try {
			if (context != null) {
				TintTypedArray tintAttributes = TintTypedArray.obtainStyledAttributes(context, attributeSet,
						R.styleable.TintableImageView, defStyle, 0);

				// A color resource id is resolved through AppCompatResources first so
				// theme-dependent color state lists work. Otherwise an inline color is read, which
				// gives null when the attribute is absent, leaving the view untinted.
				int tintResId = tintAttributes.getResourceId(R.styleable.TintableImageView_tintColor, 0);
				if (tintResId != 0)
					tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
				else
					tintList = tintAttributes.getColorStateList(R.styleable.TintableImageView_tintColor);

				tintAttributes.recycle();

				applyTint();
			}
		} catch (Resources.NotFoundException e) {
			// failed to load tint, ignore
		}
	}

	/**
	 * Replaces both the image and the tint. A null view throws, an imageResId of 0 clears the
	 * image, and a null tint removes the color filter.
	 */
	public static void setTint(TintableImageView tIV, int imageResId, ColorStateList newTint) {
		if (tIV == null)
			throw new IllegalArgumentException("target tintableImageView is null");

		// 0 removes the drawable.
		if (imageResId != 0)
			tIV.setImageResource(imageResId);
		else
			tIV.setImageDrawable(null);

		PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
		tIV.tintList = newTint;
		tIV.tintMode = tintMode;
		if (newTint != null) {
			tIV.setColorFilter(newTint.getColorForState(tIV.getDrawableState(), 0), tintMode);
			tIV.invalidate();
		} else {
			tIV.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A non-stateful list gives the same color in every state, so only stateful lists need
		// re-applying.
		if (tintList != null && tintList.isStateful())
			applyTint();
	}

	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha and replaces its colors with the tint color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
}
