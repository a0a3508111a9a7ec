package de.eldanex.auroratv;

import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * Passes the chosen index, with the captured dialog state, to MainActivity.onCoverageChoice. The
 * fields are stored as given.
 */
public final class CoverageDialogListener implements IntConsumer {
    public final List choices;
    public final List selected;
    public final List rows;
    public final BaseAdapter adapter;
    public final TextView view;
    public final int position;
    public final int count;

    public CoverageDialogListener(List choices, List selected, List rows, BaseAdapter adapter, TextView view, int position, int count) {
        this.choices = choices;
        this.selected = selected;
        this.rows = rows;
        this.adapter = adapter;
        this.view = view;
        this.position = position;
        this.count = count;
    }

    @Override
    public final void accept(int which) {
        MainActivity.onCoverageChoice(choices, selected, rows, adapter, view, position, count, which);
    }
}
