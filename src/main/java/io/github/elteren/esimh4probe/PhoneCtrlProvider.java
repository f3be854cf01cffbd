/*
 * The phone controller that ProbeInspector.callPhoneCtrl talks to. It starts CardTypeGuard with
 * the process and answers the dashboard's actions through call(); every reply carries boolean
 * "ok", and a String "error" on failure.
 */
package io.github.elteren.esimh4probe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.euicc.EuiccManager;

/**
 * Serves only call(); the query, getType, insert, delete and update overrides return null or 0.
 */
public final class PhoneCtrlProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // A provider is created as its process starts, before Application.onCreate, so the guard
        // runs from the beginning of the process.
        CardTypeGuard.start(getContext());
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context ctx = getContext();
        Bundle reply = new Bundle();
        boolean ok = false;
        try {
            // A null method throws here and, like any other failure, ends in the catch with ok
            // false.
            switch (method) {
                case "status":
                    // Returns -1 when the card-type setting has never been written.
                    reply.putInt("card_type", Settings.Secure.getInt(ctx.getContentResolver(),
                            CardTypeGuard.KEY_CARD_TYPE, -1));
                    ok = true;
                    break;
                case "set_pref":
                    // Without extras this throws, and the catch turns that into an error reply.
                    ok = CardTypeGuard.setFeaturePref(ctx, extras.getString("key"),
                            extras.getBoolean("enabled"));
                    break;
                case "set_esim_state":
                    boolean enabled = extras.getBoolean("enabled");
                    // Only switching on needs a verified eUICC; switching off skips the check.
                    if (enabled && !CardTypeGuard.isEuiccForSwitch(ctx)) {
                        throw new IllegalStateException("SIM2 is not a verified eUICC");
                    }
                    // The subscription change runs before the setting is written, so if it throws,
                    // the stored switch keeps its old value.
                    Sim2Subscription.set(ctx, enabled);
                    ok = Settings.Secure.putInt(ctx.getContentResolver(),
                            CardTypeGuard.KEY_ENABLE_ESIM, enabled ? 1 : 0);
                    break;
                case "reprobe":
                    CardTypeGuard.reprobeNow(ctx);
                    // Here ok reports whether the module is active after the re-probe, not what
                    // the re-probe found.
                    ok = EuiccCardReader.isModuleActive();
                    break;
                case "open_esim_manager":
                    ctx.startActivity(new Intent(EuiccManager.ACTION_MANAGE_EMBEDDED_SUBSCRIPTIONS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    ok = true;
                    break;
                default:
                    reply.putString("error", "unknown action: " + method);
            }
        } catch (Throwable t) {
            ok = false;
            // unwrap yields the underlying cause; a null message becomes the string "null".
            reply.putString("error", String.valueOf(EuiccCardReader.unwrap(t).getMessage()));
        }
        reply.putBoolean("ok", ok);
        return reply;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
