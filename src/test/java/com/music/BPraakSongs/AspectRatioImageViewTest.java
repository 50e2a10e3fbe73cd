/*
 * Checks how AspectRatioImageView measures itself from its drawable's intrinsic size under the
 * adjust, parentId and widthRatio attributes. view builds the widget around a ShapeDrawable of a
 * given size, and measure passes an exact width with an at-most height, so that only the height is
 * free to follow the ratio. The cap test nests the view in two FrameLayouts and changes the outer
 * one's id and place to show when the cap applies.
 */
package com.music.BPraakSongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView view(AttributeSet attrs, int drawableWidth, int drawableHeight) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		return view;
	}
	
	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}
	
	@Test
	public void sizesToTheDrawableAspectRatio() {
		// The width is exactly 300 and the drawable is 400x300, so the height is adjusted to
		// 300*300/400 = 225, below the 1000 limit.
		AspectRatioImageView height = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build(), 400, 300);
		measure(height, 300, 1000);
		assertEquals(300, height.getMeasuredWidth());
		assertEquals(225, height.getMeasuredHeight());
		
		AspectRatioImageView width = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build(), 400, 300);
		// Here the height is exactly 300 and the width at most 1000, so the width becomes
		// 300*400/300 = 400.
		width.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(400, width.getMeasuredWidth());
		assertEquals(300, width.getMeasuredHeight());
		
		AspectRatioImageView both = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width").build(), 200, 100);
		// With padding of 10 on each side, the content width is 420-20 = 400, the content height
		// 400*100/200 = 200, and the measured height 200+20 = 220.
		both.setPadding(10, 10, 10, 10);
		measure(both, 420, 420);
		assertEquals(420, both.getMeasuredWidth());
		assertEquals(220, both.getMeasuredHeight());
	}
	
	@Test
	public void isCappedByItsNamedAncestor() {
		// widthRatio 0.5 of the ancestor with id artwork, which is 1000 wide, caps the width at
		// 500; the square drawable then gives a height of 500 too.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width")
				.addAttribute(R.attr.parentId, "@id/artwork").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = view(attrs, 100, 100);
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.artwork);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent, new FrameLayout.LayoutParams(1000, 1000));
		parent.addView(view);
		// The ancestor is never measured, so the 1000 that the cap uses can only come from these
		// layout params.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
		measure(view, 800, 800);
		assertEquals(500, view.getMeasuredWidth());
		assertEquals(500, view.getMeasuredHeight());
		
		// An ancestor of another id caps nothing.
		ancestor.setId(R.id.songs);
		measure(view, 800, 800);
		assertEquals(800, view.getMeasuredWidth());
		
		// Nor does the window's root above the last ancestor.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
		measure(view, 800, 800);
		assertEquals(800, view.getMeasuredWidth());
	}
}
