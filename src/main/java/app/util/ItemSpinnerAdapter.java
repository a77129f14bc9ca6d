/*
 * Supplies the entries of an item auto-complete. match builds the list for the typed text, and the
 * filter runs it for each constraint and publishes the result into shown. getCount and getItem
 * read shown instead of ArrayAdapter's own storage, which is why the super constructor gets no
 * objects.
 */
package app.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.alrirel.pos.data.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Item names for the item auto-complete. Typed text matches any part of a name, or a whole
 * barcode; the clear entry always comes first.
 */
public class ItemSpinnerAdapter extends ArrayAdapter<String> {
    private final List<String> names;
    private final Map itemsByBarcode;
    private List<String> shown;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> matched = match(constraint == null ? "" : constraint.toString());
            FilterResults results = new FilterResults();
            results.values = matched;
            results.count = matched.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering runs on the Filter's worker thread; only this method, on the UI
            // thread, replaces shown.
            shown = (List<String>) results.values;
            notifyDataSetChanged();
        }
    };

    public ItemSpinnerAdapter(Context context, int resource, List<String> names, Map itemsByBarcode) {
        super(context, resource);
        this.names = names;
        this.itemsByBarcode = itemsByBarcode;
        // An empty match lists every non-null name, because every string contains "".
        this.shown = match("");
    }

    private List<String> match(String typed) {
        List<String> matched = new ArrayList<>();
        matched.add(StringConstants.getClearInputText());
        // Barcodes must match the typed text exactly. If the barcode item's display name also
        // contains the typed text, it appears twice: once here and once in the loop below.
        Item byBarcode = (Item) itemsByBarcode.get(typed);
        if (byBarcode != null) {
            matched.add(byBarcode.displayName);
        }
        String lowerTyped = typed.toLowerCase();
        for (String name : names) {
            if (name != null && name.toLowerCase().contains(lowerTyped)) {
                matched.add(name);
            }
        }
        return matched;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public String getItem(int position) {
        return shown.get(position);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
