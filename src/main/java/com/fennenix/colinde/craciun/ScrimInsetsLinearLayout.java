/*
 * LinearLayout that paints a drawable across the edge strips covered by system window insets,
 * reading the same styleable attributes as the frame layout variant. Drawing stays off until
 * fitSystemWindows delivers insets; after that, draw lays the scrim over the children along all
 * four edges.
 */
package com.fennenix.colinde.craciun;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Comes from attribute index 0; while it is null no scrim is painted.
	 */
	private Drawable scrimDrawable;
	/**
	 * Stays null until fitSystemWindows runs, so draw skips the scrim.
	 */
	private Rect insets;
	/**
	 * A single Rect is reused for each strip, so drawing allocates nothing.
	 */
	private Rect drawBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defstyle) {
		super(context, attrs, defstyle);
		this.init(context, attrs, defstyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray lTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (lTypedArray == null) {
			return;
		}
		this.scrimDrawable = lTypedArray.getDrawable(0);
		lTypedArray.recycle();
		// Self-drawing is off until insets are known.
		this.setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The scrim goes on after the children so it covers them.
		super.draw(canvas);
		final int lWidth = this.getWidth();
		final int lHeight = this.getHeight();
		if (this.insets != null && this.scrimDrawable != null) {
			int lSaveCount = canvas.save();
			// Cancels out scrolling, so the strips track the view's edges rather than its content.
			canvas.translate(this.getScrollX(), this.getScrollY());
			// Full-width top and bottom strips, then left and right strips limited to the span
			// between them, so corners are covered exactly once. A 720 x 1280 view with top 50 and
			// bottom 96 gets top 0–50, bottom 1184–1280, and sides 50–1184.
			this.drawBounds.set(0, 0, lWidth, this.insets.top);
			this.scrimDrawable.setBounds(this.drawBounds);
			this.scrimDrawable.draw(canvas);
			this.drawBounds.set(0, lHeight - this.insets.bottom, lWidth, lHeight);
			this.scrimDrawable.setBounds(this.drawBounds);
			this.scrimDrawable.draw(canvas);
			this.drawBounds.set(0, this.insets.top, this.insets.left, lHeight - this.insets.bottom);
			this.scrimDrawable.setBounds(this.drawBounds);
			this.scrimDrawable.draw(canvas);
			this.drawBounds.set(lWidth - this.insets.right, this.insets.top, lWidth, lHeight - this.insets.bottom);
			this.scrimDrawable.setBounds(this.drawBounds);
			this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(lSaveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the caller's Rect do not affect it. Returning true without
		// calling super leaves padding untouched and marks the insets as consumed.
		this.insets = new Rect(insets);
		this.setWillNotDraw(this.scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.scrimDrawable != null) {
			// While attached, the drawable can invalidate this view; detaching clears the callback
			// so the drawable drops its reference.
			this.scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.scrimDrawable != null) {
			this.scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {
		
	}
	
}
