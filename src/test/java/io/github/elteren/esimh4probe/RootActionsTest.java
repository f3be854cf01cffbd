/*
 * Drives the root-backed dashboard switches, the master switch and the umount guard, and waits for
 * the snack or dialog each one ends in.
 */
package io.github.elteren.esimh4probe;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs with stubs/ first on PATH, so su and action.sh are the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RootActionsTest {

    @Test
    public void masterSwitchOnShowsActiveNowAndOffShowsOffApplied() {
        // With the module off, toggling the master switch turns the bridge on; with it on, the
        // toggle turns it off and reports in a dialog instead of a snack.
        Device.module(false);
        MainActivity a = Device.open();
        M3Ui.M3Switch master = Device.field(a, "switchMasterMode");
        master.performUserToggle();
        Device.waitForSnack(a, "实体 eSIM 桥接服务已即时开启");

        Device.module(true);
        MainActivity active = Device.open();
        Device.<M3Ui.M3Switch>field(active, "switchMasterMode").performUserToggle();
        Device.waitFor("off dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing();
        });
        assertEquals("已关闭桥接服务",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void umountGuardSwitchEndsInSuccessSnack() {
        Device.module(true);
        // The guard row runs with the module on and the LPA installed.
        Device.installLpa(true);
        MainActivity a = Device.open();
        M3Ui.SwitchRow guard = Device.row(a, "rowUmountGuard");
        guard.card.performClick();
        Device.waitForSnack(a, "已开启内核 umount 卸载免疫（系统更新层已同步）");
    }
}
