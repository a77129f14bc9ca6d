/*
 * Registers a new business through the sign-up screen, steps through onboarding and checks that
 * the user ends up logged in as Owner. An empty submit first shows one error per required field
 * plus the terms error. The filled form is then sent, and the result is read back from
 * preferences, from the drawer header and from the backend's token answer.
 */
package com.alrirel.pos.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.MainActivity;
import com.alrirel.pos.ui.OnboardingActivity;
import com.alrirel.pos.ui.RegistrationActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;

public class SignUpTest extends AppTest {
    @Test
    public void signUpThenOnboardingLandsLoggedIn() {
        Activity login = Pos.start();
        Pos.click(login, R.id.signUpSwitchButton);
        Activity signUp = Pos.follow();
        assertEquals(RegistrationActivity.class, signUp.getClass());
        Pos.click(signUp, R.id.signUpButton);
        assertEquals("Enter business type", Account.error(signUp, R.id.businessTypeContainer));
        assertEquals("Enter business name", Account.error(signUp, R.id.businessNameContainer));
        assertEquals("Enter password", Account.error(signUp, R.id.passwordContainer));
        assertEquals("Enter email address", Account.error(signUp, R.id.emailContainer));
        assertEquals("Please agree to the terms and conditions", ((TextView) signUp.findViewById(R.id.errorText)).getText().toString());

        Pos.type(signUp, R.id.emailAddressText, "jo@cafe.example");
        Pos.type(signUp, R.id.passwordText, "pw1234");
        Pos.type(signUp, R.id.businessNameText, "Jo's Cafe");
        // The business type is entered as its label from resources; the backend later holds it as
        // COFFEE_SHOP, and the country name as LK.
        Pos.type(signUp, R.id.businessTypeText, signUp.getString(R.string.business_type_coffee_shop));
        Pos.type(signUp, R.id.countryText, "Sri Lanka");
        Pos.click(signUp, R.id.termsAndConditionsCheckbox);
        Pos.click(signUp, R.id.signUpButton);
        Pos.waitFor(signUp::isFinishing);

        Activity intro = Pos.follow();
        assertEquals(OnboardingActivity.class, intro.getClass());
        // Three taps on next reach the last onboarding page, where the chat support text shows and
        // done is offered.
        for (int i = 0; i < 3; i++) {
            Account.tap(intro, "next");
        }
        assertTrue(Pos.texts(intro).contains("Chat support"));
        Account.tap(intro, "done");
        Activity main = Pos.follow();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode()); // MainActivity's post-login setup runs
        String co = "jo_64_cafe_46_example"; // the e-mail address as a safe key
        assertEquals(co, Account.prefs().getString("COMPANY_NAME", null));
        assertEquals("Owner", Account.prefs().getString("USER_NAME", null));
        // The drawer is opened only so that its header joins the texts checked next, which show
        // the business name rather than the company key.
        Account.drawer(main);
        assertTrue(Pos.texts(main).contains("Owner\nJo's Cafe\n"));
        // the company as the backend keeps it
        String company = Pos.post("terminal/token", "clientId=" + co + "&password=pw1234");
        assertTrue(company, company.contains("\"businessType\":\"COFFEE_SHOP\"") && company.contains("\"countryCode\":\"LK\""));
    }
}
