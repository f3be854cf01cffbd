/*
 * Test helper: sets the phone state that the app reads (module property, installed LPA, SIM slot 2)
 * and drives MainActivity as a user does, waiting for the worker thread in bounded loops.
 */
package io.github.elteren.esimh4probe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

final class Device {
    private Device() {
    }

    static void module(boolean active) {
        // Writes the property named by EuiccCardReader.PROP_ACTIVE as "1" or "0" for the rest of
        // the test.
        ShadowSystemProperties.override(EuiccCardReader.PROP_ACTIVE, active ? "1" : "0");
    }

    /** Installs com.miui.euicc, holding WRITE_EMBEDDED_SUBSCRIPTIONS when privileged. */
    static void installLpa(boolean privileged) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.miui.euicc";
        // This is the version the healthy-dashboard test expects to see.
        pi.versionName = "3.1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // Only a privileged install lists the permission and marks it granted; otherwise the
        // package exists without it.
        if (privileged) {
            pi.requestedPermissions = new String[]{"android.permission.WRITE_EMBEDDED_SUBSCRIPTIONS"};
            pi.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static void sim2(int state) {
        TelephonyManager tm = RuntimeEnvironment.getApplication()
                .getSystemService(TelephonyManager.class);
        // Slot index 1 is the second SIM slot, because slots are numbered from 0.
        shadowOf(tm).setSimState(1, state);
    }

    /** Runs the main looper's ready tasks until the condition holds, for at most 15 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Allows 15000 ms. Each pass runs the main looper's ready tasks, checks the condition,
        // then sleeps 20 ms so the worker thread can post its results.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // idle() runs only tasks already due; anything the worker posts later is picked up on
            // a following pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so one that becomes true on the last
            // pass still succeeds.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the dashboard and lets its first refresh bind. */
    static MainActivity open() {
        // setup() takes the activity through create, start and resume; the loop then waits until
        // the hero title leaves its loading text.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("first refresh", () -> !text(a, "tvHeroTitle").startsWith("正在读取"));
        return a;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so fields declared in a
            // superclass are not found. Any reflection failure fails the test as an
            // AssertionError.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity a, String field) {
        return ((TextView) field(a, field)).getText().toString();
    }

    static M3Ui.SwitchRow row(Activity a, String field) {
        return field(a, field);
    }

    /** The snack's text while it shows, else "". */
    static String snack(Activity a) {
        TextView snack = field(a, "snackView");
        // A hidden snack counts as empty, so stale text left in a gone view does not satisfy
        // waitForSnack.
        return snack.getVisibility() == View.VISIBLE ? snack.getText().toString() : "";
    }

    static void waitForSnack(Activity a, String expected) {
        waitFor("snack " + expected, () -> snack(a).equals(expected));
    }

    /** Taps the action button whose label is the given text. */
    static void tapButton(Activity a, String label) {
        // The label is a direct child of the LinearLayout that createActionButton builds, so
        // clicking its parent goes through the button's enabled check. A missing label fails the
        // test, and fail throws before the cast is reached.
        View labelView = find(a.getWindow().getDecorView(), label);
        if (labelView == null) fail("no button " + label);
        ((View) labelView.getParent()).performClick();
    }

    private static View find(View v, String text) {
        // Searches depth-first in child order and returns the first TextView whose text equals the
        // label, so duplicate labels resolve to the earliest one.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown text and switch state in the view tree, one per line. */
    static String dump(View v) {
        StringBuilder out = new StringBuilder();
        dump(v, out);
        return out.toString();
    }

    private static void dump(View v, StringBuilder out) {
        // Views that are not VISIBLE are skipped along with their whole subtree, so hidden banners
        // add nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof M3Ui.M3Switch) {
            M3Ui.M3Switch s = (M3Ui.M3Switch) v;
            out.append("  [switch ").append(s.isChecked() ? "on" : "off")
                    .append(s.isEnabled() ? "" : ", disabled").append("]\n");
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), out);
        }
    }
}
