/*
 * Decides in onCreate whether to forward an LPA request to the eSIM package's activities, and
 * finishes itself whether or not it forwards. The card type comes from a secure setting, or from a
 * ProbeInspector status call when the setting is unset. Forwarding needs both an active module and
 * card type 1. An activation code found in the incoming Intent opens the activation screen with
 * that code; without one, the capture screen opens.
 */
package io.github.elteren.esimh4probe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.euicc.DownloadableSubscription;
import android.widget.Toast;

/** Forwards LPA requests to the MIUI eSIM pages when card slot 2 holds a usable eUICC. */
public final class LpaBridgeActivity extends Activity {
    private static final String ACTIVE_STATUS_ACTIVITY =
        "com.miui.euicc.ui.active.ActiveStatusActivity";

    private static final String CAPTURE_ACTIVITY =
        "com.miui.euicc.ui.active.CaptureActivity";

    private static final String LPA_PACKAGE = "com.miui.euicc";

    private static final String EXTRA_DOWNLOADABLE_SUB =
        "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_DOWNLOADABLE_SUBSCRIPTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The default -2 marks an unset setting; only then is the ProbeInspector call made,
            // and a null or not-ok reply counts as card type 0.
            int cardType = Settings.Secure.getInt(
                getContentResolver(), CardTypeGuard.KEY_CARD_TYPE, -2);
            Bundle cached = null;
            if (cardType == -2) {
                cached = ProbeInspector.callPhoneCtrl(this, "status", null);
                if (cached != null && cached.getBoolean("ok", false)) {
                    cardType = cached.getInt("card_type", 0);
                } else {
                    cardType = 0;
                }
            }

            // Only card type 1 with the module active goes on; type -1 with the module active gets
            // the first message, every other case the second, and the result is RESULT_CANCELED.
            if (!EuiccCardReader.isModuleActive() || cardType != 1) {
                String msg = (EuiccCardReader.isModuleActive() && cardType == -1)
                    ? "正在识别卡槽2中的SIM卡类型，请稍候重试"
                    : "卡槽2未检测到可用eSIM卡或模块未启用";
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            String activationCode = extractActivationCode(getIntent());
            Intent out = new Intent();
            // A non-empty code goes to ACTIVE_STATUS_ACTIVITY with the code and fixed type,
            // channel and operate extras; otherwise CAPTURE_ACTIVITY opens with no extras.
            if (activationCode != null && !activationCode.isEmpty()) {
                out.setComponent(new ComponentName(LPA_PACKAGE, ACTIVE_STATUS_ACTIVITY));
                out.putExtra("com.miui.euicc.extra.ACTIVATE_TYPE", "activate_manual");
                out.putExtra("com.miui.euicc.extra.ACTIVATE_CODE", activationCode);
                out.putExtra("com.miui.euicc.extra.ACTIVATE_CHANNEL", "lpa");
                out.putExtra("com.miui.euicc.extra.OPERATE_TYPE", "manual");
            } else {
                out.setComponent(new ComponentName(LPA_PACKAGE, CAPTURE_ACTIVITY));
            }
            out.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(out);
            // RESULT_OK is set only once startActivity returns; if it throws, the catch shows the
            // exception's class name and sets RESULT_CANCELED.
            setResult(RESULT_OK);
        } catch (Throwable t) {
            try {
                Toast.makeText(this,
                        "无法调起小米 eSIM 写卡页面: " + t.getClass().getSimpleName(),
                        Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            } finally {
                // Finish even if showing the toast fails.
                finish();
            }
            return;
        }
        finish();
    }

    /**
     * Checks sources in a fixed order and returns the first trimmed match: the data URI if it
     * looks like a code, the ACTIVATE_CODE extra if not blank (without a format check), EXTRA_TEXT
     * if it looks like a code, then a DownloadableSubscription's encoded code. Returns null when
     * none yields one.
     */
    private static String extractActivationCode(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        if (data != null) {
            String candidate = data.toString();
            if (isActivationCode(candidate)) {
                return candidate.trim();
            }
        }
        String extraCode = intent.getStringExtra("com.miui.euicc.extra.ACTIVATE_CODE");
        if (extraCode != null && !extraCode.trim().isEmpty()) {
            return extraCode.trim();
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (isActivationCode(text)) {
            return text.trim();
        }
        // The typed getParcelableExtra overload exists only from API 33; catching Throwable also
        // covers its absence and any unparcelling error.
        try {
            DownloadableSubscription sub = intent.getParcelableExtra(
                EXTRA_DOWNLOADABLE_SUB, DownloadableSubscription.class);
            if (sub != null) {
                String code = sub.getEncodedActivationCode();
                if (code != null && !code.trim().isEmpty()) {
                    return code.trim();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * After trimming, a value counts if it starts with LPA: in any letter case, such as lpa:1$...,
     * or with 1$ exactly.
     */
    private static boolean isActivationCode(String value) {
        if (value == null) {
            return false;
        }
        String candidate = value.trim();
        return candidate.regionMatches(true, 0, "LPA:", 0, 4) || candidate.startsWith("1$");
    }
}
