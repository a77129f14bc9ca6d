/*
 * Shows a four-slide introduction built with the AppIntro library, and every slide shares the same
 * background, title and description colours. Pressing Done or Skip finishes the activity.
 * Finishing returns control to LoginActivity under request code 2, where any result counts as a
 * finished sign-up.
 */
package com.alrirel.pos.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.flexi.pos.steward.R;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;

public class OnboardingActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Each newInstance call takes a title, a description and an image, followed by the
        // background, title and description colours.
        AppIntroFragment pointOfSaleFragment = AppIntroFragment.newInstance(
            getString(R.string.point_of_sale),
            getString(R.string.onboarding_point_of_sale_description),
            R.drawable.restaurant_pos,
            getResources().getColor(android.R.color.background_light),
            getResources().getColor(R.color.theme_primary),
            getResources().getColor(R.color.text_color));

        AppIntroFragment backofficeFragment = AppIntroFragment.newInstance(
            getString(R.string.backoffice),
            getString(R.string.onboarding_backoffice_description),
            R.drawable.backoffice,
            getResources().getColor(android.R.color.background_light),
            getResources().getColor(R.color.theme_primary),
            getResources().getColor(R.color.text_color));

        AppIntroFragment helpFragment = AppIntroFragment.newInstance(
            "Need Help to Setup Your Store?",
            "We can setup your store for you for a small fee. Contact us through our chat support at www.storehelp.example.",
            R.drawable.onboarding,
            getResources().getColor(android.R.color.background_light),
            getResources().getColor(R.color.theme_primary),
            getResources().getColor(R.color.text_color));

        AppIntroFragment chatSupportFragment = AppIntroFragment.newInstance(
            getString(R.string.chat_support),
            getString(R.string.onboarding_get_started_description),
            R.drawable.ic_baseline_contact_support_200,
            getResources().getColor(android.R.color.background_light),
            getResources().getColor(R.color.theme_primary),
            getResources().getColor(R.color.text_color));

        // Slides appear in the order they are added.
        addSlide(pointOfSaleFragment);
        addSlide(backofficeFragment);
        addSlide(helpFragment);
        addSlide(chatSupportFragment);

        showStatusBar(true);

        setColorDoneText(getResources().getColor(R.color.theme_primary));
        setBackArrowColor(getResources().getColor(R.color.theme_primary));
        setNextArrowColor(getResources().getColor(R.color.theme_primary));

        // The selected page dot uses the primary colour and the others use the disabled text
        // colour.
        setIndicatorColor(
            getResources().getColor(R.color.theme_primary),
            getResources().getColor(R.color.disabled_text_color));
    }

    @Override
    protected void onDonePressed(Fragment currentFragment) {

        // super runs first so the library's own done handling completes before the activity
        // closes.
        super.onDonePressed(currentFragment);
        finish();
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {

        super.onSkipPressed(currentFragment);
        finish();
    }
}
