/*
 * Holds the values one channel-choice prompt needs and, when an index is chosen, hands them with
 * that index to MainActivity.onChannelChoice. The constructor stores the given references without
 * copying, so later changes to the choices list are seen when accept runs.
 */
package de.eldanex.auroratv;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class ChannelChoiceListener implements IntConsumer {
    public final MainActivity activity;
    public final ChannelStore store;
    public final String id;
    public final List choices;
    public final Consumer refresh;
    public final String profile;
    public final boolean favourite;
    public final Channel channel;
    public final String bouquet;

    public ChannelChoiceListener(MainActivity activity, ChannelStore store, String id, List choices, Consumer refresh, String profile, boolean favourite, Channel channel, String bouquet) {
        this.activity = activity;
        this.store = store;
        this.id = id;
        this.choices = choices;
        this.refresh = refresh;
        this.profile = profile;
        this.favourite = favourite;
        this.channel = channel;
        this.bouquet = bouquet;
    }

    @Override
    public final void accept(int which) {
        // Arguments go in constructor order with the chosen index last; no range check on it
        // happens here.
        MainActivity.onChannelChoice(activity, store, id, choices, refresh, profile, favourite, channel, bouquet, which);
    }
}
