/*
 * Checks that turning on the dashboard master switch, when no su can be run, shows the root
 * permission dialog and leaves the switch off.
 */
package io.github.elteren.esimh4probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in its own surefire execution, whose PATH holds no su. */
@RunWith(RobolectricTestRunner.class)
public class NoSuTest {

    @Test
    public void missingSuOpensRootDialogAndRevertsSwitch() {
        Device.module(false);
        MainActivity a = Device.open();
        M3Ui.M3Switch master = Device.field(a, "switchMasterMode");
        master.performUserToggle();
        // The dialog is polled for because it can appear after performUserToggle returns.
        Device.waitFor("root dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing();
        });
        assertEquals("需要授予 Root 控制权限",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The toggle is undone, so the switch does not show a mode that was never applied.
        assertFalse(master.isChecked());
    }
}
