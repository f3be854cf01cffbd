/*
 * Robolectric tests that open MainActivity against a faked phone and check what the dashboard
 * shows. Each test first sets state through Device (the module property, the LPA package and its
 * permission, SIM slot 2), then opens the activity, which waits until the first refresh has
 * replaced the loading title. Assertions read private fields by reflection and search the visible
 * view tree for labels. They also check snacks, started intents, dialogs and the clipboard; work
 * that finishes on the worker thread is awaited with Device.waitFor.
 */
package io.github.elteren.esimh4probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void activeModuleWithPrivilegedLpaShowsHealthyDashboard() {
        // An active module plus an LPA holding the permission is the healthy combination. SIM 2 is
        // absent, so the result does not depend on a card.
        Device.module(true);
        Device.installLpa(true);
        Device.sim2(TelephonyManager.SIM_STATE_ABSENT);
        MainActivity a = Device.open();
        assertEquals("实体 eSIM 桥接运行中", Device.text(a, "tvHeroTitle"));
        assertEquals("● 已生效", Device.text(a, "tvBadgeMount"));
        assertEquals("● 已激活", Device.text(a, "tvBadgePhoneHook"));
        assertEquals(View.GONE, ((View) Device.field(a, "cardAlertBanner")).getVisibility());
        assertTrue(Device.<M3Ui.M3Switch>field(a, "switchMasterMode").isChecked());
        assertTrue(Device.row(a, "rowCarrierBridge").toggle.isEnabled());
        String shown = Device.dump(a.getWindow().getDecorView());
        // The version comes from the installed package info, so the dump shows the 3.1.0 set by
        // installLpa.
        assertTrue(shown, shown.contains("小米 LPA 3.1.0"));
        assertTrue(shown, shown.contains("开启系统 eSIM（同步卡槽 2）"));
        assertTrue(shown, shown.contains("打开小米原生 eSIM 管理与写卡"));
        assertTrue(shown, shown.contains("重新识别卡槽 2"));
    }

    @Test
    public void inactiveModuleShowsOffState() {
        // No LPA is installed here, so each package read for it throws and those report fields are
        // missing.
        Device.module(false);
        MainActivity a = Device.open();
        assertEquals("实体 eSIM 桥接已关闭", Device.text(a, "tvHeroTitle"));
        assertEquals("未启用", Device.text(a, "tvSim2Badge"));
        assertEquals("○ 未挂载", Device.text(a, "tvBadgeMount"));
        assertFalse(Device.<M3Ui.M3Switch>field(a, "switchMasterMode").isChecked());
        assertFalse(Device.row(a, "rowTesterApp").toggle.isEnabled());
        assertFalse(((View) Device.field(a, "btnManageEsim")).isEnabled());
        // The LPA isn't installed: its version can't be read, so the field is left out and
        // the dashboard's default shows.
        assertFalse(Device.<JSONObject>field(a, "lastReport").has("lpaVersion"));
        assertTrue(Device.text(a, "tvSim2Meta").startsWith("小米 LPA 未安装"));
    }

    @Test
    public void activeModuleWithoutMountShowsAlertBanner() {
        Device.module(true);
        // The LPA is installed without the permission, so lpaPrivMounted reads false while the
        // module is active.
        Device.installLpa(false);
        MainActivity a = Device.open();
        assertEquals("桥接已开启 · 等待系统挂载", Device.text(a, "tvHeroTitle"));
        assertEquals(View.VISIBLE, ((View) Device.field(a, "cardAlertBanner")).getVisibility());
        assertTrue(Device.text(a, "tvAlertMessage").startsWith("LPA 系统特权挂载未生效"));
    }

    @Test
    public void refreshIconRereadsModuleState() {
        Device.module(true);
        MainActivity a = Device.open();
        assertEquals("桥接已开启 · 等待系统挂载", Device.text(a, "tvHeroTitle"));
        // The property changes after the first refresh, and only a new read picks it up.
        Device.module(false);
        ArrayList<View> icons = new ArrayList<>();
        // The refresh icon has no text, so it is found by its content description.
        a.getWindow().getDecorView().findViewsWithText(icons, "刷新底层诊断",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icons.get(0).performClick();
        // The snack shows at once while the re-read finishes later, hence the wait for the off
        // title.
        assertEquals("已刷新底层挂载与卡槽状态", Device.snack(a));
        Device.waitFor("off state", () -> Device.text(a, "tvHeroTitle").equals("实体 eSIM 桥接已关闭"));
    }

    @Test
    public void simCardButtonsOpenNetworkSettingsAndTester() {
        Device.module(false);
        MainActivity a = Device.open();
        Device.tapButton(a, "移动网络设置");
        assertEquals(Settings.ACTION_NETWORK_OPERATOR_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());

        // No launcher activity is registered for the tester package yet, so the tap only shows a
        // hint.
        Device.tapButton(a, "模拟写卡测试");
        assertEquals("独立测试应用当前已隐藏，可在下方开启「模拟写卡测试」工具", Device.snack(a));

        ComponentName tester = new ComponentName("io.github.elteren.esimh4tester",
                "io.github.elteren.esimh4tester.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the tester makes the same button start that
        // component.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(tester);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(tester, launcher);
        Device.tapButton(a, "模拟写卡测试");
        assertEquals(tester, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void tapOnEnabledRowFlipsItsSwitchAndDisabledRowShowsHint() {
        Device.module(false);
        MainActivity a = Device.open();
        M3Ui.SwitchRow lpaRow = Device.row(a, "rowLpaUriBridge");
        // This row's setting defaults to on, and the row stays usable with the module off, so a
        // tap on the card flips it.
        assertTrue(lpaRow.toggle.isChecked());
        lpaRow.card.performClick();
        assertFalse(lpaRow.toggle.isChecked());

        // The tester row is disabled while the module is off, so a tap shows a hint instead of
        // toggling.
        Device.row(a, "rowTesterApp").card.performClick();
        assertEquals("请先开启上方主桥接服务开关", Device.snack(a));
    }

    @Test
    public void diagnosticsDialogCopiesReport() throws Exception {
        Device.module(false);
        MainActivity a = Device.open();
        Device.tapButton(a, "查看诊断报告");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button copies the report; the test waits for the confirmation snack before
        // reading the clipboard.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitForSnack(a, "脱敏诊断报告已复制到剪贴板");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        JSONObject report = new JSONObject(copied);
        assertFalse(report.getBoolean("moduleActive"));
        // The copied text is the last report pretty-printed with an indent of 2.
        assertEquals(Device.<JSONObject>field(a, "lastReport").toString(2), copied);
    }
}
