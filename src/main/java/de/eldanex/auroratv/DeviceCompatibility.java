/*
 * Picks the lowest supported SDK level depending on whether the device counts as a Fire TV.
 */
package de.eldanex.auroratv;

/** Minimum SDK: Android 8 in general, SDK 29 (Fire OS 8) on Fire TV. */
final class DeviceCompatibility {
    private static final int DEFAULT_MIN_SDK = 26;
    private static final int FIRE_TV_MIN_SDK = 29;

    static boolean isFireTv(boolean systemFeature, String manufacturer, String model) {
        // A null manufacturer or model simply fails the name check here.
        return systemFeature || ("Amazon".equalsIgnoreCase(manufacturer)
                && model != null && model.startsWith("AFT"));
    }

    static boolean isSupported(int sdk, boolean systemFeature,
                               String manufacturer, String model) {
        // For example, SDK 28 is accepted on an ordinary device (28 ≥ 26) but rejected on a Fire
        // TV (28 < 29).
        return sdk >= (isFireTv(systemFeature, manufacturer, model)
                ? FIRE_TV_MIN_SDK : DEFAULT_MIN_SDK);
    }
}
