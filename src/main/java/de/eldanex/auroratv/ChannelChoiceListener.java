package de.eldanex.auroratv;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Passes the chosen index, together with the captured store, channel and labels, to
 * MainActivity.onChannelChoice. It adds no logic of its own.
 */
public final class ChannelChoiceListener implements IntConsumer {
    public final MainActivity activity;
    public final ChannelStore store;
    public final String key;
    public final List choices;
    public final Consumer consumer;
    public final String name;
    public final boolean enabled;
    public final Channel channel;
    public final String label;

    public ChannelChoiceListener(MainActivity activity, ChannelStore store, String key, List choices, Consumer consumer, String name, boolean enabled, Channel channel, String label) {
        this.activity = activity;
        this.store = store;
        this.key = key;
        this.choices = choices;
        this.consumer = consumer;
        this.name = name;
        this.enabled = enabled;
        this.channel = channel;
        this.label = label;
    }

    @Override
    public final void accept(int i) {
        MainActivity.onChannelChoice(activity, store, key, choices, consumer, name, enabled, channel, label, i);
    }
}
