package com.dalnevia.office.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class OnSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * @param e1 The first down motion event that started the fling. This may be null.
     * @param e2 The move motion event that triggered the current onFling.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null according to the documented contract, and no direction can be computed
        // without both points.
        if (e1 == null || e2 == null) {
            return false;
        }
        final double pi = Math.PI;
        float x = e1.getX();
        float y = e1.getY();
        float x2 = e2.getX();
        float y2 = e2.getY();
        // The y difference is reversed because screen y grows downward, so a positive angle means
        // an upward motion.
        double angle = Math.atan2(y - y2, x2 - x);

        // Together with the next line, this maps atan2's [-π, π] onto [0, 360). For example, a
        // straight-up swipe gives π/2, then 270, then 90, which is up.
        double degrees = ((pi + angle) * 180) / pi;
        degrees = (degrees + 180) % 360;

        return onSwipe(Direction.get(degrees));
    }

    /**
     * Override this to handle swipes. Returning true consumes the fling, and the default consumes
     * nothing.
     */
    public boolean onSwipe(Direction direction) {
        return false;
    }

    public enum Direction {
        up, down, left, right;

        /**
         * Returns a direction given an angle.
         * Directions are defined as follows:
         * Up: [45, 135)
         * Right: [0, 45) and [315, 360)
         * Down: [225, 315)
         * Left: otherwise
         *
         * @param angle an angle from 0 to 360
         * @return the direction of an angle
         */
        public static Direction get(final double angle) {
            // Lower bounds are inclusive and upper bounds exclusive, so 45 is up and 135 is left.
            if (inRange(angle, 45, 135)) {
                return up;
            }
            else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return right;
            }
            else if (inRange(angle, 225, 315)) {
                return down;
            }
            else {
                return left;
            }
        }

        private static boolean inRange(final double angle, final float initialAngle, final float
                finalAngle) {
            return angle >= initialAngle && angle < finalAngle;
        }
    }
}
