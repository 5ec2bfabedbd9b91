package net.fenmeno.voicenotes;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;

/** One answer to "may I do this now?" from battery, power saver,
 *  thermal status and audio activity.  A pure-logic core plus a
 *  sticky read of the battery Intent. */
public final class Pressure {

    /**
     * Declaration order is severity order, and allowed() and why() compare ordinals, so do not
     * reorder.
     */
    public enum Level { NORMAL, CONSERVE, CRITICAL }

    private Pressure() { }

    /** Pure decision core.  {@code pct} is 0..100 (-1 unknown);
     *  {@code thermal} is PowerManager.THERMAL_STATUS_*: 3 or more is
     *  critical, 2 conserves.  Charging lifts the battery limits. */
    static Level decide(boolean powerSave, int pct, boolean charging,
                        int thermal) {
        // Thermal 3 or more is critical even while charging. Examples: 10% and not charging is
        // CRITICAL, 20% is CONSERVE. -1 (unknown) never triggers a battery limit.
        if (thermal >= PowerManager.THERMAL_STATUS_SEVERE || (!charging && pct >= 0 && pct < 15)) {
            return Level.CRITICAL;
        }
        // Power saver and thermal 2 conserve even while charging.
        if (powerSave || thermal >= PowerManager.THERMAL_STATUS_MODERATE
                || (!charging && pct >= 0 && pct < 30)) {
            return Level.CONSERVE;
        }
        return Level.NORMAL;
    }

    /** Current level.  Framework failures fail open. */
    public static Level level(Context c) {
        boolean powerSave = false;
        int thermal = PowerManager.THERMAL_STATUS_NONE;
        try {
            // On any failure the defaults stay: no power saver and thermal 0.
            PowerManager pm = c.getSystemService(PowerManager.class);
            powerSave = pm.isPowerSaveMode();
            thermal = pm.getCurrentThermalStatus();
        } catch (Exception e) { /* fail open */ }

        int pct = -1;
        boolean charging = false;
        try {
            // registerReceiver(null, filter) = a sticky read: cheap.
            Intent i = c.getApplicationContext().registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i != null) {
                int level = i.getIntExtra(
                        BatteryManager.EXTRA_LEVEL, -1);
                int scale = i.getIntExtra(
                        BatteryManager.EXTRA_SCALE, 100);
                // Example: level 45 with scale 50 gives 90. Math.max(1, scale) prevents division
                // by zero when scale is 0.
                pct = level < 0 ? -1 : level * 100 / Math.max(1, scale);
                // Charging or full.
                try {
                    int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL;
                } catch (Exception ignored) { /* keep false */ }
            }
        } catch (Exception e) { /* keep unknown, fail open */ }

        return decide(powerSave, pct, charging, thermal);
    }

    /** True when the current level is at or below {@code allowed}. */
    public static boolean allowed(Context c, Level allowed) {
        // Example: allowed(c, CONSERVE) is true at NORMAL or CONSERVE and false at CRITICAL.
        return level(c).ordinal() <= allowed.ordinal();
    }

    /** True when audio is playing or any app is recording.  Fails
     *  open to false on any error. */
    public static boolean busy(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            return am.isMusicActive()
                    || !am.getActiveRecordingConfigurations().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** True while any app is capturing audio.  Fails open to false. */
    public static boolean recording(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            return !am.getActiveRecordingConfigurations().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** A short phrase for the log: why something may not run now
     *  ("" if nothing stops it). */
    public static String why(Context c, Level min) {
        Level now = level(c);
        // The level is checked before audio activity, so a power reason wins when both apply.
        if (now.ordinal() > min.ordinal()) {
            return now == Level.CRITICAL
                    ? "battery low or phone hot" : "battery saver / low battery";
        }
        if (busy(c)) {
            return "something is playing or recording";
        }
        return "";
    }
}
