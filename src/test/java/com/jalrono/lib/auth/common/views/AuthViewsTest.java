/*
 * Builds the two auth input views directly on a themed context, without starting an activity, and
 * checks their wiring through AuthResource view ids. PasswordEditText's toggle swaps the inner
 * field between the hidden and visible password input types and keeps the cursor at the end.
 * PhoneView has a prefix field and a number field, and the number field sits inside an
 * AutoValidatingTextInputLayout that carries the hint.
 */
package com.jalrono.lib.auth.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.jalrono.lib.auth.AuthResource;
import com.jalrono.lib.auth.signup.views.PhoneView;
import com.jalrono.lib.components.view.AutoValidatingTextInputLayout;
import com.jalrono.mypnr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J35: the password field's show/hide toggle and the phone field's two parts. */
@RunWith(RobolectricTestRunner.class)
public class AuthViewsTest {

    /**
     * The views are inflated under AppTheme. The activity is only built, never created, and serves
     * as the base context.
     */
    private final ContextThemeWrapper context = new ContextThemeWrapper(
            Robolectric.buildActivity(Activity.class).get(), R.style.AppTheme);

    @Test
    public void theToggleShowsAndHidesThePasswordAsText() {
        PasswordEditText view = new PasswordEditText(context);
        EditText password = view.getEditText();
        password.setText("secret");
        // Hidden means plain text with the password variation, the type the view starts with.
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, password.getInputType());

        view.findViewById(AuthResource.Id.iv_show_hide).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        // After showing the text, the selection sits at 6, the end of "secret", so the cursor
        // stays at the end across the type change.
        assertEquals(6, password.getSelectionStart());

        view.findViewById(AuthResource.Id.iv_show_hide).performClick();
        // A second click restores exactly the starting type.
        assertEquals(hidden, password.getInputType());
    }

    @Test
    public void thePhoneFieldHasAPrefixAndANumberUnderItsHint() {
        PhoneView view = new PhoneView(context);
        EditText prefix = (EditText) view.findViewById(AuthResource.Id.ed_prefix);
        EditText number = (EditText) view.findViewById(AuthResource.Id.ed_phone_number);
        AutoValidatingTextInputLayout numberLayout =
                (AutoValidatingTextInputLayout) view.findViewById(AuthResource.Id.text_input_phone_number);
        assertNotNull(prefix);
        // Identity check: the layout wraps the very field found by id.
        assertTrue(numberLayout.getEditText() == number);
        assertEquals(context.getString(R.string.phone_number), numberLayout.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, number.getInputType());
    }
}
