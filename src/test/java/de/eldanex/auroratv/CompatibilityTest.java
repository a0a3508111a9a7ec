/*
 * Checks the start gate activity under Robolectric. With the default emulated build it forwards to
 * MainActivity and finishes. With SDK 28 and maker "Amazon", model "AFTMM" it stays on screen and
 * shows a notice whose close button finishes it. The rule DeviceCompatibility.isSupported is also
 * called directly with an explicit SDK level, feature flag, maker and model.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The start gate: a supported device goes on to the main screen, an old Fire TV sees the notice. */
@RunWith(RobolectricTestRunner.class)
public class CompatibilityTest {
    @Test public void aSupportedDeviceGoesOnToTheMainScreen() {
        // setup() runs create, start and resume, so the gate has already decided by the time get
        // returns.
        CompatibilityActivity gate = Robolectric.buildActivity(CompatibilityActivity.class).setup().get();
        Intent next = Shadows.shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test public void anOldFireTvSeesTheNoticeAndCanLeave() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field changed by reflection. The finally block restores the
        // saved value so that later tests in the same process see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        CompatibilityActivity gate;
        try {
            // The activity must be built while the changed build values are in place, because the
            // check runs during setup.
            gate = Robolectric.buildActivity(CompatibilityActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(Shadows.shadowOf(gate).getNextStartedActivity());
        // The notice is read by child position: index 0 is the heading and index 2 the close
        // button, so reordering its views breaks these asserts.
        LinearLayout notice = (LinearLayout) Shadows.shadowOf(gate).getContentView();
        assertEquals("Fire OS 8 oder neuer erforderlich", ((TextView) notice.getChildAt(0)).getText().toString());
        Button close = (Button) notice.getChildAt(2);
        assertEquals("Beenden", close.getText().toString());
        close.performClick();
        assertTrue(gate.isFinishing());
    }

    @Test public void theSdkLimitIsHigherOnFireTvThanElsewhere() {
        // SDK 28 passes on other devices but not on a Fire TV, known by feature or by maker and model.
        assertTrue(DeviceCompatibility.isSupported(28, false, "Google", "Chromecast"));
        assertTrue(!DeviceCompatibility.isSupported(28, true, "Google", "Chromecast"));
        // The lowercase maker still counts as Fire TV, so the maker match ignores case.
        assertTrue(!DeviceCompatibility.isSupported(28, false, "amazon", "AFTKA"));
        // A null model with maker Amazon is not treated as a Fire TV, so SDK 28 passes.
        assertTrue(DeviceCompatibility.isSupported(28, false, "Amazon", null));
        // SDK 25 fails even off Fire TV, so the general limit lies above 25.
        assertTrue(!DeviceCompatibility.isSupported(25, false, "Google", "Chromecast"));
        assertTrue(DeviceCompatibility.isSupported(29, false, "Amazon", "AFTKA"));
    }
}
