/*
 * Sizes an ImageView so its drawable keeps its aspect ratio inside a box taken from the incoming
 * measure specs, and can shrink that box to a fraction of a chosen ancestor's size. The
 * constructor reads the adjust flags, the ancestor id and two ratios from XML attributes once.
 * onMeasure then caps the box against the ancestor, scales the drawable's intrinsic size into it,
 * and passes EXACTLY specs to ImageView.onMeasure. When there is no drawable, no usable intrinsic
 * size or no adjust flag, the original specs are passed through unchanged.
 */
package com.mivorio.dev455392.app968899;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean	adjustByWidth;
	private final boolean	adjustByHeight;
	private final int	parentViewId;
	private final double	widthRatio;
	private final double	heightRatio;
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: bit 1 adjusts by width and bit 2 by height, so a
		// value of 3 sets both flags and selects the fit-inside branch in onMeasure.
		adjustByWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustByHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 marks "no ancestor", and onMeasure then skips the cap entirely.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		// Both ratios default to 1.0; when both stay at 1 the ancestor lookup is skipped even if
		// parentViewId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycled only after every attribute has been read, since the TypedArray must not be used
		// afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) 
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width, height;
		
		final int horiz_padding = getPaddingLeft() + getPaddingRight();
		final int vert_padding = getPaddingTop() + getPaddingBottom();
		// The box starts as the spec sizes minus padding whatever the spec mode is, so an
		// UNSPECIFIED spec contributes whatever size it carries.
		double matchParentWidth = MeasureSpec.getSize(widthMeasureSpec) -  horiz_padding;
		double matchParentHeight = MeasureSpec.getSize(heightMeasureSpec) - vert_padding;
		
		
		// look up our 'match_parent' view and constrain the dimensions
		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			double capWidth, capHeight;
			ViewParent topParentView = getParent();
			View parentView = null;
			// Walks up the parent chain to the first ancestor with a matching id; the loop ends at
			// the first parent that is not a View, leaving parentView null and the box uncapped.
			while (topParentView instanceof View) {
				if (((View)topParentView).getId() == parentViewId) {
					parentView = (View)topParentView;
					break;
				}
				topParentView = topParentView.getParent();
			}
			if (parentView != null) {
				ViewGroup.LayoutParams lp = parentView.getLayoutParams();
				if (lp != null) {
					// is the fixed number of pixels specified?  or is it MATCH_PARENT, WRAP_CONTENT, etc?
					if (lp.width > 0)
						capWidth = lp.width;
					else
						capWidth = parentView.getMeasuredWidth();
					
					// A fixed layout width wins over the measured width, which is then scaled and
					// reduced by padding; for example an ancestor 400 px wide with widthRatio 0.5
					// and 20 px of padding gives a cap of 180.
					capWidth *= widthRatio;
					capWidth -= horiz_padding;
					
					if (lp.height > 0)
						capHeight = lp.height;
					else
						capHeight = parentView.getMeasuredHeight();
					
					capHeight *= heightRatio;
					capHeight -= vert_padding;
					
					// A cap only applies when positive and only ever shrinks the box, never
					// enlarges it.
					if (capWidth > 0)
						if (matchParentWidth > capWidth)
							matchParentWidth = capWidth;

					if (capHeight > 0)
						if (matchParentHeight > capHeight)
							matchParentHeight = capHeight;
				}
			}
		}

		
		
		Drawable d = getDrawable();
		if (d != null)
		{
			if (adjustByWidth && adjustByHeight) {
				// We want to show the image entirely within the matchParentWidth x matchParentHeight box,
				// but otherwise do a 'centerInside' scale
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report zero or a negative value, so both
				// must be positive before dividing.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double s1 = matchParentWidth / intrinsicWidth;
					double s2 = matchParentHeight / intrinsicHeight;
					// compute relative scale: now, how much about needs to change to make one of them correct
					s1 = Math.abs(s1);
					s2 = Math.abs(s2);
					// The smaller scale makes the image fit both sides; for a 300x200 box and a
					// 600x300 image, s1 is 0.5 and s2 is about 0.667, so s is 0.5 and the content
					// becomes 300x150.
					double s = Math.min(s1, s2);
									
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					width = (int) (s * intrinsicWidth + 0.5);
					height = (int) (s * intrinsicHeight + 0.5);
					
					// Padding is added back because measure spec sizes include padding, while the
					// computed size is content only.
					super.onMeasure (
						MeasureSpec.makeMeasureSpec(width + horiz_padding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height + vert_padding, MeasureSpec.EXACTLY)
					);
				}
				else
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustByWidth) {
				// normal ImageView measure method passes a width and assumes the height will be whatever
				// the aspect ratio of the image allows.  Since we know the width of the view we're in,
				// we can calculate the height.
				
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Height follows from the box width and the image ratio; for a 300 px box
					// width and a 600x300 image, height is 150 plus vertical padding, and the
					// width spec is left as it came.
					height = (int) (0.5 + matchParentWidth * d.getIntrinsicHeight() / intrinsicWidth) + vert_padding;
					super.onMeasure (widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);

			}
			else if (adjustByHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirrors the width case: width follows from the box height, and the height
					// spec is left untouched.
					width = (int) (0.5 + matchParentHeight * d.getIntrinsicWidth() / intrinsicHeight) + horiz_padding;
					super.onMeasure (MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
			else {
				super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
		}
		
		else
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
	}
}
