/*
 * Lays out children in three horizontal bands: a top band, a bottom band and a center band filling
 * the space between them. onMeasure measures every child that isn't GONE, keeps the tallest top
 * and bottom child heights (margins included) in topHeight and bottomHeight, and sums the three
 * bands into the wanted height. onLayout reads those two fields to find the center band, so it
 * relies on a measure pass having run first. Each child's slot spans the full inner width minus
 * its margins, and its gravity places the measured size inside that slot.
 */
package com.fenredor.androidlib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class BorderLayout extends ViewGroup {
	/**
	 * Tallest top-position child's measured height plus vertical margins, written by onMeasure and
	 * read by onLayout to find where the center band starts.
	 */
	private int topHeight;
	/**
	 * Same as topHeight for bottom-position children; onLayout subtracts it from the inner bottom
	 * to end the center band.
	 */
	private int bottomHeight;
	/**
	 * Reused for every child in onLayout so layout allocates nothing: childRect is the slot and
	 * outRect receives the box Gravity.apply places in it.
	 */
	private final Rect childRect = new Rect();
	private final Rect outRect = new Rect();;

	public BorderLayout(final Context context) {
		super(context);
	}

	public BorderLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BorderLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Children added without params fill the parent both ways and take the field defaults: center
	 * position and horizontal centering.
	 */
	protected BorderLayoutParams createDefaultLayoutParams() {
		return new BorderLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public BorderLayoutParams createLayoutParams(final AttributeSet attrs) {
		return new BorderLayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(final LayoutParams p) {
		return p instanceof BorderLayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(final LayoutParams p) {
		// Position and gravity start from their defaults here, because the source params carry
		// neither.
		return new BorderLayoutParams(p);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// The l, t, r, b bounds are in the parent's coordinates, so the code subtracts them to get
		// local ones where 0 is this view's own edge.
		final int count = getChildCount();

		final int parentTop = getPaddingTop();
		// For example, t 100, b 500 and bottom padding 10 give an inner bottom of 390.
		final int parentBottom = b - t - getPaddingBottom();

		// With top padding 0 and topHeight 40, and with parentBottom 390 and bottomHeight 50, the
		// center band runs from 40 to 340.
		final int middleTop = parentTop + topHeight;
		final int middleBottom = parentBottom - bottomHeight;

		final int parentLeft = getPaddingLeft();
		final int parentRight = r - l - getPaddingRight();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final BorderLayoutParams lp = (BorderLayoutParams) child.getLayoutParams();

				final int width = child.getMeasuredWidth();
				final int height = child.getMeasuredHeight();

				if (lp.position == BorderLayoutParams.POSITION_TOP) {
					childRect.top = parentTop + lp.topMargin;
					// Top and bottom slots are the child's measured height inside its margins.
					// For example, with top 0, height 30 and margin 5, the bottom is 35.
					childRect.bottom = childRect.top + height;
				} else if (lp.position == BorderLayoutParams.POSITION_BOTTOM) {
					// Bottom children hang from the inner bottom edge and extend upward by their
					// measured height.
					childRect.bottom = parentBottom - lp.bottomMargin;
					childRect.top = childRect.bottom - height;
				} else {
					// Center children get the whole middle band minus their margins; gravity then
					// positions the measured size within it.
					childRect.top = middleTop + lp.topMargin;
					childRect.bottom = middleBottom - lp.bottomMargin;
				}

				childRect.left = parentLeft + lp.leftMargin;
				childRect.right = parentRight - lp.rightMargin;

				// With no vertical gravity bits, as in the default, Gravity.apply puts the box at
				// the top of the slot.
				Gravity.apply(lp.gravity, width, height, childRect, outRect);
				child.layout(outRect.left, outRect.top, outRect.right, outRect.bottom);
			}
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int count = getChildCount();
		// The band fields persist between passes, so they are reset before taking new maxima.
		topHeight = 0;
		bottomHeight = 0;
		int centerHeight = 0;
		int maxWidth = 0;
		View centerChild = null;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {

				// Each child is first measured against the full spec with nothing marked as used,
				// so the bands do not yet constrain each other.
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

				final BorderLayoutParams lp = (BorderLayoutParams) child.getLayoutParams();

				// Only the tallest child per position counts, because onLayout stacks every top
				// child at the same top edge and every bottom child at the same bottom edge.
				if (lp.position == BorderLayoutParams.POSITION_TOP)
					topHeight = Math.max(topHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
				else if (lp.position == BorderLayoutParams.POSITION_BOTTOM)
					bottomHeight = Math.max(bottomHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
				else {
					centerHeight = Math.max(centerHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
					// The last visible center child is the one re-measured below if space runs
					// short.
					centerChild = child;
				}
				maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
			}
		}
		// For example, top 40, center 300 and bottom 50 want 390.
		final int totalHeight = topHeight + centerHeight + bottomHeight;
		final int measuredWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
		final int measuredHeight = Math.max(totalHeight, getSuggestedMinimumHeight());
		// resolveSize uses an EXACTLY size as given and caps the wanted size at an AT_MOST limit.
		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
				resolveSize(measuredHeight, heightMeasureSpec));

		// If the content got squeezed, re-measure the center child into the space left between top and bottom.
		int actualHeight = getMeasuredHeight();
		// For example, an AT_MOST limit of 300 against a wanted 390 squeezes; passing 90 as height
		// used leaves the center child at most 300 minus padding, margins and 90.
		if (centerChild != null && actualHeight < measuredHeight) {
			measureChildWithMargins(centerChild, widthMeasureSpec, 0, heightMeasureSpec, topHeight + bottomHeight);
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		// This layout does not scroll, so children show their pressed state at once instead of
		// after the tap delay.
		return false;
	}

	/**
	 * Margins plus the band a child belongs to and its gravity inside the slot.
	 */
	public static class BorderLayoutParams extends MarginLayoutParams {

		public static int POSITION_CENTER = 0;
		public static int POSITION_TOP = 1;
		public static int POSITION_BOTTOM = 2;

		public int gravity = Gravity.CENTER_HORIZONTAL;
		public int position = POSITION_CENTER;

		public BorderLayoutParams(final int width, final int height) {
			super(width, height);
		}

		public BorderLayoutParams(final Context context, final AttributeSet attrs) {
			super(context, attrs);

			// Attributes absent from XML leave the field defaults in place, and recycle returns
			// the TypedArray for reuse.
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomLayoutLP);

			gravity = a.getInt(R.styleable.CustomLayoutLP_android_layout_gravity, gravity);
			position = a.getInt(R.styleable.CustomLayoutLP_layout_position, position);

			a.recycle();
		}

		public BorderLayoutParams(final LayoutParams p) {
			super(p);
		}

	}
}
