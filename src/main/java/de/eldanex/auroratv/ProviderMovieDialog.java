/*
 * Builds a full-screen Android dialog for one movie channel and fills in provider metadata once it
 * arrives. The constructor lays out the title, a status line, a poster beside a scrollable body,
 * and two buttons, then shows the dialog and starts a lookup through ProviderRepository. The first
 * render uses only the channel's logo and playlist group, and the lookup callback replaces them
 * with provider details, cast and image. close() is the single teardown path, reached from both
 * buttons and from the dismiss listener.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class ProviderMovieDialog implements AutoCloseable {
    private final Activity activity;
    private final ProviderRepository repository;
    private final ProviderImages images;
    private Dialog dialog;
    /**
     * Set once by close(). The lookup callback checks it before it writes to any view.
     */
    private boolean closed;

    ProviderMovieDialog(Activity activity, Vault vault, String profile, Channel channel,
                        Consumer<Channel> play) {
        this.activity = activity;
        repository = new ProviderRepository(activity, vault, profile);
        images = new ProviderImages(activity);
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF141416); root.setPadding(dp(22), dp(16), dp(22), dp(16));
        root.addView(text(channel.name, 24)); TextView status = text("Anbieterinfos werden geladen …", 14); root.addView(status);
        LinearLayout row = new LinearLayout(activity); root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(image, new LinearLayout.LayoutParams(dp(180), dp(270)));
        images.bind(image, channel.logo, dp(180), dp(270));
        ScrollView scroll = new ScrollView(activity); TextView body = text("Playlist: " + channel.group, 18); scroll.addView(body);
        row.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)); root.addView(text("Quelle: dein IPTV-Anbieter", 12));
        LinearLayout buttons = new LinearLayout(activity);
        // Closing first stops the repository and the image loader before playback is handed to the
        // caller's consumer.
        Button watch = new Button(activity); watch.setText("Abspielen"); watch.setOnClickListener(v -> { close(); play.accept(channel); });
        buttons.addView(watch);
        Button back = new Button(activity); back.setText("Zurück"); back.setOnClickListener(v -> close()); buttons.addView(back);
        // The dismiss listener routes every dismissal through close(). When close() itself calls
        // dismiss, the listener's second close() returns at once because closed is already true.
        root.addView(buttons); dialog.setContentView(root); dialog.setOnDismissListener(d -> close()); dialog.show();
        // The window is stretched to fill the screen, and Back gets the first focus rather than
        // Abspielen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); back.requestFocus();
        // ProviderRepository posts this callback through a main-looper Handler, so it may touch
        // views directly. The returned Subscription is not kept, so the lookup is cancelled only
        // through repository.close().
        repository.movie(channel, (info, message) -> {
            if (closed) return; status.setText(message);
            // The poster is rebound only when the provider supplies a non-empty image, so the
            // channel logo stays otherwise.
            if (info != null) { body.setText(info.details() + (info.cast.isEmpty() ? "" : "\n\nBesetzung: " + info.cast)); if (!info.image.isEmpty()) images.bind(image, info.image, dp(180), dp(270)); }
        });
    }

    /**
     * The value is scaled by display density and rounded, e.g. dp(180) at density 2.0 gives 360
     * pixels.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) { TextView t = new TextView(activity); t.setText(value); t.setTextColor(0xFFFFFFFF); t.setTextSize(size); t.setPadding(dp(10), dp(5), dp(10), dp(5)); return t; }
    @Override public void close() {
        if (closed) return; closed = true; repository.close(); images.close();
        // The field is cleared first, and the dialog is dismissed only if it is still showing, so
        // a dialog that is already gone is not dismissed twice.
        Dialog current = dialog; dialog = null; if (current != null && current.isShowing()) current.dismiss();
    }
}
