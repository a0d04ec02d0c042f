package com.dalnevia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.dalnevia.libfilemng.R;

/**
 * LinearLayout whose expanded content animates between a collapsed and a full height when the
 * handle is clicked. An optional line can animate its width alongside. The handle, expanded
 * content and collapsed content attributes are required and must name children; the line and its
 * anchor are optional.
 */
public class ExpandablePanel extends LinearLayout {
    // The handle
    private View handleView;
    // The expanded content
    private View expandedContent;
    // Collapsed content view
    private View collapsedContent;
    // Line that expands
    private View expandableLine;
    // Anchor of the expandable line
    private View expandableLineAnchor;
    // The id of the handle
    private final int handleId;
    // The id of the expanded content
    private final int expandedContentId;
    // The id of the collapsed content
    private final int collapsedContentId;
    // The id of the expandable line
    private final int expandableLineId;
    // The id of the expandable line anchor
    private final int expandableLineAnchorId;
    // Whether or not we are currently expanded
    private boolean expanded = false;
    // The height of the collapsed content
    private int collapsedHeight = 0;
    // The full expanded height
    private int expandHeightDelta = 0;
    private int lineWidth;
    private int anchorWidth;
    private int expandWidthDelta;
    // The time it will take (in ms) to expand and collapse the panel
    private int animationDuration = 0;
    // The listener for listening to
    // when we expand and collapse
    private OnExpandListener expandListener = new NoOpExpandListener();

    public ExpandablePanel(Context context) {
        this(context, null);
    }

    /**
     * The listener is called on every click without a null check.
     */
    public void setOnExpandListener(OnExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    /**
     * Overwritten by the first measure that captures sizes. After that, it is the height the next
     * click animates from or to.
     */
    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
    }

    /**
     * Applies from the next click. It defaults to ep_animationDuration, or 500 ms if that is
     * unset.
     */
    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Get and save all relevant attributes
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);
        animationDuration =
                a.getInteger(R.styleable.ExpandablePanel_ep_animationDuration, 500);
        handleId = a.getResourceId(R.styleable.ExpandablePanel_ep_handle, 0);
        // getResourceId returns 0 when the attribute is absent.
        if (handleId == 0) {
            throw new IllegalArgumentException(
                    "The handle attribute is required and must refer "
                            + "to a valid child.");
        }

        expandedContentId =
                a.getResourceId(R.styleable.ExpandablePanel_ep_expanded_content, 0);
        if (expandedContentId == 0) {
            throw new IllegalArgumentException(
                    "The expanded content attribute is required and must refer "
                            + "to a valid child.");
        }

        collapsedContentId =
                a.getResourceId(R.styleable.ExpandablePanel_ep_collapsed_content, 0);

        if (collapsedContentId == 0) {
            throw new IllegalArgumentException(
                    "The collapsed content attribute is required and must refer "
                            + "to a valid child.");
        }

        // Optional; both default to 0 when absent.
        expandableLineId = a.getResourceId(
                R.styleable.ExpandablePanel_ep_expandable_line, 0);
        expandableLineAnchorId =
                a.getResourceId(R.styleable.ExpandablePanel_ep_expandable_line_anchor, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Get the content views
        handleView = findViewById(handleId);
        // Missing children fail at inflation rather than on the first click or measure.
        if (handleView == null) {
            throw new IllegalArgumentException(
                    "The handle attribute is must refer to an"
                            + " existing child.");
        }

        expandedContent = findViewById(expandedContentId);

        if (expandedContent == null) {
            throw new IllegalArgumentException(
                    "The Expanded Content  attribute must refer to an"
                            + " existing child.");
        }

        collapsedContent = findViewById(collapsedContentId);

        if (collapsedContent == null) {
            throw new IllegalArgumentException(
                    "The Collapsed Content  attribute must refer to an"
                            + " existing child.");
        }

        // Either may be null. The line is only resized at measure time when both are found.
        expandableLine = findViewById(expandableLineId);
        expandableLineAnchor = findViewById(expandableLineAnchorId);
        handleView.setOnClickListener(new HandleClickListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the full height of the layout after it has been laid out.
        // Save that as the anchor point for when we expand and collapse.
        int height = getMeasuredHeight();
        // getMeasuredHeight is from the previous pass, so the very first pass, with a height of 0,
        // skips this. Once expandHeightDelta is positive the block never runs again. For example,
        // a 400px panel with a 60px handle gives a full content height of 340.
        if (height > 0 && expandHeightDelta <= 0) {
            // Get the height of the collapsed content
            collapsedContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            collapsedHeight = collapsedContent.getMeasuredHeight();
            handleView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            expandHeightDelta = height - handleView.getMeasuredHeight();

            // Modify the layout to have its collapsed height
            ViewGroup.LayoutParams params = expandedContent.getLayoutParams();
            // The expanded content starts at the collapsed height.
            params.height = collapsedHeight;
            expandedContent.setLayoutParams(params);
            if (expandableLine != null && expandableLineAnchor != null) {
                expandableLine.measure(widthMeasureSpec, heightMeasureSpec);
                lineWidth = expandableLine.getMeasuredWidth();
                expandableLineAnchor.measure(MeasureSpec.UNSPECIFIED,
                        heightMeasureSpec);
                anchorWidth = expandableLineAnchor.getMeasuredWidth();
                // The line's collapsed width is its natural width minus the anchor's width. For
                // example, 300 - 80 gives 220, and it animates between that and 300.
                expandWidthDelta = lineWidth - anchorWidth;
                ViewGroup.LayoutParams lineLayoutParams = expandableLine.getLayoutParams();
                lineLayoutParams.width = expandWidthDelta;
                expandableLine.setLayoutParams(lineLayoutParams);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public interface OnExpandListener {
        void onExpand();
        void onCollapse();
    }

    /**
     * The expand and collapse animation which adjusts the height of the expanded content
     * and the width of the expandable line.
     */
    private final class ExpandAnimation extends Animation {
        private final int startHeight;
        private final int heightDelta;
        private final int startWidth;
        private final int widthDelta;

        public ExpandAnimation(int startHeight, int endHeight, int startWidth, int
                endWidth) {

            this.startHeight = startHeight;
            this.heightDelta = endHeight - startHeight;

            this.startWidth = startWidth;
            this.widthDelta = endWidth - startWidth;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams params = expandedContent.getLayoutParams();
            // Linear blend of the endpoints: going from 100 to 340 at time 0.5 gives 220.
            params.height =
                    (int) (startHeight + heightDelta * interpolatedTime);
            expandedContent.setLayoutParams(params);
            // The expandable line is optional
            if (expandableLine != null) {
                ViewGroup.LayoutParams lineParams = expandableLine.getLayoutParams();
                lineParams.width = (int) (startWidth + widthDelta * interpolatedTime);
                expandableLine.setLayoutParams(lineParams);
            }
        }

        @Override
        public boolean willChangeBounds() {
            // Sizes change through layout params on every frame, so the bounds do change.
            return true;
        }
    }

    /**
     * The click listener to toggle the expanding and collapsing of the view.
     */
    private final class HandleClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Trigger the animation
            Animation a;
            // expanded is flipped only after the animation starts, so here it still holds the
            // state from before this click.
            if (expanded) {
                a = new ExpandAnimation(expandHeightDelta, collapsedHeight, lineWidth,
                        expandWidthDelta);
                // Trigger the collapse listener
                expandListener.onCollapse();
            } else {
                a = new ExpandAnimation(collapsedHeight, expandHeightDelta,
                        expandWidthDelta, lineWidth);
                // Trigger the expand listener
                expandListener.onExpand();
            }
            a.setDuration(animationDuration);
            expandedContent.startAnimation(a);
            // Toggled at once. A click during an animation starts a new one from the fixed
            // endpoints, not from the current height.
            expanded = !expanded;
        }
    }

    /**
     * A default no op implementation of the expand listener.
     */
    private final class NoOpExpandListener implements OnExpandListener {
        @Override
        public void onExpand() {
        }

        @Override
        public void onCollapse() {
        }
    }

}
