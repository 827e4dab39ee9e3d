/*
 * A text field that shows a clear icon in its right compound drawable slot while it holds text,
 * and empties itself when a touch is released over that icon. The constructor and onTextChanged
 * rebuild the four compound drawables in the same way: they copy left, top and bottom, and set the
 * right slot to the icon or null depending on whether the text is empty. onTouchEvent reads that
 * right slot to decide whether a touch can clear. Gaining focus asks the input method to show the
 * keyboard.
 */
package com.jalrono.lib.utils.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalrono.lib.utils.AppResources;

public class ClearableEditText extends EditText {

    private Drawable clearDrawable;
    private TouchListener touchListener;
    private OnTextClearedListener onTextClearedListener;

    public ClearableEditText (Context context){
        this (context, null);
    }

    public ClearableEditText (Context context, AttributeSet attrs) {
        super (context, attrs);

        this.setFocusable (true);

        getCompoundDrawables ();

        initClearDrawable ();
    }

    private void initClearDrawable () {
        clearDrawable = getResources ().getDrawable (AppResources.drawable.ic_clear);
        // setCompoundDrawables draws a drawable within its own bounds, so without these bounds the
        // icon would have no size.
        clearDrawable.setBounds (0, 0, clearDrawable.getIntrinsicWidth (), clearDrawable.getIntrinsicHeight ());

        Drawable[] compoundDrawables = getCompoundDrawables ();
        Drawable [] updatedCompoundDrawables = new Drawable [4];

        updatedCompoundDrawables [0] = compoundDrawables [0];
        updatedCompoundDrawables [1] = compoundDrawables [1];

        // Text already supplied through XML attributes is set before this runs, so the icon can
        // appear from the start.
        if (getText ().toString ().equals ("")) {
            updatedCompoundDrawables [2] = null;
        } else {
            updatedCompoundDrawables [2] = clearDrawable;
        }

        updatedCompoundDrawables [3] = compoundDrawables [3];

        setCompoundDrawables (updatedCompoundDrawables [0], updatedCompoundDrawables [1], updatedCompoundDrawables [2], updatedCompoundDrawables [3]);
    }

    @Override
    protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The right slot holds the clear icon only while the text is non-empty. It is re-evaluated
        // on every change; the other slots keep their drawables.
        Drawable[] compoundDrawables = getCompoundDrawables ();
        Drawable updatedCompoundDrawables [] = new Drawable [4];

        updatedCompoundDrawables [0] = compoundDrawables [0];
        updatedCompoundDrawables [1] = compoundDrawables [1];

        if (getText ().toString ().equals ("")) {
            updatedCompoundDrawables [2] = null;
        } else {
            updatedCompoundDrawables [2] = clearDrawable;
        }

        updatedCompoundDrawables [3] = compoundDrawables [3];

        setCompoundDrawables (updatedCompoundDrawables [0], updatedCompoundDrawables [1], updatedCompoundDrawables [2], updatedCompoundDrawables [3]);
    }

    public void setTouchListener (TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Once any touch listener is set, every event is reported as consumed here. Neither the
        // superclass nor the clear check runs again.
        if (touchListener != null) {
            return true;
        }

        Drawable[] drawables = getCompoundDrawables ();

        // A null right slot means the text is empty, so there is nothing to clear and the touch is
        // handled normally.
        if (drawables [2] == null) {
            return super.onTouchEvent (event);
        }

        // Only a release can clear, and only in the rightmost strip of icon width inside the right
        // padding. For example, with width 500, right padding 16 and icon width 48, a release at
        // an x greater than 436 clears the text.
        if (event.getAction () != MotionEvent.ACTION_UP) {
            return super.onTouchEvent (event);
        }

        // touch released over the clear icon clears the text
        if ( event.getX () > getWidth () - getPaddingRight () - clearDrawable.getIntrinsicWidth ()) {
            setText ("");
            // setText already triggers onTextChanged, which nulls the right slot. This call sets
            // the same state directly, and the method then returns false without passing the event
            // on.
            setCompoundDrawables (drawables [0], drawables [1], null, drawables [3]);

            return false;
        }

        return super.onTouchEvent (event);
    }

    @Override
    protected void onFocusChanged (boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged (gainFocus, direction, previouslyFocusedRect);

        // Only gaining focus is handled; losing focus leaves the keyboard as it is.
        if (gainFocus) {
            final InputMethodManager imm = (InputMethodManager) getContext ().getSystemService (Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput (this, InputMethodManager.SHOW_FORCED);
        }
    }

    public void setOnTextClearedListener (OnTextClearedListener onTextClearedListener) {
        this.onTextClearedListener = onTextClearedListener;
    }

    public static interface OnTextClearedListener {
    }

    public static interface TouchListener {
    }
}
