/*
 * Shows watchlist rows of {name, id} with a checkbox each and keeps the checked ids in a set that
 * starts from the user's saved WATCH_IDS_NEW value. The filter screen reads that set back on
 * Apply. Row 0 is a select-all switch: checking it adds every id, unchecking clears the set, and
 * either change redraws the list. Other rows add or remove their own id and tint their background.
 * When the selection crosses the point where all other rows are checked, the row-0 id is added or
 * removed so the switch stays in step.
 */
package com.zenlabex.neoface.watch.search.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WatchlistAdapter extends ArrayAdapter<String[]> {

    /**
     * The constructor replaces this with a copy of the saved set. Because this empty set is passed
     * as the default, no saved value means an empty selection.
     */
    private Set<String> selectedIds = new HashSet<String>();
    Context ctx;

    public WatchlistAdapter(Context context, List<String[]> objects) {
        // The base adapter gets its own new list and addAll copies the rows into it, so the
        // caller's list is kept separate.
        super(context, R.layout.view_watchlist_item, R.id.textView, new ArrayList<String[]>());
        addAll(objects);
        ctx = context;

        SharedPreferences preferences = PreferenceUtil.getPreferences(context, true);
        String user = preferences.getString("USER", null);
        // Copied into a new HashSet because a set returned by SharedPreferences must not be
        // modified.
        selectedIds = new HashSet<String>(preferences.getStringSet(
                user + "WATCH_IDS_NEW", selectedIds));
        clearSelectedIds();
    }

    // Drops stored ids that are no longer in the list
    private void clearSelectedIds() {
        // Ids are the second element of each row. The all row contributes its own id, so a saved
        // all marker survives the trim.
        List<String> ids = new ArrayList<String>(getCount());
        for (int i = 0; i < getCount(); i++) {
            ids.add(getItem(i)[1]);
        }
        selectedIds.retainAll(ids);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Every row is inflated anew and convertView is ignored, so checkbox state, colour and
        // listeners are rebuilt from selectedIds each time. This is how notifyDataSetChanged
        // refreshes every checkbox.
        final View view = inflater.inflate(R.layout.view_watchlist_item, parent, false);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(getItem(position)[0]);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        // The checked state is set before any listener is attached, so restoring it does not fire
        // the listeners below.
        if (selectedIds.contains(getItem(position)[1])) {
            checkBox.setChecked(true);
            view.setBackgroundColor(getContext().getResources().getColor(R.color.selected_watchlist_color));
        }

        // The first item toggles all watchlists
        if(position == 0){
            // Changing the whole set and then calling notifyDataSetChanged redraws every row from
            // selectedIds, rather than toggling each checkbox.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        for(int i=0;i<getCount();i++){
                            String id = getItem(i)[1];
                            selectedIds.add(id);
                        }
                    } else {
                        selectedIds.clear();
                    }
                    notifyDataSetChanged();
                }
            });
        }else {
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String id = getItem(position)[1];
                    if (isChecked) {
                        selectedIds.add(id);
                        view.setBackgroundColor(getContext().getResources().getColor(R.color.selected_watchlist_color));
                        // Example with rows all, A and B (count 3): checking B while A is selected
                        // gives size 2, which equals count-1. The all id is then added, and the
                        // list redraws with every box checked.
                        if(selectedIds.size()==getCount()-1){
                            selectedIds.add(getItem(0)[1]);
                            notifyDataSetChanged();
                        }
                    } else {
                        selectedIds.remove(id);
                        view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                        // Example: unchecking A when all three ids were selected leaves size 2, so
                        // the all id is dropped and row 0 redraws unchecked.
                        if(selectedIds.size()==getCount()-1){
                            selectedIds.remove(getItem(0)[1]);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * Returns the field itself, not a copy; the filter screen stores it on Apply.
     */
    public Set<String> getSelectedIds() {
        return selectedIds;
    }

}
