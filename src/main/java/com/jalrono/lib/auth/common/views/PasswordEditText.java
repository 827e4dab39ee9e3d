/*
 * Builds a password field from an inflated layout: a floating-label wrapper, the text field
 * itself, and an eye icon that flips the field between masked and plain text. Each constructor
 * first reads the optional hint attribute. initView then inflates getLayout() into this view,
 * finds the children by id, applies the hint and wires the toggle. Subclasses can swap the layout
 * or the default layout params by overriding getLayout and createLayoutParams, both of which are
 * called during construction.
 */
package com.jalrono.lib.auth.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.lib.auth.AuthResource;
import com.jalrono.lib.components.view.AutoValidatingTextInputLayout;
import com.jalrono.lib.utils.StringUtils;

/**
 * A password {@link android.widget.EditText} with show/hide functionality. This {@link android.widget.EditText}
 * is inside an {@link AutoValidatingTextInputLayout}, which shows the hint as a floating label.
 */
public class PasswordEditText extends RelativeLayout {

    private EditText editText;

    private AutoValidatingTextInputLayout passwordLayout;

    private ImageView toggleView;

    private TextView minimumCharactersLimit;

    /**
     * Set only by the attribute-reading constructors, before initView runs. It stays null with the
     * one-argument constructor, so the layout's own hint is kept.
     */
    private String hint;

    public PasswordEditText(Context context) {
        super(context);
        initView();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The hint must be read before initView, because initView is what applies it to the
        // floating label.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AuthResource.Styleable.password_view, 0, 0);
        hint = ta.getString(AuthResource.Styleable.password_view_hint);
        initView();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AuthResource.Styleable.password_view, 0, 0);
        hint = ta.getString(AuthResource.Styleable.password_view_hint);
        initView();
    }

    /**
     * Default layout params: full width, height wrapping the content.
     *
     * @return A set of layout params
     */
    protected LayoutParams createLayoutParams() {
        // Runs from initView while the constructor is still executing, so an override runs before
        // the subclass's own fields are initialised.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void initView() {
        setLayoutParams(createLayoutParams());
        // Inflates getLayout() with this view as parent. The layout must provide the ids below
        // with matching view types; otherwise a cast fails, or a later call on a null view throws.
        View root = inflate(getContext(), getLayout(), this);
        editText = (EditText) root.findViewById(AuthResource.Id.ed_password);
        toggleView = (ImageView) root.findViewById(AuthResource.Id.iv_show_hide);
        minimumCharactersLimit = (TextView) root.findViewById(AuthResource.Id.tv_minimum_characters_limit);
        passwordLayout = (AutoValidatingTextInputLayout) root.findViewById(AuthResource.Id.input_layout_password);
        if (StringUtils.isNotEmpty(hint)) {
            passwordLayout.setHint(hint);
        }
        toggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle acts only on exact matches of the two input types. A field whose
                // input type carries any extra flag falls through both branches, and the click
                // does nothing. Going from masked to visible tints the icon with the accent
                // colour, and going back clears the tint.
                if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    toggleView.setColorFilter(getAccentColor());
                    // Puts the cursor back at the end of the text after the input type has
                    // changed.
                    editText.setSelection(editText.length());
                } else if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            + InputType.TYPE_CLASS_TEXT);
                    toggleView.clearColorFilter();
                    editText.setSelection(editText.length());
                }
            }
        });
    }

    private int getAccentColor() {
        TypedValue typedValue = new TypedValue();
        // Resolves colorAccent against the edit text's context; typedValue is fresh, so its data
        // is 0. getColor returns 0 when the attribute has no value.
        TypedArray typedArray = getEditText().getContext().obtainStyledAttributes(typedValue.data, new int[]{
                AuthResource.Attr.colorAccent});
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * return the edit text within the view
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * Return the layout id to be inflated
     */
    protected int getLayout() {
        return AuthResource.Layout.auth_password_view;
    }
}
