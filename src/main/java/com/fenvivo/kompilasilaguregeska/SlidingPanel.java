/*
 * A LinearLayout that reads its slideDuration attribute and loads a fade animation when inflated
 * from XML. It also carries a parcelable SavedState that holds a visibility value, and an
 * animation listener that hides the panel when an animation it is attached to ends.
 */
package com.fenvivo.kompilasilaguregeska;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Default duration, replaced in the constructor by the styleable value.
	 */
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attribs = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		// If the attribute is absent the value falls back to 300, the same as the field default.
		duration = attribs.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		// The TypedArray is recycled only after every attribute has been read from it.
		attribs.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {

		int visibility;

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		/**
		 * Fields are read in the order writeToParcel writes them: superclass state first, then the
		 * visibility int. Changing the order on only one side corrupts the restore.
		 */
		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel stops taking layout space once the fade
			// finishes.
			setVisibility(View.GONE);
		}
	};
}
