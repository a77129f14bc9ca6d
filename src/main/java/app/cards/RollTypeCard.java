/*
 * Represents one label roll format as a selectable card with a radio button and an image. The view
 * is inflated once on the first getView and cached, so later calls return it unchanged, whatever
 * parent or convertView they pass. The image is set in a task posted to the view, and tapping the
 * image checks the radio. getRadioButton returns null until getView has run.
 */
package app.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;

import app.labels.LabelFormat;

public class RollTypeCard implements AbstractCard {

    private LabelFormat rollType;

    private View rootView;

    private RadioButton rollTypeRadio;

    private ImageView rollTypeImage;

    public RollTypeCard(LabelFormat rollType) {
        this.rollType = rollType;
    }

    private View createView(ViewGroup parent) {
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_roll_type, parent, false);
        rollTypeRadio = (RadioButton) result.findViewById(R.id.rollTypeRadio);
        rollTypeImage = (ImageView) result.findViewById(R.id.rollTypeImage);

        // Lets a tap on the image select this roll type as well as a tap on the radio itself.
        rollTypeImage.setOnClickListener(this::selectRadio);
        // The drawable is set in a runnable posted to the view, not during inflation.
        result.post(this::loadRollImage);

        return result;
    }

    private void selectRadio(View view) {
        rollTypeRadio.setChecked(true);
    }

    private void loadRollImage() {
        rollTypeImage.setImageResource(rollType.drawableRes);
    }

    public RadioButton getRadioButton() {
        return rollTypeRadio;
    }

    public LabelFormat getRollType() {
        return rollType;
    }

    @Override
    public View getCurrentView() {
        return rootView;
    }

    @Override
    public View getView(ViewGroup parent, View convertView) {
        // The first view is kept for the card's whole life, and the convertView argument is never
        // used.
        if (rootView == null) {
            rootView = createView(parent);
        }
        return rootView;
    }
}
