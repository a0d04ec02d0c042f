package com.dalnevia.office.powerpoint.animations;

/**
 * The transitions a random transition picks from: each row a transition type and the directions
 * it may take.
 */
final class TransitionPicker
{
    /** Type, then its directions. */
    static final int[][] TABLE = {
            {2, 0, 1}, {3, 0, 1}, {4, 0, 1, 2, 3, 4, 5, 6, 7}, {5, 0}, {6, 0}, {7, 0, 1, 2, 3, 4, 5, 6, 7},
            {8, 0, 1}, {9, 4, 5, 6, 7}, {10, 0, 1, 2, 3}, {11, 0, 1}, {13, 0, 1, 2, 3}, {17, 0}, {18, 0},
            {19, 0}, {20, 0, 1, 2, 3}, {21, 0, 1}, {26, 1, 2, 3, 4, 8}, {27, 0}};

    /** A pick: its type and direction. */
    static final class Choice
    {
        int type;
        byte direction;
    }

    final Choice choice = new Choice();
}
