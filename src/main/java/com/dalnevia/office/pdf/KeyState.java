package com.dalnevia.office.pdf;

/**
 * The Ctrl keys the controller saw go down and not yet up; key events of some keyboards do not
 * carry the Ctrl state themselves.
 */
final class KeyState
{
    boolean leftCtrlPressed;
    boolean rightCtrlPressed;

    boolean isCtrlPressed()
    {
        return leftCtrlPressed || rightCtrlPressed;
    }
}
