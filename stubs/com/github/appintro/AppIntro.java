// Stand-in for AppIntro 6 (com.github.appintro.AppIntro): an activity that shows the slides added
// with addSlide one at a time, with skip, back, next and done buttons and page dots under them.
// Its views are built in code.
package com.github.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppIntro extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(AppIntro.class);
    private static final String STATE_POSITION = "appIntroPosition";
    // A fixed id, so fragments restored after recreation find their container again.
    private static final int CONTAINER_ID = android.R.id.tabcontent;

    private final List<Fragment> slides = new ArrayList<>();
    private int position;
    private int selectedIndicatorColor = Color.DKGRAY;
    private int unselectedIndicatorColor = Color.LTGRAY;
    private LinearLayout indicator;
    private TextView skipButton;
    private TextView backButton;
    private TextView nextButton;
    private TextView doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION);
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        skipButton = addButton(bar, "SKIP", "skip", v -> onSkipPressed(slides.get(position)));
        backButton = addButton(bar, "\u2039", "back", v -> showSlide(position - 1));
        indicator = new LinearLayout(this);
        indicator.setGravity(Gravity.CENTER);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nextButton = addButton(bar, "\u203a", "next", v -> showSlide(position + 1));
        doneButton = addButton(bar, "DONE", "done", v -> onDonePressed(slides.get(position)));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private TextView addButton(LinearLayout bar, String text, String description, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setContentDescription(description);
        button.setTextSize(20);
        button.setPadding(32, 24, 32, 24);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }

    protected void addSlide(Fragment slide) {
        slides.add(slide);
        if (slides.size() - 1 == position) {
            showSlide(position);
        } else {
            updateControls();
        }
    }

    /**
     * Slides change only through the buttons, by replacing the fragment, while the library keeps
     * them in a pager that the user can also swipe.
     */
    private void showSlide(int index) {
        position = index;
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, slides.get(index)).commit();
        updateControls();
    }

    private void updateControls() {
        boolean last = position == slides.size() - 1;
        skipButton.setVisibility(last ? View.GONE : View.VISIBLE);
        backButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        indicator.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            TextView dot = new TextView(this);
            dot.setText("\u25cf");
            dot.setPadding(8, 0, 8, 0);
            dot.setTextColor(i == position ? selectedIndicatorColor : unselectedIndicatorColor);
            indicator.addView(dot);
        }
    }

    protected void onSkipPressed(Fragment currentFragment) {
        log.info("Intro skipped at slide {}", position);
    }

    protected void onDonePressed(Fragment currentFragment) {
        log.info("Intro done at slide {}", position);
    }

    protected void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    protected void setBackArrowColor(int color) {
        backButton.setTextColor(color);
    }

    protected void setNextArrowColor(int color) {
        nextButton.setTextColor(color);
    }

    protected void setIndicatorColor(int selectedColor, int unselectedColor) {
        selectedIndicatorColor = selectedColor;
        unselectedIndicatorColor = unselectedColor;
        updateControls();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }
}
