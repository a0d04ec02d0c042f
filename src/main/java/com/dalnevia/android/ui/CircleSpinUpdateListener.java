/*
 * On each animator frame, rotates the target ring's start angle, reshapes its sweep and schedules
 * a redraw about 32 ms later.
 */
package com.dalnevia.android.ui;

import android.animation.ValueAnimator;

public final class CircleSpinUpdateListener implements ValueAnimator.AnimatorUpdateListener {

	final CircleProgress circleProgress;

	public CircleSpinUpdateListener(CircleProgress circleProgress) {
		this.circleProgress = circleProgress;
	}

	@Override
	public final void onAnimationUpdate(final ValueAnimator animator) {

		// Play time wraps every 3000 ms, and 0.12 degrees per ms turns one cycle into 0 to 360
		// degrees.
		final int ms = (int) animator.getCurrentPlayTime() % 3000;
		circleProgress.startAngle = ms * 0.12F;

		// The sweep is a parabola peaking at 180 when the start angle is 180. A start of 0 gives
		// |-113.4 + 180| = 66.6.
		circleProgress.sweepAngle = (float) Math.abs(Math.pow(circleProgress.startAngle - 180.0F, 2.0) * -0.0035 + 180.0);
		circleProgress.postInvalidateDelayed(32);
	}
}
