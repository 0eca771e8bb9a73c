/*
 * A LinearLayout that reads an animation duration from its XML attributes (300 ms when absent) and
 * loads a fade animation at construction. Its listener sets the panel to GONE when an animation
 * ends. A nested SavedState carries the panel's visibility as an int through a Parcel.
 */
package com.selnoren.app97;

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

	private int duration = 300;
	private boolean hidden = false;

	private Animation fadeAnimation = null;

	/**
	 * The panel is hidden only at the end of the animation, so every frame is drawn first; GONE
	 * also gives up the panel's layout space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		// 300 ms is used when the duration is not set.
		duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);

		// The TypedArray is recycled once the duration has been copied out of it.
		attributes.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {

		int visibility;

		/**
		 * Fields are read in the order writeToParcel writes them: the parent state first, then
		 * visibility.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.visibility = in.readInt();
		}

		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(this.visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
