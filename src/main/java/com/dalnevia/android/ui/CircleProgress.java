/*
 * Draws a circular progress ring as two stroked arcs: a faint full circle behind a coloured arc
 * whose sweep stands for the progress. Start angle, maximum angle, maximum progress, stroke width,
 * colour and animation duration come from XML attributes. setProgress turns a progress value into
 * a sweep angle. It either assigns that angle at once and invalidates, or animates sweepAngle from
 * its current value with the single shared ValueAnimator, whose listener redraws on each frame.
 * startAngle and sweepAngle are package-visible, so another class in the package can drive them
 * directly.
 */
package com.dalnevia.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dalnevia.libfilemng.R;

public class CircleProgress extends View {

	private final Paint progressPaint;
	private final Paint backgroundPaint;
	/**
	 * Package-private so CircleSpinUpdateListener can write both angles each frame.
	 */
	float startAngle;
	float sweepAngle;
	public ValueAnimator animator;
	private int lineWidth;
	private int progress;
	private int maxProgress;
	private float maxAngle;

	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

	private final ValueAnimator.AnimatorUpdateListener updateListener =
			new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public final void onAnimationUpdate(final ValueAnimator animation) {

					sweepAngle = (float) animation.getAnimatedValue();
					postInvalidateOnAnimation();
				}
			};

	public CircleProgress(final Context context) {

		this(context, null);
	}

	public CircleProgress(final Context context, final AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public CircleProgress(final Context context, final AttributeSet attrs, final int defStyle) {

		super(context, attrs, defStyle);

		final TypedArray ta =
				context.obtainStyledAttributes(attrs, R.styleable.CircleProgress, 0, 0);
		// Angles are in degrees, and drawArc puts 0 at three o'clock, so the default -90 starts
		// the arc at the top.
		startAngle = ta.getFloat(R.styleable.CircleProgress_start_angle, -90);
		maxAngle = ta.getFloat(R.styleable.CircleProgress_max_angle, 360);
		maxProgress = ta.getInteger(R.styleable.CircleProgress_max_progress, 100);
		lineWidth = ta.getDimensionPixelSize(R.styleable.CircleProgress_line_width, 1);
		int animationDuration =
				ta.getInteger(R.styleable.CircleProgress_animation_duration, 100);

		final int lineColor = ta.getColor(R.styleable.CircleProgress_line_color, 0xFF00FFFF);
		ta.recycle();

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(lineColor);
		progressPaint.setStrokeWidth(lineWidth);
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStyle(Paint.Style.STROKE);


		// Background alpha is the line alpha minus 0xAA, clamped at 0, with RGB unchanged. For
		// example, the default 0xFF00FFFF gives 0x5500FFFF, and any line alpha at or below 0xAA
		// gives a fully transparent ring.
		final int lineColorTransparent =
				(Math.max((lineColor >>> 24) - 0xAA, 0) << 24) | (lineColor & 0x00FFFFFF);
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(lineColorTransparent);
		backgroundPaint.setStrokeWidth(lineWidth);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		backgroundPaint.setStyle(Paint.Style.STROKE);


		animator = new ValueAnimator();
		animator.setInterpolator(decelerateInterpolator);
		animator.setDuration(animationDuration);
	}



	@Override
	protected void onDraw(final Canvas canvas) {

		super.onDraw(canvas);


		// The stroke is centred on the arc path, so the square is inset by lineWidth. For example,
		// a 200x300 view with lineWidth 10 gives bounds (10,10,190,190).
		final int size = Math.min(getWidth(), getHeight()) - lineWidth;

		final RectF lineBounds = new RectF(lineWidth, lineWidth, size, size);
		canvas.drawArc(lineBounds, 0, 360, false, backgroundPaint);
		canvas.drawArc(lineBounds, startAngle, sweepAngle, false, progressPaint);
	}

	public final synchronized void setProgress(final int progress,
											   final boolean animate) {

		this.progress = progress;

		if (animate) {
			if (animator.isRunning()) {
				animator.cancel();
			}

			// The animation starts from the current sweepAngle, so a cancelled animation resumes
			// from the angle it reached.
			animator.setFloatValues(sweepAngle, progressToAngle(progress));
			// Removing before adding keeps exactly one registration of the listener across
			// repeated calls.
			animator.removeUpdateListener(updateListener);
			animator.addUpdateListener(updateListener);

			animator.start();
		} else {
			sweepAngle = progressToAngle(progress);
			invalidate();
		}
	}

	private float progressToAngle(final int progress) {

		// With maxAngle 360, maxProgress 100 and progress 25, this gives 3.6 * 25 = 90 degrees.
		// Progress is not clamped, so values above maxProgress sweep past maxAngle.
		return (maxAngle / maxProgress) * progress;
	}
}
