/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio. The constructor
 * reads styled attributes once into final fields. onMeasure can first cap the content area at a
 * fraction of a chosen ancestor's size. It then replaces one or both incoming measure specs with
 * EXACTLY specs derived from the drawable and lets ImageView finish measuring. Without a drawable,
 * without a match flag, or when the needed intrinsic size is not positive, the incoming specs pass
 * through unchanged.
 */
package com.selnoren.app97;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final double widthRatio;
	private final double heightRatio;
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioParentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMatch is a bit mask: bit 1 keeps the given width and derives the height, bit 2
		// keeps the height and derives the width, and 3 fits both inside the content area.
		int match = array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
		matchWidth = ((match & 1) == 1);
		matchHeight = ((match & 2) == 2);
		// -1 means no ancestor cap.
		ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		// Both ratios default to 1, and the ancestor cap runs only when at least one of them
		// differs from 1.
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);	
		array.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		double widthSize = MeasureSpec.getSize(widthMeasureSpec);
		double heightSize = MeasureSpec.getSize(heightMeasureSpec);   
		
		int padding_h = getPaddingLeft() + getPaddingRight();
		int padding_v = getPaddingTop() + getPaddingBottom();
		// Content area left for the drawable once padding is removed; every ratio calculation
		// below works on these values and adds the padding back into the final spec.
		double drawable_width = MeasureSpec.getSize(widthMeasureSpec) - padding_h;
		double drawable_height = MeasureSpec.getSize(heightMeasureSpec) - padding_v;
		
		// limit the available size to the given ratio of the size of the ancestor with ratioParentId
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up the parent chain and stops at the first view whose id equals ratioParentId.
			View v = (View)getParent();
			double w = -1, h = -1;
			while (v != null) {
				if (v.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout size is the ancestor's fixed size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so its last measured size is used instead.
						// Example: lp.width 400, widthRatio 0.5, padding_h 20 gives w = 180.
						w = (lp.width > 0) ? lp.width * widthRatio - padding_h : v.getMeasuredWidth() * widthRatio - padding_h;
						h = (lp.height > 0) ? lp.height * heightRatio - padding_v : v.getMeasuredHeight() * heightRatio - padding_v;
						// The cap only shrinks the content area, and a non-positive cap is
						// ignored.
						if (h > 0 && drawable_height > h) {
							drawable_height = h;
						}
						if (w > 0 && drawable_width > w) {
							drawable_width = w;
						}
					}
					break;
				}
				v = (View)v.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				double iw = drawable.getIntrinsicWidth();
				double ih = drawable.getIntrinsicHeight();
				
				if (iw > 0 && ih > 0) {
					// The smaller of the two scales makes the drawable fit both ways. Example: a
					// 300x300 content area and a 100x50 drawable give scales 3 and 6, so 3 is used
					// and the content becomes 300x150.
					double scale = Math.min(Math.abs(drawable_width / iw),
							                Math.abs(drawable_height / ih));
					
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					int right_width_specs = MeasureSpec.makeMeasureSpec((int)(iw * scale + 0.5) + padding_h, MeasureSpec.EXACTLY);
	            	int right_height_specs = MeasureSpec.makeMeasureSpec((int)(ih * scale + 0.5) + padding_v, MeasureSpec.EXACTLY);

					super.onMeasure(right_width_specs, right_height_specs);
				} else {
					// Drawables without an intrinsic size, such as a ColorDrawable (which reports
					// -1), fall back to normal measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double iw = drawable.getIntrinsicWidth();
				if (iw > 0) {
					double ih = drawable.getIntrinsicHeight();
					
					// The height follows the available width. Example: drawable_width 200 and a
					// 400x300 drawable give 150 plus vertical padding, while the width spec stays
					// as given.
					int right_height_specs = MeasureSpec.makeMeasureSpec((int)(drawable_width * ih / iw + 0.5) + padding_v, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, right_height_specs);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double ih = drawable.getIntrinsicHeight();
				if (ih > 0) {
					double iw = drawable.getIntrinsicWidth();
					
					// Mirrors the width-matching case: width = available height × iw / ih.
					int right_width_specs = MeasureSpec.makeMeasureSpec((int)(drawable_height * iw / ih + 0.5) + padding_h, MeasureSpec.EXACTLY);
					super.onMeasure(right_width_specs, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
            } else {
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	
}
