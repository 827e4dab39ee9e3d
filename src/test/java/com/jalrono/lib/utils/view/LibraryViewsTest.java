/*
 * Builds ClearableEditText and ExpandablePanel by hand from Robolectric attribute sets inside a
 * bare Activity, and drives them with touches and clicks. The field is checked through its
 * compound drawables: index 0 is the left icon and index 2 the clear button. The panel is checked
 * through its content's layout height, with each resize animation run to its end by finish.
 */
package com.jalrono.lib.utils.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.jalrono.lib.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J35: the clearable field and the expandable panel. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {

    /**
     * JUnit builds a new test instance per test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theClearButtonShowsWithTextAndATapOnItEmptiesTheField() {
        // the layout gives the field an icon on the left, which stays
        ClearableEditText field = new ClearableEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawableLeft, "@android:drawable/ic_menu_search").build());
        Drawable icon = field.getCompoundDrawables()[0];
        assertNotNull(icon);
        assertNull(field.getCompoundDrawables()[2]);
        field.setText("traveller@example.com");
        assertNotNull(field.getCompoundDrawables()[2]);
        // Showing the clear button must keep the same left icon instance, not replace it.
        assertSame(icon, field.getCompoundDrawables()[0]);
        // Gives the field a 400 px width so touch x positions fall inside or outside the
        // right-hand drawable.
        field.layout(0, 0, 400, 60);

        // x = 20 is near the left edge, far from the clear button, so the text stays.
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 30, 0));
        assertEquals("traveller@example.com", field.getText().toString());

        // x = 398 lies within the right-hand drawable of a 400 px wide field, so the tap clears
        // the text and hides the button again.
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 398, 30, 0));
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);
        assertSame(icon, field.getCompoundDrawables()[0]);
    }

    @Test
    public void theHandleExpandsAndCollapsesTheContent() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panel_handle, "@android:id/text1")
                .addAttribute(R.attr.panel_content, "@android:id/text2")
                .addAttribute(R.attr.panel_collapsedHeight, "100px")
                .addAttribute(R.attr.panel_collapse_text, "more")
                .addAttribute(R.attr.panel_expand_text, "less")
                .build();
        ExpandablePanel panel = new ExpandablePanel(activity, attrs);
        TextView handle = new TextView(activity);
        handle.setId(android.R.id.text1);
        View content = new View(activity);
        content.setId(android.R.id.text2);
        // The content's natural height, 300, is what the expanded state must reach.
        content.setMinimumHeight(300);
        panel.addView(handle);
        panel.addView(content);
        // Called directly because the panel is not inflated from XML; it finds handle and content
        // by the ids in the attributes and collapses the content to 100 px.
        panel.onFinishInflate();
        assertEquals(100, content.getLayoutParams().height);

        panel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(View.VISIBLE, handle.getVisibility());

        handle.performClick();
        // A handle click starts an animation on the content; the height is only final once that
        // animation has run to its end.
        finish(content.getAnimation());
        assertEquals(300, content.getLayoutParams().height);
        assertEquals("less", handle.getText().toString());

        handle.performClick();
        finish(content.getAnimation());
        assertEquals(100, content.getLayoutParams().height);
        assertEquals("more", handle.getText().toString());
    }

    @Test
    public void withoutLabelAttributesTheHandleShowsTheDefaultLabels() {
        // Only the handle and content ids are given, so the labels come from the panel's defaults,
        // which read the same as the previous test's labels.
        ExpandablePanel panel = new ExpandablePanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panel_handle, "@android:id/text1")
                .addAttribute(R.attr.panel_content, "@android:id/text2")
                .build());
        TextView handle = new TextView(activity);
        handle.setId(android.R.id.text1);
        View content = new View(activity);
        content.setId(android.R.id.text2);
        panel.addView(handle);
        panel.addView(content);
        panel.onFinishInflate();

        // The label switches on the click itself, without running the animation.
        handle.performClick();
        assertEquals("less", handle.getText().toString());
        handle.performClick();
        assertEquals("more", handle.getText().toString());
    }

    private static void finish(Animation animation) {
        // Starting at 0 and asking for the frame at a time equal to the duration makes the elapsed
        // time equal the duration, so the last frame is applied.
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration(), new Transformation());
    }
}
