/*
 * Runs dashboard actions and direct phone-controller calls against a Robolectric phone and checks
 * the secure settings CardTypeGuard keeps: the card type, the verified EID hash, the eSIM switch
 * and the write options. FakeLpaProvider supplies the probe answer, and each test reads the
 * outcome from snack text, switch state or Settings.Secure, waiting where the work runs in the
 * background. The @Before method leaves the module on, the LPA installed and SIM 2 ready, so tests
 * change only what they need.
 */
package io.github.elteren.esimh4probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The dashboard jobs that go through the phone controller, and the card-type rules under them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCtrlTest {
    /**
     * 64 hex characters, stored as the verified EID hash and returned by the fake provider.
     */
    private static final String HASH = "ab".repeat(32);
    private Context ctx;
    private ContentResolver cr;

    @Before
    public void startController() {
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        // The controller starts CardTypeGuard while the module is off, so no probe runs on its
        // own; each test then sets the phone state.
        Device.module(false);
        ProbeInspector.callPhoneCtrl(ctx, "status", null);
        Device.module(true);
        Device.installLpa(true);
        Device.sim2(TelephonyManager.SIM_STATE_READY);
    }

    /** Card type 1 as the guard left it for an earlier card, with its EID on record. */
    private void publishedEuicc(int esimSwitch) {
        Settings.Secure.putString(cr, CardTypeGuard.KEY_VERIFIED_EID, HASH);
        Settings.Secure.putInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, esimSwitch);
        Settings.Secure.putInt(cr, CardTypeGuard.KEY_CARD_TYPE, 1);
    }

    private void waitForCardType(int expected) {
        // The -2 default matches none of the tested values (-1, 0 and 1), so an unset card type
        // keeps the wait going; -1 itself is a real value, the one written while probes keep
        // failing.
        Device.waitFor("card type " + expected,
                () -> Settings.Secure.getInt(cr, CardTypeGuard.KEY_CARD_TYPE, -2) == expected);
    }

    @Test
    public void systemEsimSwitchIsRefusedOnNormalCardAndReverts() {
        // The provider now says normal while the settings still say eUICC, so the row is enabled
        // but the switch attempt fails.
        FakeLpaProvider.answer("normal", null);
        publishedEuicc(0);
        MainActivity a = Device.open();
        M3Ui.SwitchRow row = Device.row(a, "rowSystemEsim");
        assertTrue(row.toggle.isEnabled());
        row.card.performClick();
        Device.waitForSnack(a, "切换未成功：请确认卡槽 2 已插入实体 eSIM 卡且电话 Hook 正常");
        assertFalse(row.toggle.isChecked());
        // A refused switch leaves the stored eSIM preference at 0.
        assertEquals(0, Settings.Secure.getInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, -1));
    }

    @Test
    public void systemEsimSwitchAndManageEsimEnableVerifiedSim2() {
        // Slot index 1 is SIM 2, as slot indices start at 0; without this subscription enabling
        // fails, as the later manage test shows with its Physical SIM2 subscription unavailable
        // error.
        SubscriptionInfo sim2 = SubscriptionInfoBuilder.newBuilder().setId(7)
                .setIccId("8986001122334455667").setSimSlotIndex(1).buildSubscriptionInfo();
        SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
        shadowOf(sm).setActiveSubscriptionInfos(sim2);
        shadowOf(sm).setAllSubscriptionInfos(sim2);
        FakeLpaProvider.answer("euicc", HASH);
        // A reprobe with the euicc answer publishes card type 1 from a real probe before the
        // dashboard opens.
        ProbeInspector.callPhoneCtrl(ctx, "reprobe", null);
        waitForCardType(1);
        Settings.Secure.putInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, 0);
        MainActivity a = Device.open();
        Device.row(a, "rowSystemEsim").card.performClick();
        Device.waitForSnack(a, "系统 eSIM 与卡槽 2 已同步开启");
        assertTrue(Device.row(a, "rowSystemEsim").toggle.isChecked());
        assertEquals(1, Settings.Secure.getInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, -1));

        // The switch is reset so the manage button must enable eSIM again before the profile list
        // opens.
        Settings.Secure.putInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, 0);
        MainActivity manage = Device.open();
        Device.tapButton(manage, "打开小米原生 eSIM 管理与写卡");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The profile list starts only after the enabling finishes in the background, so the test
        // polls for it.
        Device.waitFor("profile list", () -> shadowOf(manage).peekNextStartedActivity() != null);
        assertEquals("com.miui.euicc.ui.main.ProfileListActivity",
                shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Settings.Secure.getInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, -1));
    }

    @Test
    public void carrierBridgeAndRewriteTextSwitchesWriteSettings() {
        MainActivity a = Device.open();
        Device.row(a, "rowCarrierBridge").card.performClick();
        Device.waitForSnack(a, "已关闭第三方运营商一键写卡授权桥接");
        // The default of 1 makes the assertion fail unless 0 was written.
        assertEquals(0, Settings.Secure.getInt(cr, CardTypeGuard.KEY_CARRIER_BRIDGE, 1));
        assertFalse(CardTypeGuard.isCarrierBridgeEnabled());

        Device.row(a, "rowRewriteText").card.performClick();
        Device.waitForSnack(a, "已恢复系统原始 eSIM 提示文案");
        assertEquals(0, Settings.Secure.getInt(cr, CardTypeGuard.KEY_REWRITE_TEXT, 1));
    }

    @Test
    public void reprobeAnswersNotReadyWhileModuleIsOff() {
        MainActivity a = Device.open();
        Device.tapButton(a, "重新识别卡槽 2");
        Device.waitForSnack(a, "已触发卡槽 2 重新检测");
        // With the module on the reprobe is accepted; once the module is off the same button gets
        // the not-ready reply.
        Device.module(false);
        Device.tapButton(a, "重新识别卡槽 2");
        Device.waitForSnack(a, "请先启用模块并激活电话框架 Hook");
    }

    @Test
    public void manageEsimOpensProfileListOrAsksToEnableEsim() {
        publishedEuicc(1);
        MainActivity a = Device.open();
        Device.tapButton(a, "打开小米原生 eSIM 管理与写卡");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.miui.euicc.ui.main.ProfileListActivity", started.getComponent().getClassName());

        // With the system eSIM switch off, the button asks first; the card has no subscription
        // here, so enabling fails.
        FakeLpaProvider.answer("euicc", HASH);
        publishedEuicc(0);
        MainActivity off = Device.open();
        Device.tapButton(off, "打开小米原生 eSIM 管理与写卡");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统 eSIM 开关当前已关闭", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitForSnack(off, "唤醒卡槽 2 失败：请确认电话框架 Hook 已激活");
        // Called directly, set_esim_state reports why enabling failed: SIM 2 has no subscription
        // here.
        android.os.Bundle reply = ProbeInspector.callPhoneCtrl(ctx, "set_esim_state", enabled(true));
        assertEquals("Physical SIM2 subscription unavailable", reply.getString("error"));
    }

    @Test
    public void manageEsimGatesOnLastReport() throws Exception {
        // Card type 0 disables the manage button before the activity opens.
        Settings.Secure.putInt(cr, CardTypeGuard.KEY_CARD_TYPE, 0);
        MainActivity a = Device.open();
        assertFalse(Device.<android.view.View>field(a, "btnManageEsim").isEnabled());
        // The disabled button cannot be clicked, so the private method is called by reflection to
        // check its own guard message.
        java.lang.reflect.Method open = MainActivity.class.getDeclaredMethod("openNativeEsimManager");
        open.setAccessible(true);
        open.invoke(a);
        assertEquals("卡槽 2 当前未插入实体 eSIM 卡（普通卡安全隔离保护中）", Device.snack(a));
    }

    private static android.os.Bundle enabled(boolean on) {
        // Extras for set_esim_state: the target state under the key enabled.
        android.os.Bundle b = new android.os.Bundle();
        b.putBoolean("enabled", on);
        return b;
    }

    @Test
    public void emptySlotGivesNormalAndVerifiedEuiccGivesOne() {
        Device.sim2(TelephonyManager.SIM_STATE_ABSENT);
        // The probe result is written in the background, hence the wait after each reprobeNow.
        CardTypeGuard.reprobeNow(ctx);
        waitForCardType(0);

        FakeLpaProvider.answer("euicc", HASH);
        Device.sim2(TelephonyManager.SIM_STATE_READY);
        CardTypeGuard.reprobeNow(ctx);
        waitForCardType(1);
        // A confirmed eUICC also records the provider's EID hash as verified, and isEuicc then
        // reports true.
        assertEquals(HASH, Settings.Secure.getString(cr, CardTypeGuard.KEY_VERIFIED_EID));
        assertTrue(CardTypeGuard.isEuicc(ctx));
    }

    @Test
    public void failedProbesAreRetriedThenTreatedAsNormal() {
        FakeLpaProvider.answer("unknown", null);
        Settings.Secure.putInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, 1);
        CardTypeGuard.reprobeNow(ctx);
        // An unknown answer first writes -1, the still-identifying value.
        waitForCardType(-1);
        // Four retries wait 1.5 + 3 + 5 + 8 s before the card counts as normal.
        long deadline = System.currentTimeMillis() + 30000;
        while (Settings.Secure.getInt(cr, CardTypeGuard.KEY_CARD_TYPE, -2) != 0) {
            assertTrue("no fallback to normal", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The fallback is not a confirmed normal card, so the eSIM preference stays.
        assertEquals(1, Settings.Secure.getInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, -1));
    }

    @Test
    public void unknownActionIsRefused() {
        android.os.Bundle reply = ProbeInspector.callPhoneCtrl(ctx, "format_card", null);
        assertFalse(reply.getBoolean("ok"));
        assertEquals("unknown action: format_card", reply.getString("error"));
    }
}
