/*
 * Measures an image view so that its size follows the drawable's intrinsic proportions, optionally
 * capped by a chosen ancestor's size scaled by configured ratios. The constructor reads the flags,
 * the ancestor id and the ratios once from XML attributes. onMeasure subtracts padding, applies
 * the ancestor cap, then rewrites one or both measure specs as EXACTLY before handing them to
 * ImageView's own measuring.
 */
package com.music.BPraakSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    /**
     * When both flags are set the drawable is scaled to fit both dimensions; when neither is set,
     * measuring is left to ImageView unchanged.
     */
    private final boolean adjustWidth;
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as caps; with both at the default 1.0 the
     * ancestor search is skipped even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a flag set: 1 adjusts the height, 2 adjusts the width
        adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // parentId is the ancestor id; when it is unset, no ancestor cap is applied.
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // All attributes are read before recycling, so the fields stay fixed for the view's
        // lifetime.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is taken whatever the spec mode is; subtracting padding can make it
        // negative when padding exceeds the offered space.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        int takenWidth = getPaddingLeft() + getPaddingRight();
        int takenHeight = getPaddingTop() + getPaddingBottom();
        availableWidth -= takenWidth;
        availableHeight -= takenHeight;

        double constrainedWidth = availableWidth;
        double constrainedHeight = availableHeight;
        double widthScale = 0.0;
        if (parentId != View.NO_ID
                && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent constrainingView = getParent();
            // Walks up until an ancestor id matches; if none matches, the loop ends at the first
            // parent that is not a View (the window's root, or null) and nothing is capped.
            while (constrainingView instanceof View) {
                if (((View) constrainingView).getId() != parentId) {
                    constrainingView = constrainingView.getParent();
                } else {
                    ViewGroup.LayoutParams constrainingLayoutParams = ((View) constrainingView)
                            .getLayoutParams();
                    if (constrainingLayoutParams != null) {
                        // A fixed layout size wins over the measured one; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the last measured size.
                        // Example: measured width 400, widthRatio 0.5 and 20 px of horizontal
                        // padding give a cap of 400*0.5-20 = 180, so an offered 300 becomes 180.
                        double parentWidth = (constrainingLayoutParams.width > 0) ? constrainingLayoutParams.width
                                : ((View) constrainingView).getMeasuredWidth();
                        parentWidth *= widthRatio;
                        parentWidth -= takenWidth;
                        double parentHeight = (constrainingLayoutParams.height > 0) ? constrainingLayoutParams.height
                                : ((View) constrainingView).getMeasuredHeight();
                        parentHeight *= heightRatio;
                        parentHeight -= takenHeight;
                        // A cap of zero or less, as with an ancestor not measured yet, is ignored
                        // rather than shrinking the view to nothing.
                        if (parentWidth > 0.0 && constrainedWidth > parentWidth) {
                            constrainedWidth = parentWidth;
                        }
                        if (parentHeight > 0.0
                                && constrainedHeight > parentHeight) {
                            constrainedHeight = parentHeight;
                        }
                    }
                    // Stops at the first matching ancestor, so a nearer view with the same id
                    // hides any farther one.
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Math.abs keeps the scales non-negative when padding pushed the constrained size
            // below zero or the drawable reports -1 for no intrinsic size.
            widthScale = Math.abs(constrainedWidth
                    / d.getIntrinsicWidth());
            double heightScale = Math.abs(constrainedHeight
                    / d.getIntrinsicHeight());
            if (adjustHeight && !adjustWidth) {
                if (d.getIntrinsicWidth() > 0) {
                    // Example: a 300 px content width and a 200x100 drawable give 300*100/200+0.5
                    // = 150.5, which the int cast truncates to 150; the added 0.5 turns truncation
                    // into rounding. Padding is added back before the spec is built.
                    constrainedHeight = ((constrainedWidth
                            * d.getIntrinsicHeight())
                            / d.getIntrinsicWidth() + 0.5);
                    // the width spec stays the same
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) constrainedHeight + takenHeight, MeasureSpec.EXACTLY);
                } else {
                    // NOP if drawable does not specify intrinsic width
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (!adjustHeight && adjustWidth) {
                if (d.getIntrinsicHeight() > 0) {
                    // Mirror of the height case: a content height of 150 and a 200x100 drawable
                    // give 150*200/100+0.5 = 300.5, so the width spec becomes 300 plus horizontal
                    // padding.
                    constrainedWidth = ((constrainedHeight
                            * d.getIntrinsicWidth())
                            / d.getIntrinsicHeight() + 0.5);
                    // the height spec stays the same
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) constrainedWidth + takenWidth, MeasureSpec.EXACTLY);
                } else {
                    // NOP if drawable does not specify intrinsic height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (adjustHeight && adjustWidth) {
                if (d.getIntrinsicHeight() > 0 && d.getIntrinsicWidth() > 0) {
                    // The smaller scale makes the drawable fit inside both limits. Example:
                    // 300x300 available and a 200x100 drawable give scales 1.5 and 3.0; using 1.5
                    // yields 300.5 and 150.5, cast to 300 by 150.
                    heightScale = Math.min(widthScale, heightScale);
                    constrainedWidth = (d.getIntrinsicWidth() * heightScale + 0.5);
                    constrainedHeight = (d.getIntrinsicHeight() * heightScale + 0.5);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) constrainedWidth + takenWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) constrainedHeight + takenHeight, MeasureSpec.EXACTLY);
                } else {
                    // NOP if drawable does not specify intrinsic width and
                    // height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
