/*
 * Reads the device state that the dashboard shows into one JSON report, and calls the phone
 * controller. Each report field is read on its own: a part that throws is left out of the report,
 * and the reader then applies its default. The report holds flags, states and versions only, no
 * EID, ICCID or hash, so it can be copied as the redacted diagnostics report.
 */
package io.github.elteren.esimh4probe;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;
import android.util.Log;

import org.json.JSONObject;

final class ProbeInspector {
    /** Authority of PhoneCtrlProvider, the controller that callPhoneCtrl talks to. */
    static final String PHONE_CTRL_AUTHORITY = "io.github.elteren.esimh4probe.phonectrl";

    private static final Uri PHONE_CTRL_URI = Uri.parse("content://" + PHONE_CTRL_AUTHORITY);
    private static final String TAG = "EsimH4Probe";
    private static final String LPA_PACKAGE = "com.miui.euicc";
    private static final String TESTER_PACKAGE = "io.github.elteren.esimh4tester";
    private static final String WRITE_EMBEDDED_SUBSCRIPTIONS =
            "android.permission.WRITE_EMBEDDED_SUBSCRIPTIONS";

    /** One field of the report; it may throw, which leaves the field out. */
    private interface Part {
        Object read() throws Exception;
    }

    private ProbeInspector() {
    }

    private static void put(JSONObject report, String field, Part part) {
        try {
            report.put(field, part.read());
        } catch (Throwable ignored) {
        }
    }

    static String inspect(Context ctx) {
        JSONObject r = new JSONObject();
        PackageManager pm = ctx.getPackageManager();
        ContentResolver cr = ctx.getContentResolver();
        put(r, "moduleActive", EuiccCardReader::isModuleActive);
        put(r, "phoneHookActive", () -> {
            Bundle res = callPhoneCtrl(ctx, "status", null);
            return res != null && res.getBoolean("ok", false);
        });
        put(r, "lpaHookActive", () -> cr.call(EuiccCardReader.PROVIDER_URI,
                EuiccCardReader.PROBE_METHOD, null, null) != null);
        // checkPermission also answers DENIED for a package that isn't installed.
        put(r, "lpaPrivMounted", () -> pm.checkPermission(WRITE_EMBEDDED_SUBSCRIPTIONS, LPA_PACKAGE)
                == PackageManager.PERMISSION_GRANTED);
        put(r, "lpaUpdatedSystemApp", () -> (pm.getApplicationInfo(LPA_PACKAGE, 0).flags
                & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        put(r, "lpaVersion", () -> pm.getPackageInfo(LPA_PACKAGE, 0).versionName);
        put(r, "testerInstalled", () -> pm.getPackageInfo(TESTER_PACKAGE, 0) != null);
        put(r, "feature", () -> pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC));
        put(r, "enabled", () -> ctx.getSystemService(EuiccManager.class).isEnabled());
        put(r, "cardType", () -> Settings.Secure.getInt(cr, CardTypeGuard.KEY_CARD_TYPE, -1));
        put(r, "esimSwitch", () -> Settings.Secure.getInt(cr, CardTypeGuard.KEY_ENABLE_ESIM, -1));
        put(r, "realEidPresent", () -> {
            String eid = Settings.Secure.getString(cr, CardTypeGuard.KEY_VERIFIED_EID);
            return eid != null && !eid.isEmpty();
        });
        put(r, "carrierBridgeEnabled",
                () -> Settings.Secure.getInt(cr, CardTypeGuard.KEY_CARRIER_BRIDGE, 1) != 0);
        put(r, "rewriteTextEnabled",
                () -> Settings.Secure.getInt(cr, CardTypeGuard.KEY_REWRITE_TEXT, 1) != 0);
        put(r, "lpaUriBridgeEnabled",
                () -> Settings.Secure.getInt(cr, CardTypeGuard.KEY_LPA_URI_BRIDGE, 1) != 0);
        put(r, "sim2SimState", () -> ctx.getSystemService(TelephonyManager.class).getSimState(1));
        SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
        put(r, "sim2HasActiveSub", () -> sm.getActiveSubscriptionInfoForSimSlotIndex(1) != null);
        put(r, "sim2CarrierName", () -> String.valueOf(
                sm.getActiveSubscriptionInfoForSimSlotIndex(1).getCarrierName()));
        put(r, "defaultCardId", () -> SubscriptionManager.getSlotIndex(
                SubscriptionManager.getDefaultDataSubscriptionId()));
        return r.toString();
    }

    /** Returns the controller's reply, or null when the call fails or nothing answers. */
    static Bundle callPhoneCtrl(Context ctx, String action, Bundle extras) {
        try {
            return ctx.getContentResolver().call(PHONE_CTRL_URI, action, null, extras);
        } catch (Throwable t) {
            Log.w(TAG, "phone controller call " + action + " failed", t);
            return null;
        }
    }

    /** Device command-line entry: prints the report read through a system Context. */
    public static void main(String[] args) throws Exception {
        System.out.println(inspect(EuiccCardReader.createSystemContext()));
    }
}
