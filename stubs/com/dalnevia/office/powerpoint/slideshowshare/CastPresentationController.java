package com.dalnevia.office.powerpoint.slideshowshare;

/**
 * Stand-in for presenting on a remote screen (cast): there is no device here, so the controller is
 * never connected; it presents locally and sends nothing.
 */
public class CastPresentationController
{
    /** A state of the connection. */
    public abstract static class State
    {
    }

    /** Connected to a remote screen. */
    public static final class ConnectedState extends State
    {
    }

    /** Controlling the remote screen's slide show. */
    public static final class ControllingState extends State
    {
    }

    /** Not connected. */
    public static final class IdleState extends State
    {
    }

    public State state = new IdleState();
    /** Steps sent to the remote screen. */
    public int stepCount;

    public boolean isConnected()
    {
        return false;
    }

    /** Whether this device presents (always, without a remote screen). */
    public boolean isPresenter()
    {
        return true;
    }

    /** Sends a command to the remote screen: none is connected. */
    public void sendCommand(int command)
    {
    }

    public void sendSlide(int slideIndex, int step)
    {
    }

    public void onPageRendered(int pageIndex)
    {
    }
}
