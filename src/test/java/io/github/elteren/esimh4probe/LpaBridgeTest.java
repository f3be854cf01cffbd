/*
 * Drives LpaBridgeActivity with VIEW and SEND intents under Robolectric and checks where it
 * forwards them: the activation page in com.miui.euicc with the code and fixed extras, the capture
 * page when there is no code, or a cancel with a toast when the module or card type forbids it.
 * Card type is set by writing xiaomi_esim_h4_card_type to Settings.Secure before launch, and the
 * last test checks that the dashboard row can turn the bridge activity off.
 */
package io.github.elteren.esimh4probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LpaBridgeTest {
    private static final String ACTIVE_STATUS = "com.miui.euicc.ui.active.ActiveStatusActivity";
    private static final String CODE = "com.miui.euicc.extra.ACTIVATE_CODE";

    /**
     * The bridge reads this secure setting; 1 is the value every forwarding test uses.
     */
    private static void cardType(int type) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "xiaomi_esim_h4_card_type", type);
    }

    private static LpaBridgeActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so any forward or finish has
        // already happened when the instance is returned.
        return Robolectric.buildActivity(LpaBridgeActivity.class, intent).setup().get();
    }

    /**
     * A refusal shows the given toast, sets RESULT_CANCELED, starts no activity and finishes.
     */
    private static void assertCanceled(LpaBridgeActivity a, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void lpaUriOpensActivationPageWithCode() {
        Device.module(true);
        cardType(1);
        LpaBridgeActivity a = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("LPA:1$smdp.example.com$ABC")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName("com.miui.euicc", ACTIVE_STATUS), out.getComponent());
        // The whole LPA: string is passed on unchanged as the activation code.
        assertEquals("LPA:1$smdp.example.com$ABC", out.getStringExtra(CODE));
        assertEquals("activate_manual", out.getStringExtra("com.miui.euicc.extra.ACTIVATE_TYPE"));
        assertEquals("lpa", out.getStringExtra("com.miui.euicc.extra.ACTIVATE_CHANNEL"));
        assertEquals("manual", out.getStringExtra("com.miui.euicc.extra.OPERATE_TYPE"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void intentWithoutCodeOpensCapturePage() {
        Device.module(true);
        cardType(1);
        // An ACTION_VIEW intent with no data carries no code, so the bridge opens the capture page
        // instead of the activation page.
        LpaBridgeActivity a = launch(new Intent(Intent.ACTION_VIEW));
        assertEquals(new ComponentName("com.miui.euicc", "com.miui.euicc.ui.active.CaptureActivity"),
                shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void inactiveModuleCancelsWithNoCardToast() {
        Device.module(false);
        cardType(1);
        LpaBridgeActivity a = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("LPA:1$smdp.example.com$ABC")));
        assertCanceled(a, "卡槽2未检测到可用eSIM卡或模块未启用");
    }

    @Test
    public void unsetCardTypeAsksStatusAndCancelsWhileIdentifying() {
        // With slot 1's state unknown, any write CardTypeGuard makes in the background is -1,
        // the same answer the status call gives for the unset setting.
        Device.sim2(TelephonyManager.SIM_STATE_UNKNOWN);
        Device.module(true);
        LpaBridgeActivity a = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("LPA:1$smdp.example.com$ABC")));
        assertCanceled(a, "正在识别卡槽2中的SIM卡类型，请稍候重试");
    }

    @Test
    public void sendSkipsBlankCodeExtraAndUsesTrimmedText() {
        Device.module(true);
        cardType(1);
        // The blank code extra is skipped, and the spaces around EXTRA_TEXT are trimmed before it
        // becomes the code.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(CODE, "   ")
                .putExtra(Intent.EXTRA_TEXT, " LPA:1$x$y ");
        Intent out = shadowOf(launch(send)).getNextStartedActivity();
        assertEquals(ACTIVE_STATUS, out.getComponent().getClassName());
        assertEquals("LPA:1$x$y", out.getStringExtra(CODE));
    }

    @Test
    public void dashboardRowReleasesLpaLinks() {
        Device.module(false);
        MainActivity a = Device.open();
        // With the module off, clicking the row disables LpaBridgeActivity in the package manager
        // and records 0 under xiaomi_esim_h4_lpa_uri_bridge.
        Device.row(a, "rowLpaUriBridge").card.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                a.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(a, LpaBridgeActivity.class)));
        Device.waitForSnack(a, "已释放 LPA:// 链接接管（可交由其他写卡工具处理）");
        // The -1 default makes an unwritten setting fail this check.
        assertEquals(0, Settings.Secure.getInt(a.getContentResolver(),
                "xiaomi_esim_h4_lpa_uri_bridge", -1));
    }
}
