/*
 * Builds three custom views through their (Context, AttributeSet) constructors with Robolectric
 * attribute sets and checks what each attribute does: a tint that follows the enabled state, a
 * measured size capped by an ancestor's share, and a panel that hides when its hide animation
 * ends. Each test is independent and uses the Robolectric application as context.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three views built as LayoutInflater builds them: their (Context, AttributeSet) constructor with layout attributes. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tintableImageViewTintsByState() {
        // The tint attribute points at a framework color state list, so the filter depends on the
        // view's drawable state rather than on one fixed color.
        TintableImageView view = new TintableImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_light").build());
        ColorStateList list = app.getColorStateList(android.R.color.primary_text_light);
        // The enabled color is looked up with state_enabled and the disabled one with no state at
        // all; assertNotEquals keeps the test from passing when both states give the same color.
        int enabled = list.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        int disabled = list.getColorForState(new int[0], 0);
        assertNotEquals(enabled, disabled);
        // A freshly built view is enabled, so its filter starts with the enabled color in SRC_IN
        // mode; the comparison relies on PorterDuffColorFilter equality by color and mode.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling changes the drawable state, and the view has to rebuild its filter in response
        // for the next assertion to hold.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewFitsDrawableInAncestorShare() {
        // The flags are combined with "|", and the ratios are shares of the ancestor found by the
        // id given in ratioParent.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "matchWidth|matchHeight")
                .addAttribute(R.attr.heightRatio, "0.25")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.75").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(app);
        // The parent carries the id named by ratioParent and 400x400 layout params, so the share
        // is 400 × 0.75 = 300 wide and 400 × 0.25 = 100 high.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);
        // box 1000x1000 capped to 300x100 by the ancestor's share; the 2:1 drawable fits as 200x100
        int exactly = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        // Fitting the 200x100 drawable into 300x100 while keeping 2:1 is limited by the height of
        // 100, which gives a width of 200.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        // The test never runs the 500 ms animation; it calls the hide listener directly with a
        // null animation, so onAnimationEnd must not use its argument.
        SlidingPanel panel = new SlidingPanel(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
