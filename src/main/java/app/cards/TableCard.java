/*
 * Shows a table's number and who is serving it: a red "free" label when no steward is set,
 * otherwise the steward's name on green. Each getView inflates a new view and keeps it for
 * getCurrentView.
 */
package app.cards;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.Table;

public class TableCard implements AbstractCard {
    protected Table table;
    protected View currentView;

    public TableCard(Table table) {
        this.table = table;
    }

    private View bindView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_table, parent, false);
        TextView tableNumberText = (TextView) view.findViewById(R.id.tableNumberText);
        TextView servingStewardText = (TextView) view.findViewById(R.id.servingStewardText);
        View servingStewardTextContainer = view.findViewById(R.id.servingStewardTextContainer);

        tableNumberText.setText(String.valueOf(table.tableNumber));

        // A null or empty steward both count as free and pick the free string and red; a set name
        // is shown on green.
        boolean isEmpty = TextUtils.isEmpty(table.servingSteward);
        String text = isEmpty ? parent.getContext().getString(R.string.free) : table.servingSteward;
        servingStewardText.setText(text);

        int color = parent.getResources().getColor(isEmpty ? R.color.red : R.color.green);
        servingStewardTextContainer.setBackgroundColor(color);

        return view;
    }

    public Table getTable() {
        return table;
    }

    @Override
    public View getCurrentView() {
        return currentView;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        currentView = bindView(viewGroup);
        return currentView;
    }
}
