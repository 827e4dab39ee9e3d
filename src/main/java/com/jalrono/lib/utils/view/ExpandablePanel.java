/*
 * Shows a content child clipped to a collapsed height, and animates it to its full height and back
 * when a handle child is clicked. The constructor reads the heights, duration, labels and the two
 * required child ids from XML attributes. onFinishInflate then resolves those children, sets the
 * content to the collapsed height and wires the handle. onMeasure measures the content's full
 * height on every pass and decides whether the handle is needed. expand and toggle each start an
 * animation that rewrites the content's layout height on every frame, and they share the expanded
 * flag.
 */
package com.jalrono.lib.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.lib.utils.AppResources;

public class ExpandablePanel extends LinearLayout {

	public static final String LOG_TAG = ExpandablePanel.class.getSimpleName();

	private View handle;
	private View content;

	private boolean expanded = false;

	/**
	 * Heights are in pixels; the collapsed height attribute is a dimension converted to pixels and
	 * truncated by the int cast.
	 */
	private int collapsedHeight = 0;
	private int expandedHeight = 0;

	/**
	 * In milliseconds, defaulting to 500 when the attribute is absent.
	 */
	private int animationDuration = 0;

	private String collapseText = "more";
	private String expandText = "less";

	private OnExpandListener listener = new DefaultExpandListener();

	private final int handleId;
	private final int contentId;

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.ExpandablePanel, 0, 0);

		collapsedHeight = (int) a.getDimension(AppResources.styleable.ExpandablePanel_panel_collapsedHeight, 0.0f);

		animationDuration = a.getInteger(AppResources.styleable.ExpandablePanel_panel_animationDuration, 500);

		// An absent label keeps its default.
		collapseText = a.hasValue(AppResources.styleable.ExpandablePanel_panel_collapse_text)
				? a.getString(AppResources.styleable.ExpandablePanel_panel_collapse_text) : collapseText;
		expandText = a.hasValue(AppResources.styleable.ExpandablePanel_panel_expand_text)
				? a.getString(AppResources.styleable.ExpandablePanel_panel_expand_text) : expandText;

		// A resource id of zero means the attribute is missing, so construction fails before any
		// child lookup.
		int handleId = a.getResourceId(AppResources.styleable.ExpandablePanel_panel_handle, 0);
		if (handleId == 0) {
			throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");
		}

		int contentId = a.getResourceId(AppResources.styleable.ExpandablePanel_panel_content, 0);
		if (contentId == 0) {
			throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
		}

		this.handleId = handleId;
		this.contentId = contentId;

		// The TypedArray must not be read after recycling, so this comes after every attribute
		// read.
		a.recycle();
	}

	public ExpandablePanel(Context context) {
		this(context, null);
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores the value only. The content's layout height is set once in onFinishInflate, so a
	 * later call changes the thresholds and later animations but not the current height.
	 */
	public void setCollapsedHeight(int collapsedHeight) {
		this.collapsedHeight = collapsedHeight;
	}

	public void setAnimationDuration(int animationDuration) {
		this.animationDuration = animationDuration;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children exist only after inflation, so the ids are resolved here rather than in the
		// constructor.
		this.handle = findViewById(handleId);
		if (this.handle == null) {
			throw new IllegalArgumentException("The handle attribute is must refer to an existing child.");
		}

		this.content = findViewById(contentId);
		if (this.content == null) {
			throw new IllegalArgumentException("The content attribute must refer to an existing child.");
		}

		// The content starts clipped to the collapsed height, matching expanded being false.
		ViewGroup.LayoutParams lp = content.getLayoutParams();
		lp.height = collapsedHeight;
		content.setLayoutParams(lp);

		handle.setOnClickListener(new HandleClickListener());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with no height limit so the full natural height is found, whatever the current
		// clipped layout height is.
		content.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
		expandedHeight = (content.getMeasuredHeight());
		int extra = 0;
		if (content instanceof TextView) {
			TextView tv = (TextView) content;
			// A TextView content with eight or more lines gets two extra line heights. For
			// example, 10 lines at 30 px measure 300, and expandedHeight becomes 360.
			if (tv.getLineCount() >= 8) {
				extra = tv.getLineHeight() * 2;
			}
		}
		expandedHeight += extra;
		// With collapsedHeight 200: a full height of 180 hides the handle; 250 is under 300, so
		// the panel expands and hides the handle; 400 shows the handle.
		if (expandedHeight < collapsedHeight) {
			handle.setVisibility(View.GONE);
		} else if (expandedHeight < collapsedHeight * 1.5) {
			// expand checks the flag, so repeated measure passes start at most one animation.
			// Because the handle is hidden, this panel then stays expanded.
			expand();
			handle.setVisibility(View.GONE);
		} else {
			handle.setVisibility(View.VISIBLE);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void expand() {
		if (!this.expanded) {
			// Animates to 20 px beyond the measured height, whereas toggle expands to exactly
			// expandedHeight.
			Animation a = new ExpandAnimation(collapsedHeight, expandedHeight + 20);
			a.setDuration(animationDuration);

			content.startAnimation(a);
			this.expanded = true;
		}
	}

	private void toggle() {
		Animation a = null;

		// The label changes when the animation starts. After collapsing the handle reads
		// collapseText, and after expanding it reads expandText.
		if (this.expanded) {
			a = new ExpandAnimation(expandedHeight, collapsedHeight);
			if (handle instanceof TextView) {
				((TextView) handle).setText(collapseText);
			}
		} else {
			a = new ExpandAnimation(collapsedHeight, expandedHeight);
			if (handle instanceof TextView) {
				((TextView) handle).setText(expandText);
			}
		}

		a.setDuration(animationDuration);

		content.startAnimation(a);
		// The flag flips when the animation starts. A click during the animation therefore starts
		// from the stored end height, not from the current one.
		this.expanded = !expanded;
	}

	private final class DefaultExpandListener implements OnExpandListener {
	}

	private final class ExpandAnimation extends Animation {

		private final int startHeight;
		private final int deltaHeight;

		public ExpandAnimation(int startHeight, int endHeight) {
			this.startHeight = startHeight;
			// The delta is negative when collapsing, for example -200 when going from 400 to 200.
			this.deltaHeight = endHeight - startHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			// Interpolates linearly in interpolated time: from 200 to 400 at time 0.5, the height
			// is 300.
			lp.height = (int) (startHeight + deltaHeight * interpolatedTime);
			content.setLayoutParams(lp);
		}

		@Override
		public boolean willChangeBounds() {
			// Returning true tells the framework that the animation changes the view's size, not
			// just how it is drawn.
			return true;
		}

	}

	private final class HandleClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			toggle();
		}
	}

	public static interface OnExpandListener {
	}
}
