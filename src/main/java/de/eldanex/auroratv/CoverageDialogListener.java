/*
 * Holds the values one coverage-choice prompt needs and, given a chosen index, passes them with
 * that index to MainActivity.onCoverageChoice. The lists, adapter and summary view are stored as
 * references, not copies.
 */
package de.eldanex.auroratv;

import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

public final class CoverageDialogListener implements IntConsumer {
    public final List choices;
    public final List selected;
    public final List labels;
    public final BaseAdapter adapter;
    public final TextView summary;
    public final int choiceCount;
    public final int customCount;

    public CoverageDialogListener(List choices, List selected, List labels, BaseAdapter adapter, TextView summary, int choiceCount, int customCount) {
        this.choices = choices;
        this.selected = selected;
        this.labels = labels;
        this.adapter = adapter;
        this.summary = summary;
        this.choiceCount = choiceCount;
        this.customCount = customCount;
    }

    @Override
    public final void accept(int which) {
        // The two counts and the index are forwarded unchanged; this class never reads or changes
        // the lists itself.
        MainActivity.onCoverageChoice(choices, selected, labels, adapter, summary, choiceCount, customCount, which);
    }
}
