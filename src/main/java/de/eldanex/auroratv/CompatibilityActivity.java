/*
 * Decides at launch whether this device meets the minimum system version, using
 * DeviceCompatibility with the Fire TV feature flag and the build manufacturer and model.
 * Supported devices are sent straight on to MainActivity and this activity closes. Otherwise it
 * builds, in code, a centered German notice with a quit button.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small, localized explanation displayed when the installed OS is too old. */
public final class CompatibilityActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing the system feature lets a Fire TV be recognised even when its manufacturer or
        // model strings would not match the name check.
        boolean fire = getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        if (DeviceCompatibility.isSupported(Build.VERSION.SDK_INT, fire,
                Build.MANUFACTURER, Build.MODEL)) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task instead of
            // stacking a second copy on top of it.
            Intent intent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The return matters because finish() does not stop onCreate, so without it the notice
            // would still be built.
            startActivity(intent); finish(); return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // These padding values are raw pixels, not density-independent units, so they look smaller
        // on dense screens.
        root.setPadding(64, 48, 64, 48);
        root.setBackgroundColor(Color.rgb(20, 20, 22));

        TextView title = new TextView(this);
        title.setText("Fire OS 8 oder neuer erforderlich");
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView description = new TextView(this);
        description.setText("Diese Fire-TV-Version wird nicht unterstützt.\n\nZapFaster IPTV benötigt auf Fire TV mindestens Fire OS 8. Prüfe unter Einstellungen → Mein Fire TV → Info, ob ein Systemupdate verfügbar ist. Ältere Geräte können gegebenenfalls nicht aktualisiert werden.\n\nKompatible Geräte: tv-app.example/kompatibilitaet/");
        description.setTextColor(Color.rgb(210, 207, 204));
        description.setTextSize(18);
        description.setGravity(Gravity.CENTER);
        description.setPadding(0, 32, 0, 32);
        root.addView(description);

        Button close = new Button(this);
        close.setText("Beenden");
        close.setOnClickListener(view -> finish());
        root.addView(close);
        setContentView(root);
        // Focusing the button lets a remote's select key trigger it without first navigating to
        // it.
        close.requestFocus();
    }
}
