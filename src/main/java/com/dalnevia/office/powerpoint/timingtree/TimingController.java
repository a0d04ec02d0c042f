package com.dalnevia.office.powerpoint.timingtree;

import android.os.SystemClock;

import com.dalnevia.office.powerpoint.animations.SlideAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a slide's animations in the slide show: the steps of its main sequence, each started by a
 * click (or by itself when it follows the step before), their effects at their times. While it has
 * steps left the slide show's clicks go to it rather than to the next slide.
 */
public final class TimingController
{
    /** Asks for the slide to be drawn again. */
    public interface RedrawListener
    {
        void onRedrawRequested();
    }

    /** The slide show's time. */
    public static final class Clock
    {
        private long base;

        public void start()
        {
            base = SystemClock.uptimeMillis();
        }

        public long now()
        {
            return SystemClock.uptimeMillis() - base;
        }
    }

    /** The view the animations show in. */
    public SlideAnimator view;
    /** The animations of the slide shown, or null. */
    public Player player;

    /** Whether the slide's animations have steps to play (or play now). */
    public boolean isActive()
    {
        return player != null && player.hasWork();
    }

    /** Stops the animations. */
    public void stop()
    {
        if (player != null)
        {
            player.running = false;
            if (view != null)
                view.removeCallbacks(player);
            player = null;
        }
    }

    /** An effect at its time. */
    private static final class Scheduled
    {
        final IAnimationNode node;
        final long start;
        final long duration;

        Scheduled(IAnimationNode node, long start, long duration)
        {
            this.node = node;
            this.start = start;
            this.duration = duration;
        }
    }

    /** Plays the animations of one slide: events come in, the clock drives the effects. */
    public final class Player implements Runnable
    {
        public RedrawListener renderListener;
        public volatile boolean running;
        public final List<Object> pendingEvents = new ArrayList<Object>();
        public long startTime;
        public final Clock clock = new Clock();
        /** The slide's transition plays: events wait for its end. */
        public volatile boolean waitingForTransition = true;
        private final List<IAnimationNode> steps = new ArrayList<IAnimationNode>();
        private final List<Scheduled> scheduled = new ArrayList<Scheduled>();
        private int nextStep;

        public Player(IAnimationNode root)
        {
            mainSteps(root, steps);
            root.prepare();
        }

        /** The children of the first sequence of the tree are the steps; without one the root's children. */
        private void mainSteps(IAnimationNode root, List<IAnimationNode> into)
        {
            IAnimationNode sequence = findSequence(root);
            into.addAll((sequence != null ? sequence : root).getChildren());
        }

        private IAnimationNode findSequence(IAnimationNode node)
        {
            if (node.isSequence())
                return node;
            for (IAnimationNode child : node.getChildren())
            {
                IAnimationNode found = findSequence(child);
                if (found != null)
                    return found;
            }
            return null;
        }

        boolean hasWork()
        {
            return nextStep < steps.size() || !scheduled.isEmpty();
        }

        /** An event (StartEvent, ClickEvent) for the animations. */
        public void postEvent(Object event)
        {
            synchronized (pendingEvents)
            {
                pendingEvents.add(event);
            }
            if (view != null)
                view.post(this);
        }

        @Override
        public void run()
        {
            if (!running)
                return;
            if (!waitingForTransition)
            {
                List<Object> events;
                synchronized (pendingEvents)
                {
                    events = new ArrayList<Object>(pendingEvents);
                    pendingEvents.clear();
                }
                for (Object event : events)
                {
                    if (event instanceof StartEvent)
                        startAutomaticSteps();
                    else if (event instanceof ClickEvent)
                    {
                        if (!scheduled.isEmpty())
                        {
                            finishAll();
                            startAutomaticSteps();
                        }
                        else if (nextStep < steps.size())
                            startStep();
                    }
                }
            }
            long now = clock.now();
            List<Scheduled> done = new ArrayList<Scheduled>();
            for (Scheduled s : scheduled)
            {
                if (now < s.start)
                    continue;
                float progress = s.duration <= 0 ? 1f : Math.min(1f, (now - s.start) / (float) s.duration);
                s.node.apply(progress);
                if (progress >= 1f)
                    done.add(s);
            }
            scheduled.removeAll(done);
            if (scheduled.isEmpty() && !done.isEmpty())
                startAutomaticSteps();
            if (view != null)
            {
                view.frontView.invalidate();
                if (!scheduled.isEmpty())
                    view.postDelayed(this, 16);
            }
            if (renderListener != null && !done.isEmpty())
                renderListener.onRedrawRequested();
        }

        /** Starts the steps that follow without a click. */
        private void startAutomaticSteps()
        {
            while (scheduled.isEmpty() && nextStep < steps.size() && !steps.get(nextStep).waitsForClick())
                startStep();
        }

        private void startStep()
        {
            IAnimationNode step = steps.get(nextStep++);
            schedule(step, clock.now() + step.getDelay());
        }

        /** Schedules a node's effects from a time; gives when it ends. */
        private long schedule(IAnimationNode node, long start)
        {
            long end = start + node.getDuration();
            if (node.getChildren().isEmpty())
            {
                scheduled.add(new Scheduled(node, start, node.getDuration()));
                return end;
            }
            long t = start;
            for (IAnimationNode child : node.getChildren())
            {
                long childStart = (node.isSequence() ? t : start) + child.getDelay();
                long childEnd = schedule(child, childStart);
                t = Math.max(t, childEnd);
                end = Math.max(end, childEnd);
            }
            return end;
        }

        /** A click during a step: its effects end at once. */
        private void finishAll()
        {
            for (Scheduled s : scheduled)
                s.node.apply(1f);
            scheduled.clear();
        }
    }
}
