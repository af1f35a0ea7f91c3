package com.fenredor.ktimer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenredor.base.TypefaceCache;
import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.BitmapLoader;
import com.fenredor.ktimer.EventBus;
import com.fenredor.ktimer.TimerController;
import com.fenredor.ktimer.TimerDial;
import com.fenredor.ktimer.res.StyleableRes;

/**
 * Selects timer span
 */
public final class VwSpanSelector extends View implements EventBus.TimerEventListener {

	/**
	 * Only these two events are routed to onEvent; any other case added to its switch also needs
	 * its event listed here to be delivered.
	 */
	private static final EventBus.TimerEvent[] observedStates = new EventBus.TimerEvent[] {
			EventBus.TimerEvent.STATE_RUNS, EventBus.TimerEvent.STATE_THEMING
	};

	private TimerDial[] spanLabels;

	float[] spanCenters;	// major-coordinates of span labels/positions
	private int spanCount;
	private int currentSpan;
	private boolean interactive;

	private float innerRadius;
	private float crossAxisCenter;
	private float outerRadius;
	private float labelOffset;
	private float labelTextSize;
	private float cornerRadius;
	private float outerStroke;
	private float innerStroke;

	private Paint trackPaint;
	private Paint labelPaint;
	private Paint thumbPaint;

	private TimerHost spanModel;
	private AppSettings timerState;
	private EventBus stateRegistry;
	private boolean bound;
	private ThemePalette spanTheme;
	private Bitmap iconBitmap;

	/**
	 * Set by computeLayout; while false, onDraw draws nothing and onTouchEvent ignores touches.
	 */
	private boolean hasRoom;			// true if there is enough space to draw the element (min. 12 x 9)
	private boolean isLandscape;	// true if span-element is on horizontal track (* landscape design)
	private boolean showLabels;		// this binding configures if span labels are drawn

	private Path trackPath;
	private RectF thumbBounds;

	private float unit; // dpi-dependent "dimension/length unit"
	/**
	 * Set on the first computeLayout call, so onDraw computes the layout itself if onSizeChanged
	 * never ran with a usable size.
	 */
	private boolean sizeCalculated; // layout setup done

	private final SpanComponentHolder componentHolder = new SpanComponentHolder();

	/**
	 * class of the mutable palette component for the span element.
	 * listens for theme changes.
	 */
	private class SpanComponentHolder extends BaseDrawer {
		/**
		 * Starts at -1 so the first theme detach always stores the palette and repaints.
		 */
		int lastStateId = -1;
		@Override
		void detach(BaseMetrics themeSettings) {
			super.detach(themeSettings);

			// The palette is only replaced and the view redrawn when the first value of the theme
			// settings differs from the last seen one; an unchanged value skips the repaint.
			int newComponentState = themeSettings.getFirst();
			if (newComponentState != lastStateId) {

				spanTheme = (ThemePalette)themeSettings;
				lastStateId = newComponentState;

				invalidate();
			}
		}
	}

	public VwSpanSelector (Context context) {
		super(context);

		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		hasRoom = false;
		isLandscape = true;
		showLabels = true;
		// All three constructors use the same defaults before initAttributes, which reads the
		// styled attributes over them.
		currentSpan = 1;
		trackPath = new Path();
		thumbBounds = new RectF();
		interactive = false;
		unit = 1.0f;

		initAttributes(null, 0);
	}

	public VwSpanSelector (Context context, AttributeSet attrs) {
		super(context, attrs);

		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		hasRoom = false;
		isLandscape = true;
		showLabels = true;
		currentSpan = 1;
		trackPath = new Path();
		thumbBounds = new RectF();
		interactive = false;
		unit = 1.0f;

		initAttributes(attrs, 0);
	}

	public VwSpanSelector (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		hasRoom = false;
		isLandscape = true;
		showLabels = true;
		currentSpan = 1;
		trackPath = new Path();
		thumbBounds = new RectF();
		interactive = false;
		unit = 1.0f;

		initAttributes(attrs, defStyle);
	}

	/**
	 * computes the size and position of the contained graphical elements
	 * according to the views current size.
	 *
	 * called initially when the view is created, and after the size
	 * changes so the size-specific elements are correct when drawing.
	 *
	 * @param height the views current height
	 * @param width the views current width
	 */
	private void computeLayout (int width, int height) {

		// unpack the padding:

		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();
		int paddingLeft = getPaddingLeft();

		// determine the actual available size:

		width -= paddingLeft + paddingRight;
		height -= paddingTop + paddingBottom;
		sizeCalculated = true;

		// determine layout params (landscape/hasroom)

		isLandscape = (width > height);
		// The minimum size applies along the major axis: a landscape layout needs at least 12 x 9
		// px, a portrait one at least 9 x 12 px.
		hasRoom = (
				(isLandscape && width >= 12 && height >= 9) ||
				(!isLandscape && width >= 9 && height >= 12)
		);

		// compute the unit-length

		unit = isLandscape ? (float)width / 360.0f : (float)height / 360.0f;

		// don't attempt to draw if it is assumed to look ugly

		if (!hasRoom) {
			// The unit and orientation are already updated at this point, but the paths and
			// centers from the last fitting size stay as they were.
			return;
		}

		// compute the sizes of primitive elements as used later

		final float trackWidth = 4 * unit;
		final float trackCornerWidth = 13 * unit;
		final float thumbWidth = 12 * unit;
		outerRadius = 18 * unit;
		innerRadius = 11 * unit;
		outerStroke = 6 * unit;
		innerStroke = 10 * unit;

		// everything else from here is shape specific:

		if (isLandscape) {

			// landscape design:
			// compute the size and position of the labels

			labelTextSize = (float)height * 0.4f;
			labelPaint.setTextSize(labelTextSize);
			labelPaint.setTextAlign(Paint.Align.CENTER);

			// compute the position and size of the span-thumb

			float thumbHeight = (float)height * 0.5f / 0.95f;

			// place the element below the labels

			crossAxisCenter = paddingTop + (float)height * 0.7f / 0.95f;

			// compute the track-element path

			trackPath.reset();
			trackPath.moveTo(paddingLeft + trackWidth, crossAxisCenter - trackWidth);
			trackPath.lineTo(paddingLeft + width - trackCornerWidth, crossAxisCenter - trackCornerWidth);
			trackPath.arcTo(
					new RectF(
							paddingLeft + width - trackCornerWidth * 2, crossAxisCenter - trackCornerWidth,
							paddingLeft + width, crossAxisCenter + trackCornerWidth
					), -90, 180);
			trackPath.lineTo(paddingLeft + trackWidth, crossAxisCenter + trackWidth);
			trackPath.arcTo(
					new RectF(
							paddingLeft, crossAxisCenter - trackWidth,
							paddingLeft + trackWidth * 2, crossAxisCenter + trackWidth
					), 90, 180);
			trackPath.close();

			// compute the span element centers (whole-pixel slot size)

			float slotSize = width / spanCount;
			// Dividing by spanCount assumes TimerDial.count() is above zero; with zero spans the
			// integer division throws.
			for (int cSpan = spanCount - 1; cSpan >= 0; cSpan--)
				spanCenters[cSpan] = paddingLeft + (slotSize / 2.0f) + (cSpan * slotSize);

			// compute the span-thumb covered bounds

			thumbBounds.set(
					-thumbWidth / 2,
					crossAxisCenter - thumbHeight / 2,
					thumbWidth / 2,
					crossAxisCenter + thumbHeight / 2
			);
			cornerRadius = thumbWidth / 2;
			labelOffset = paddingTop;

		} else {

			// determine how much of the element is cut off:

			float labelRatio = showLabels ? 0.35f + 0.55f : 0.35f;

			// compute the size and position of the labels

			if (showLabels) {
				// With labels, labelRatio is 0.9, so the text size works out to about 0.285 of the
				// width.
				labelTextSize = (float)width * (0.5f / labelRatio) * 0.513f;
				labelOffset = paddingLeft + (0.4f / labelRatio) * (float)width;

				// select the text paint to use

				labelPaint.setTextSize(labelTextSize);
				labelPaint.setTextAlign(Paint.Align.LEFT);
			}

			// compute the position and size of the span-thumb

			float thumbHeight = ((float)width * 0.35f / labelRatio) - thumbWidth;

			// place the element to the cut of size
			// compute the offset transform of the track element

			crossAxisCenter = paddingLeft + (float)width * 0.35f / 2.0f / labelRatio;

			// compute the track-element path

			trackPath.reset();
			trackPath.moveTo(crossAxisCenter - trackCornerWidth, paddingTop + height - trackCornerWidth);
			trackPath.lineTo(crossAxisCenter - trackWidth, paddingTop + trackWidth);
			trackPath.arcTo(
					new RectF(
							crossAxisCenter - trackWidth, paddingTop,
							crossAxisCenter + trackWidth, paddingTop + trackWidth * 2
					), -180, 180);
			trackPath.lineTo(crossAxisCenter + trackCornerWidth, paddingTop + height - trackCornerWidth);
			trackPath.arcTo(
					new RectF(
							crossAxisCenter - trackCornerWidth, paddingTop + height - trackCornerWidth * 2,
							crossAxisCenter + trackCornerWidth, paddingTop + height
					), 0, 180);
			trackPath.close();

			// compute the span element centers (whole-pixel slot size)

			float slotSize = height / spanCount;
			for (int cSpan = spanCount - 1; cSpan >= 0; cSpan--)
				spanCenters[cSpan] = paddingTop + (slotSize / 2.0f) + (cSpan * slotSize);

			// compute the span-thumb covered bounds

			thumbBounds.set(
					crossAxisCenter - thumbHeight / 2,
					-thumbWidth / 2,
					crossAxisCenter + thumbHeight / 2,
					thumbWidth / 2
			);
			cornerRadius = thumbWidth / 2;
		}
	}

	private void initAttributes (AttributeSet attributeSet, int defStyle) {
		spanLabels = TimerDial.getAll(getContext());
		spanCount = TimerDial.count();
		// spanCenters has one entry per TimerDial, and computeLayout and onTouchEvent index it
		// from 0 to spanCount - 1.
		spanCenters = new float[spanCount];

		// read custom attributes

		if (attributeSet != null) {
			final TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, StyleableRes.VwSpanSelector);
			// Index 0 refers to the first entry of the StyleableRes.VwSpanSelector array.
			showLabels = attributes.getBoolean(0, showLabels);
			attributes.recycle();
		}

		trackPaint.setColor(0xd0000000);
		thumbPaint.setColor(0xd0303030);
		thumbPaint.setStyle(Paint.Style.STROKE);

		// setup the label typeface

		Typeface faceRegular = TypefaceCache.loadTypeface("Roboto-mini-Regular.ttf", getContext());
		labelPaint.setTypeface(faceRegular);
	}

	void selectSpan (int span, boolean fireEffect) {
		// check if the new span
		if (span == currentSpan) { return; }
		// Out-of-range spans are ignored silently and leave the current span as it is.
		if (span < 0 || span >= spanCount) { return; }

		// enable the new span and
		// schedule a repaint

		currentSpan = span;
		invalidate();

		// force some redrawing and sound effect

		if (fireEffect) {
			playSoundEffect(0);
		}
	}

	void setIcon (ArrayMap<String, BitmapLoader.CachedBitmap> cachedBitmaps) {

		// It is cleared first, so a null map or a map without the "b" entry removes any earlier
		// icon.
		this.iconBitmap = null;

		// unpack the cached bitmap and extract the bitmap

		if (cachedBitmaps != null) {
			BitmapLoader.CachedBitmap cachedBitmap = cachedBitmaps.get("b");
			if (cachedBitmap != null) {
				iconBitmap = cachedBitmap.getBitmap();
			}
		}

		// schedule a redraw

		invalidate();
	}

	@Override
	public void onEvent (EventBus.TimerEvent theEvent, Integer timerId, Object payload) {

		// catch some events to drive the span element.

		switch (theEvent) {

			// interactive only while the timer does not run

			case STATE_RUNS:
				// The payload of STATE_RUNS must be a Boolean that is true while the timer runs;
				// another type throws a ClassCastException during unboxing.
				interactive = !(boolean)payload;
				break;

			// update the components theme if the theme changes

			case STATE_THEMING:
				// timerState is set by bind; this event only comes in after bind has registered
				// the listener.
				componentHolder.detach(timerState.getThemeSettings());
				break;

		}
	}

	void bind (TimerHost timer, AppSettings timerState) {
		spanModel = timer;
		this.timerState = timerState;
		TimerController owner = spanModel.getController();

		// obtain the owners eventbus to maintain its timer states

		stateRegistry = owner.getEventBus();
		// Registered here and again on each onAttachedToWindow; these steps depend on bind running
		// before the view is attached or drawn.
		stateRegistry.addListeners(this, observedStates, spanModel.getTimerId());

		// synchronize some bindings

		interactive = !owner.getState(spanModel.getTimerId()).isRunning();
		// Fetches the theme at once so spanTheme is set before the first bound onDraw reads
		// patternColor.
		componentHolder.detach(timerState.getThemeSettings());

		// enable drawing etc. now

		bound = true;
		invalidate();
	}

	BaseDrawer getComponent() {
		return componentHolder;
	}

	int getSpan() {
		return currentSpan;
	}


	@Override
	protected void onAttachedToWindow() {
		// stateRegistry is null until bind, so attaching before bind registers nothing; bind
		// registers the listener itself.
		if (stateRegistry != null)
			stateRegistry.addListeners(this, observedStates, spanModel.getTimerId());
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (stateRegistry != null)
			stateRegistry.removeListeners(this, observedStates, spanModel.getTimerId());
		super.onDetachedFromWindow();
	}

	@Override
	@SuppressWarnings("SuspiciousNameCombination")
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);

		// draw nothing if there is not enough space, or the element is not bound

		if (!bound) return;

		// precompute the size of the view if it is not already set.

		if (!sizeCalculated) {
			computeLayout(getWidth(), getHeight());
		}

		// This check follows computeLayout because hasRoom only holds a value once the layout has
		// been computed.
		if (!hasRoom) { return; }

		// fill the background

		canvas.drawPath(trackPath, trackPaint);
		if (spanModel == null) { return; }

		if (isLandscape) {

			// horizontal modus.
			// first the labels, and finally, draw the span thumb as a circle

			for (int e = spanCount - 1; e >= 0 ; e--) {
				labelPaint.setColor(spanTheme.patternColor(e));

				canvas.save();
				canvas.translate(spanCenters[e], 0);

				canvas.drawText(spanLabels[e].label, 0, labelOffset - labelPaint.descent() + labelTextSize, labelPaint);
				// The slot marker uses labelPaint, so it takes the same theme color as the label
				// in that slot.
				canvas.drawRoundRect(thumbBounds, cornerRadius, cornerRadius, labelPaint);

				canvas.restore();
			}

			// The icon, when set, replaces the two-circle thumb and is centered on the current
			// span.
			if (iconBitmap != null) {
				canvas.drawBitmap(iconBitmap,
						spanCenters[currentSpan] - iconBitmap.getWidth() * 0.5f,
						crossAxisCenter - iconBitmap.getHeight() * 0.5f,
						null);

			} else {
				// draw the thumb

				thumbPaint.setColor(0xd0303030);
				// The dark wide ring is drawn first, then the white ring inside it on top.
				thumbPaint.setStrokeWidth(outerStroke);
				canvas.drawCircle(spanCenters[currentSpan], crossAxisCenter, outerRadius, thumbPaint);
				thumbPaint.setColor(0xFFFFFFFF);
				thumbPaint.setStrokeWidth(innerStroke);
				canvas.drawCircle(spanCenters[currentSpan], crossAxisCenter, innerRadius, thumbPaint);
			}

		} else {

			// vertical modus

			for (int e = spanCount - 1; e >= 0; e--) {
				labelPaint.setColor(spanTheme.patternColor(e));

				canvas.save();
				canvas.translate(0, spanCenters[e]);

				// draw the label if labels are shown

				if (showLabels) {
					canvas.drawText(spanLabels[e].label, labelOffset, labelTextSize / 2.0f - labelPaint.descent(), labelPaint);
				}

				// draw the rect of the label for the selection object (thumb)

				canvas.drawRoundRect(thumbBounds, cornerRadius, cornerRadius, labelPaint);
				canvas.restore();
			}

			if (iconBitmap != null) {
				// In portrait the major axis is y, so the cross-axis center is the x coordinate.
				canvas.drawBitmap(iconBitmap,
						crossAxisCenter - iconBitmap.getWidth() * 0.5f,
						spanCenters[currentSpan] - iconBitmap.getHeight() * 0.5f,
						null);

			} else {
				// draw the circle

				thumbPaint.setColor(0xd0303030);
				thumbPaint.setStrokeWidth(outerStroke);
				canvas.drawCircle(crossAxisCenter, spanCenters[currentSpan], outerRadius, thumbPaint);
				thumbPaint.setColor(0xFFFFFFFF);
				thumbPaint.setStrokeWidth(innerStroke);
				canvas.drawCircle(crossAxisCenter, spanCenters[currentSpan], innerRadius, thumbPaint);
			}
		}
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldWidth, int oldHeight) {

		// save cycles by only computing the layout if it might be
		// meaningful later

		if (w >= 2 && h >= 2) {
			computeLayout(w, h);
		}
	}

	@Override
	public boolean onTouchEvent (MotionEvent motionEvent) {

		// only process touches that make sense..

		if (!interactive || !hasRoom) return false;

		// select the span by shortest distance to the touchpoint projected
		// to the major-axis of the span-selector

		int dominantTouchSpan;

		if (isLandscape) {
			float eventCoord = motionEvent.getX();

			// use a linear scan algorithm to select the shortest
			// linear distance fast and without any memory pollution

			dominantTouchSpan = 0;
			float smallestDist = Math.abs(spanCenters[dominantTouchSpan] - eventCoord);
			for (int e = 1; e < spanCenters.length; e++) {
				float cDist = Math.abs(spanCenters[e] - eventCoord);
				if (cDist < smallestDist) {
					smallestDist = cDist;
					dominantTouchSpan = e;
				}
			}

		} else {
			float eventCoord = motionEvent.getY();

			// as above..

			dominantTouchSpan = 0;
			float smallestDist = Math.abs(spanCenters[dominantTouchSpan] - eventCoord);
			for (int e = 1; e < spanCenters.length; e++) {
				float cDist = Math.abs(spanCenters[e] - eventCoord);
				if (cDist < smallestDist) {
					smallestDist = cDist;
					dominantTouchSpan = e;
				}
			}
		}

		// select the new span but do not process further
		// selection actions if the selection might be subvalid.

		if (dominantTouchSpan == currentSpan) return true;
		if (dominantTouchSpan < 0 || dominantTouchSpan >= spanCount) return true;
		// The host model can refuse a span; such touches are consumed but do not change the
		// selection.
		if (spanModel == null || !spanModel.isSpanSelectable(dominantTouchSpan)) return true;

		// listeners shall be notified by the source, too, not only
		// by the external model telling the span has changed.

		selectSpan(dominantTouchSpan, true);
		spanModel.selectScale(dominantTouchSpan);
		return true;
	}

}
