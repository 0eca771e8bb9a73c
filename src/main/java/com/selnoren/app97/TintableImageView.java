/*
 * An ImageView that tints its drawable with a color filter, using SRC_IN blending and a
 * ColorStateList read from the tintColor attribute. The list is read at construction and applied
 * at once. Later drawable state changes apply the color for the new state again, but only when the
 * list is stateful.
 */
package com.selnoren.app97;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
		if (this.tintList != null) {
			// getColorForState returns 0, fully transparent, when no entry in the list matches the
			// current state.
			setColorFilter(
					this.tintList.getColorForState(getDrawableState(), 0),
					this.tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		// If the referenced color resource is not found, the exception is caught and the view is
		// built untinted.
		try {
			if (context != null) {
				TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(
						context, attrs, R.styleable.TintableImageView,
						defStyle, 0);
				int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tintColor, 0);

				// A color resource reference is resolved through AppCompatResources; an inline
				// color has resource id 0 and is read directly from the attribute array.
				if (resourceId != 0) {
					this.tintList = AppCompatResources.getColorStateList(
							context, resourceId);
				} else {
					this.tintList = attributes.getColorStateList(R.styleable.TintableImageView_tintColor);
				}
				attributes.recycle();

				applyTint();
			}
		} catch (Resources.NotFoundException e) {
		}

	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A stateless list gives the same color for every state, and that color was applied at
		// construction, so it is not applied again here.
		if (this.tintList != null && this.tintList.isStateful()) {
			applyTint();
		}
	}

}
