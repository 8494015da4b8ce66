/*
 * Robolectric tests for three custom views built from attribute sets: AspectRatioImageView's
 * measured size, TintableImageView's colour filter as its enabled state changes, and
 * SlidingPanel's duration and fade animation read through reflection. The measured() helpers give
 * an aspect view a 200×100 shape drawable and measure it with the given specs, so each expected
 * size follows from a 2:1 ratio.
 */
package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * mode is the aspectMode attribute value, "width" or "height" here.
	 */
	private AspectRatioImageView measured(String mode, int widthSpec, int heightSpec)
	{
		return measured(new AspectRatioImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build()), widthSpec, heightSpec);
	}

	private static AspectRatioImageView measured(AspectRatioImageView view, int widthSpec, int heightSpec)
	{
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		view.measure(widthSpec, heightSpec);
		return view;
	}

	@Test
	public void aspectRatioImageViewFollowsTheImageRatio()
	{
		// With the width fixed at 300, the height follows the ratio: 300 × 100 / 200 = 150.
		AspectRatioImageView byWidth = measured("width",
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(150, byWidth.getMeasuredHeight());

		// With the height fixed at 50, the width follows the ratio: 50 × 200 / 100 = 100.
		AspectRatioImageView byHeight = measured("height",
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals(100, byHeight.getMeasuredWidth());
		assertEquals(50, byHeight.getMeasuredHeight());

		//	In a window, a parent id that no ancestor has leaves the space as it is
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// parentId names a view that no ancestor in this activity has, so the 0.5 widthRatio has
		// no effect and the sizes match the plain case.
		AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "width").addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		activity.setContentView(unmatched);
		measured(unmatched, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, unmatched.getMeasuredWidth());
		assertEquals(150, unmatched.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsByDrawableState()
	{
		TintableImageView view = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "@android:color/primary_text_dark").build());
		view.setImageDrawable(new ColorDrawable(0xFF000000));
		// The expected colours come from the same colour state list the attribute names.
		ColorStateList tint = context.getResources().getColorStateList(android.R.color.primary_text_dark, null);

		view.setEnabled(true);
		// PorterDuffColorFilter equality compares colour and mode, so the view's filter must use
		// SRC_IN with the colour for its current drawable state.
		assertEquals(filter(tint.getColorForState(view.getDrawableState(), 0)), view.getColorFilter());
		view.setEnabled(false);
		int disabled = tint.getColorForState(view.getDrawableState(), 0);
		// Checks that disabling really changes the colour, so the next assertion can show the
		// filter followed the state.
		assertTrue(disabled != tint.getDefaultColor());
		assertEquals(filter(disabled), view.getColorFilter());
	}

	private static PorterDuffColorFilter filter(int color)
	{
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	@Test
	public void slidingPanelTakesItsDurationAndFade() throws Exception
	{
		SlidingPanel panel = new SlidingPanel(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "120").build());
		// The attribute string "120" ends up as the integer 120 in the private duration field.
		assertEquals(120, field(panel, "duration"));
		Animation fade = (Animation) field(panel, "fadeAnimation");
		assertTrue(fade instanceof AlphaAnimation);
	}

	private static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField searches only the runtime class itself, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
