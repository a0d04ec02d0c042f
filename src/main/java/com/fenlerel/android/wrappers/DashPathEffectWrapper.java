package com.fenlerel.android.wrappers;

import android.graphics.DashPathEffect;

/**
 * A DashPathEffect that keeps its intervals and phase, which DashPathEffect does not give back,
 * so that a PDF canvas can write the same dash pattern.
 */
public class DashPathEffectWrapper extends DashPathEffect {
    public final float[] intervals;
    public final float phase;

    public DashPathEffectWrapper(float[] intervals, float phase) {
        super(intervals, phase);
        this.intervals = intervals;
        this.phase = phase;
    }
}
