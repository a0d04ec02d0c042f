/*
 * Turns a slide's tree of timing records into IAnimationNode objects that TimingController plays.
 * build walks each TimeNodeContainer recursively and copies its kind, duration, begin delay and
 * click trigger into a Node. effect turns the record's behavior into an Effect on one shape, or
 * null when there is no shape target or the behavior is of an unhandled kind. At play time
 * Node.prepare sets the shapes' starting look, and Node.apply passes progress from 0 to 1 to its
 * Effect, which writes the shape's state from TextStyleUtil.
 */
package com.dalnevia.office.powerpoint.timingtree;

import android.graphics.Point;
import android.graphics.PointF;

import com.fenlerel.util.Pair;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.TextStyleUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.TimeBehaviorContainer;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimeEffectBehaviorAtom;
import org.apache.poi.hslf.record.TimeEffectBehaviorContainer;
import org.apache.poi.hslf.record.TimeMotionBehaviorContainer;
import org.apache.poi.hslf.record.TimeNodeAtom;
import org.apache.poi.hslf.record.TimeNodeContainer;
import org.apache.poi.hslf.record.TimeRotationBehaviorAtom;
import org.apache.poi.hslf.record.TimeRotationBehaviorContainer;
import org.apache.poi.hslf.record.TimeScaleBehaviorAtom;
import org.apache.poi.hslf.record.TimeScaleBehaviorContainer;
import org.apache.poi.hslf.record.TimeSetBehaviorContainer;
import org.apache.poi.hslf.record.TimeVariantAtom;
import org.apache.poi.hslf.record.VisualShapeOrSoundAtom;

/**
 * Makes the animation nodes of a slide from its timing records: groups (played together or one
 * after the other) and their effects on shapes — shown or hidden, faded, wiped in or out, moved
 * along a path, turned, scaled, made more or less opaque.
 */
public final class TimingTreeBuilder
{
    private TimingTreeBuilder()
    {
    }

    /** The node of a timing record and its children, under a parent (null for the root). */
    public static IAnimationNode build(IAnimationNode parent, TimeNodeContainer container, Sheet sheet, DocumentSource source)
    {
        Node node = new Node();
        TimeNodeAtom atom = container._timeNodeAtom;
        if (atom != null)
        {
            // Every node type other than SEQUENTIAL counts as played together, so TimingController
            // starts its children at the same time.
            node.sequence = atom._nodeType == TimeNodeAtom.Type.SEQUENTIAL;
            // A duration counts only when its flag is set, and negatives become 0;
            // TimingController takes a duration of 0 as progress 1 at once.
            node.duration = atom._fDurationProperty ? Math.max(0, atom._durationMillis) : 0;
        }
        // Only the first begin condition is read.
        if (!container._beginTimeConditions.isEmpty())
        {
            TimeConditionAtom begin = container._beginTimeConditions.get(0)._timeConditionAtom;
            if (begin != null)
            {
                // A negative delay, or a trigger of OnNext or OnClick, makes the node wait for a
                // click; e.g. a delay of -1 gives click true, then delay 0 after the clamp below.
                node.click = begin._delayTimeMillis < 0 || begin._triggerEvent == TimeConditionAtom.TriggerEvent.OnNext
                        || begin._triggerEvent == TimeConditionAtom.TriggerEvent.OnClick;
                node.delay = Math.max(0, begin._delayTimeMillis);
            }
        }
        // Without a behavior the effect stays null, so the node's apply does nothing.
        if (container._behavior != null)
            node.effect = effect(container._behavior, sheet);
        // Children keep record order, which is the order a sequence plays them in.
        for (TimeNodeContainer child : container._timeNodeContainers)
            node.children.add(build(node, child, sheet, source));
        return node;
    }

    private static Effect effect(AbstractBehaviorContainer<?> behavior, Sheet sheet)
    {
        TimeBehaviorContainer common = behavior.f();
        Shape target = target(common, sheet);
        // Without a shape target no effect is made; the node still takes its time but changes
        // nothing.
        if (target == null)
            return null;
        Effect effect = new Effect(target, slideSize(sheet));
        // The attribute names joined with ';', checked below by substring.
        String attribute = attributes(common);
        if (behavior instanceof TimeSetBehaviorContainer)
        {
            TimeVariantAtom to = ((TimeSetBehaviorContainer) behavior)._to;
            // A set behavior is used only for visibility with a value; "visible" in any case shows
            // the shape, any other value hides it.
            if (attribute.contains("visibility") && to != null && to._value != null)
            {
                effect.kind = Effect.SET_VISIBILITY;
                effect.visible = "visible".equalsIgnoreCase(String.valueOf(to._value));
                return effect;
            }
            return null;
        }
        if (behavior instanceof TimeEffectBehaviorContainer)
        {
            TimeEffectBehaviorContainer e = (TimeEffectBehaviorContainer) behavior;
            // With no effect type the effect fades; a type starting with "wipe" wipes and every
            // other type fades.
            String type = e._effectType != null && e._effectType._value != null ? String.valueOf(e._effectType._value) : "fade";
            effect.kind = type.startsWith("wipe") ? Effect.WIPE : Effect.FADE;
            // The effect enters unless h() gives a TimeEffectBehaviorAtom whose _transition is not
            // 0; a leaving effect runs alpha or reveal from 1 down to 0.
            effect.entering = !(e.h() instanceof TimeEffectBehaviorAtom) || ((TimeEffectBehaviorAtom) e.h())._transition == 0;
            return effect;
        }
        if (behavior instanceof TimeMotionBehaviorContainer)
        {
            TimeVariantAtom path = ((TimeMotionBehaviorContainer) behavior)._path;
            effect.kind = Effect.MOTION;
            effect.path = parsePath(path != null && path._value != null ? String.valueOf(path._value) : "");
            // apply needs at least two points to move between, so a shorter path, including an
            // empty one, gives no effect.
            return effect.path.size() < 2 ? null : effect;
        }
        if (behavior instanceof TimeRotationBehaviorContainer && behavior.h() instanceof TimeRotationBehaviorAtom)
        {
            TimeRotationBehaviorAtom r = (TimeRotationBehaviorAtom) behavior.h();
            effect.kind = Effect.ROTATE;
            effect.from = r._fFromPropertyUsed ? r._fromAngle : 0;
            // Missing angles default: from is 0 without a from angle, and to is the to angle, else
            // from plus the offset, else from; e.g. only an offset of 90 turns from 0 to 90, and
            // no angles turn nothing.
            effect.to = r._fToPropertyUsed ? r._toAngle : effect.from + (r._fByPropertyUsed ? r._offsetAngle : 0);
            return effect;
        }
        if (behavior instanceof TimeScaleBehaviorContainer && behavior.h() instanceof TimeScaleBehaviorAtom)
        {
            TimeScaleBehaviorAtom s = (TimeScaleBehaviorAtom) behavior.h();
            // The to pair wins over the by pair, and either is read as percent: 150 and 50 scale
            // the width to 1.5 and the height to 0.5, starting from 1.
            Pair<Float, Float> to = s._to != null ? s._to : s._by;
            if (to == null)
                return null;
            effect.kind = Effect.SCALE;
            effect.from = 1f;
            effect.to = to.first / 100f;
            effect.toY = to.second / 100f;
            return effect;
        }
        if (behavior instanceof TimeAnimateBehaviorContainer && attribute.contains("opacity"))
        {
            TimeVariantAtom to = ((TimeAnimateBehaviorContainer) behavior)._to;
            effect.kind = Effect.OPACITY;
            // A target that is not a number gives 1, so the opacity stays unchanged.
            effect.to = to != null && to._value instanceof Number ? ((Number) to._value).floatValue() : 1f;
            return effect;
        }
        return null;
    }

    private static Shape target(TimeBehaviorContainer common, Sheet sheet)
    {
        // Only a visual element that is a VisualShapeOrSoundAtom has a target; everything else
        // gives null.
        if (common == null || common._clientVisualElement == null
                || !(common._clientVisualElement._visualElementAtom instanceof VisualShapeOrSoundAtom))
            return null;
        VisualShapeOrSoundAtom atom = (VisualShapeOrSoundAtom) common._clientVisualElement._visualElementAtom;
        // The atom's own shape is used when set; otherwise sheet.a is given its
        // _shapeOrSoundIdRef.
        return atom._shape != null ? atom._shape : sheet.a(atom._shapeOrSoundIdRef);
    }

    private static String attributes(TimeBehaviorContainer common)
    {
        StringBuilder names = new StringBuilder();
        // With no string list the result is empty, so no attribute check below matches.
        if (common != null && common._stringList != null && common._stringList._variants != null)
            for (TimeVariantAtom name : common._stringList._variants)
                names.append(name._value).append(';');
        return names.toString();
    }

    private static PointF slideSize(Sheet sheet)
    {
        // When sheet.g() is null, 720 by 540 is used; motion offsets are scaled by this size.
        if (sheet.g() == null)
            return new PointF(720, 540);
        Point size = org.apache.poi.hslf.usermodel.SlideShow.a(sheet.g().pageSize);
        return new PointF(size.x, size.y);
    }

    /** The points of a motion path ("M 0 0 L 0.25 0.1 E"), as fractions of the slide. */
    static List<PointF> parsePath(String path)
    {
        List<PointF> points = new ArrayList<PointF>();
        // Tokens split on whitespace and commas; letters fail to parse and are skipped, so "M 0 0
        // L 0.25 0.1 E" gives the numbers 0, 0, 0.25, 0.1.
        String[] tokens = path.trim().split("[\\s,]+");
        List<Float> numbers = new ArrayList<Float>();
        for (String token : tokens)
        {
            try
            {
                numbers.add(Float.parseFloat(token));
            }
            catch (NumberFormatException e)
            {
                // a command letter: the numbers before it are points
            }
        }
        // Numbers pair up into points in order, and a trailing odd number is dropped; an empty
        // string yields no points.
        for (int i = 0; i + 1 < numbers.size(); i += 2)
            points.add(new PointF(numbers.get(i), numbers.get(i + 1)));
        return points;
    }

    /** An effect on a shape. */
    static final class Effect
    {
        /**
         * The kinds effect chooses from; apply switches on them.
         */
        static final int SET_VISIBILITY = 0;
        static final int FADE = 1;
        static final int WIPE = 2;
        static final int MOTION = 3;
        static final int ROTATE = 4;
        static final int SCALE = 5;
        static final int OPACITY = 6;

        final Shape shape;
        final PointF slide;
        int kind;
        boolean visible;
        boolean entering = true;
        /**
         * from, to and toY hold angles for ROTATE and scale factors for SCALE (to the width, toY
         * the height); OPACITY uses only to, as the target alpha.
         */
        float from;
        float to;
        float toY;
        List<PointF> path;

        Effect(Shape shape, PointF slide)
        {
            this.shape = shape;
            this.slide = slide;
        }

        void apply(float p)
        {
            TextStyleUtil.ShapeState state = TextStyleUtil.get(shape);
            switch (kind)
            {
                case SET_VISIBILITY:
                    state.visible = visible;
                    break;
                case FADE:
                    state.alpha = entering ? p : 1f - p;
                    break;
                case WIPE:
                    state.reveal = entering ? p : 1f - p;
                    break;
                case MOTION:
                {
                    // Progress maps onto the path's segments: with 3 points and p 0.75, at is 1.5,
                    // so i is 1 and f is 0.5, halfway along the second segment; the min keeps p 1
                    // on the last segment with f 1.
                    float at = p * (path.size() - 1);
                    int i = Math.min(path.size() - 2, (int) at);
                    float f = at - i;
                    PointF a = path.get(i);
                    PointF b = path.get(i + 1);
                    // Offsets are fractions times slide size, e.g. 0.25 on a slide 720 wide moves
                    // the shape 180.
                    state.dx = (a.x + (b.x - a.x) * f) * slide.x;
                    state.dy = (a.y + (b.y - a.y) * f) * slide.y;
                    break;
                }
                case ROTATE:
                    state.rotation = from + (to - from) * p;
                    break;
                case SCALE:
                    state.scaleX = from + (to - from) * p;
                    state.scaleY = from + (toY - from) * p;
                    break;
                case OPACITY:
                    // Alpha goes from 1 at p 0 to the target at p 1.
                    state.alpha = 1f + (to - 1f) * p;
                    break;
                default:
                    break;
            }
        }

        /** A shape that an effect shows is hidden before the animations play. */
        void prepare()
        {
            // Only a set-visible effect hides its shape, so a shape that appears later starts
            // hidden; other kinds leave the starting look alone.
            if (kind == SET_VISIBILITY && visible)
                TextStyleUtil.get(shape).visible = false;
        }
    }

    /** A node: a group or an effect. */
    static final class Node implements IAnimationNode
    {
        final List<IAnimationNode> children = new ArrayList<IAnimationNode>();
        boolean sequence;
        boolean click;
        int delay;
        int duration;
        Effect effect;

        @Override
        public List<IAnimationNode> getChildren()
        {
            return children;
        }

        @Override
        public boolean isSequence()
        {
            return sequence;
        }

        @Override
        public int getDelay()
        {
            return delay;
        }

        @Override
        public boolean waitsForClick()
        {
            return click;
        }

        @Override
        public int getDuration()
        {
            return duration;
        }

        @Override
        public void apply(float progress)
        {
            // TimingController calls apply only on nodes without children, as scheduled effects.
            if (effect != null)
                effect.apply(progress);
        }

        @Override
        public void prepare()
        {
            if (effect != null)
                effect.prepare();
            // Prepares the whole subtree, so one call on the root sets every shape's starting
            // look.
            for (IAnimationNode child : children)
                child.prepare();
        }
    }
}
