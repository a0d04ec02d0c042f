package com.dalnevia.office.powerpoint.timingtree;

import java.util.List;

/**
 * A node of a slide's animations: a group played together or one after the other, or an effect
 * on a shape over a time. Times are milliseconds.
 */
public interface IAnimationNode
{
    /** The nodes of a group (none for an effect). */
    List<IAnimationNode> getChildren();

    /** Whether the children play one after the other. */
    boolean isSequence();

    /** Waits after it may start, in milliseconds. */
    int getDelay();

    /** Whether it starts at the next click rather than by itself. */
    boolean waitsForClick();

    /** How long the node itself lasts (0 for a group, which lasts as its children). */
    int getDuration();

    /** Shows the effect at a point of its time (0..1); nothing for a group. */
    void apply(float progress);

    /** How its shapes look before any of the slide's animations played. */
    void prepare();
}
