/*
 * Finds the subscription for physical SIM slot index 1 and turns its UICC applications on or off
 * through SubscriptionManager. resolveOrNull tries three routes in order: the ICCID read from that
 * slot's card ports, then the active subscription on slot index 1, then a subscription id pinned
 * earlier in Settings.Secure. A pinned id is accepted only while its applications are disabled and
 * its ICCID matches any stored hash. A match by either of the first two routes pins its id again
 * when the process is not root, so the third route has an id to use. Most failures become "" or
 * null; only resolve, enabled and set throw.
 */
package io.github.elteren.esimh4probe;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.UiccPortInfo;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class Sim2Subscription {
    /**
     * Settings.Secure key for the pinned subscription id; -1, missing or unparsable values mean no
     * pin.
     */
    static final String KEY_PINNED_SUB_ID = "xiaomi_esim_h4_sim2_sub_id";

    /**
     * Each stays null if its lookup threw, and enabled and set then look the method up again on
     * every call; if the first lookup throws, the second is never attempted.
     */
    private static final Method ARE_APPS_ENABLED;
    private static final Method SET_APPS_ENABLED;

    static {
        Method areEnabled = null;
        Method setEnabled = null;
        try {
            areEnabled = SubscriptionInfo.class.getMethod("areUiccApplicationsEnabled");
            setEnabled = SubscriptionManager.class.getMethod("setUiccApplicationsEnabled",
                    int.class, boolean.class);
        } catch (Throwable ignored) {
        }
        ARE_APPS_ENABLED = areEnabled;
        SET_APPS_ENABLED = setEnabled;
    }

    private Sim2Subscription() {
    }

    // Upper-cases the ICCID and strips trailing 'F' padding nibbles.
    private static String normalizeIccid(String value) {
        // Null and empty give "", which every caller treats as no ICCID.
        if (value == null || value.isEmpty()) return "";
        String upper = value.trim().toUpperCase(Locale.ROOT);
        int end = upper.length();
        // Example: " 89abcFF " is trimmed and upper-cased to "89ABCFF", then the two trailing F's
        // are removed, giving "89ABC"; an ICCID made only of F's becomes "".
        while (end > 0 && upper.charAt(end - 1) == 'F') {
            end--;
        }
        return upper.substring(0, end);
    }

    static String normalizedIccid(SubscriptionInfo info) {
        return info == null ? "" : normalizeIccid(info.getIccId());
    }

    // ICCID of the first populated port on physical slot 1 (SIM2).
    static String physicalKey(Context ctx) {
        // Returns "" for a null context, a missing service, no card on slot 1, no port with an
        // ICCID, or any thrown error.
        if (ctx == null) return "";
        try {
            TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
            if (tm == null) return "";
            final List<UiccCardInfo> cards = tm.getUiccCardsInfo();
            if (cards == null) return "";
            for (UiccCardInfo card : cards) {
                // Only the card on physical slot index 1 is examined; cards on other slots and
                // null entries are skipped.
                if (card == null || card.getPhysicalSlotIndex() != 1) continue;
                Collection<UiccPortInfo> ports = card.getPorts();
                if (ports == null) continue;
                for (UiccPortInfo port : ports) {
                    if (port == null) continue;
                    String iccid = normalizeIccid(port.getIccId());
                    // The first port with a non-empty normalized ICCID wins, so ports without an
                    // ICCID are passed over.
                    if (!iccid.isEmpty()) return iccid;
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    static SubscriptionInfo resolveOrNull(Context ctx) {
        if (ctx == null) return null;
        try {
            SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
            if (sm == null) return null;
            List<SubscriptionInfo> all = sm.getAllSubscriptionInfoList();
            if (all == null) return null;

            String physIccid = physicalKey(ctx);
            // A known slot ICCID is decisive: if no subscription has that ICCID, the result is
            // null and the later routes are not tried.
            if (!physIccid.isEmpty()) {
                for (SubscriptionInfo info : all) {
                    if (info != null && physIccid.equals(normalizeIccid(info.getIccId()))) {
                        return pinSubId(ctx, info);
                    }
                }
                return null;
            }

            // Reached only when the slot ICCID could not be read.
            SubscriptionInfo activeSlot1 = sm.getActiveSubscriptionInfoForSimSlotIndex(1);
            if (activeSlot1 != null) {
                return pinSubId(ctx, activeSlot1);
            }

            // Fall back to the pinned id, only accepted while its UICC applications are disabled.
            int pinnedId = readPinnedSubId(ctx);
            // readPinnedSubId returns -1 when nothing usable is stored, which skips this route.
            if (pinnedId >= 0) {
                for (SubscriptionInfo info : all) {
                    if (info != null && info.getSubscriptionId() == pinnedId) {
                        // An enabled pinned subscription is rejected; enabledSafe also reports
                        // true when the state can't be read, so an unknown state is rejected too.
                        if (enabledSafe(info)) return null;
                        if (matchesVerifiedIccidIfPresent(ctx, info)) return info;
                        return null;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    static SubscriptionInfo resolve(Context ctx) throws Exception {
        final SubscriptionInfo info = resolveOrNull(ctx);
        // Turns every null result of resolveOrNull into an exception for callers that need a
        // subscription.
        if (info == null) throw new IllegalStateException("Physical SIM2 subscription unavailable");
        return info;
    }

    private static boolean matchesVerifiedIccidIfPresent(Context ctx, SubscriptionInfo info) {
        final String verifiedIccid = readSecureSetting(ctx, CardTypeGuard.KEY_VERIFIED_ICCID);
        // With no stored hash (empty, or the literal "null" that the settings command prints for
        // an unset key), any subscription passes.
        if (verifiedIccid.isEmpty() || "null".equalsIgnoreCase(verifiedIccid)) return true;
        final String subIccid = normalizeIccid(info.getIccId());
        if (subIccid.isEmpty()) return false;
        try {
            // The stored value is compared with EuiccCardReader.hash of the normalized ICCID; a
            // subscription without an ICCID, or an error while hashing, counts as a mismatch.
            return verifiedIccid.equals(EuiccCardReader.hash(subIccid));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static SubscriptionInfo pinSubId(Context ctx, SubscriptionInfo info) {
        // The pin is written only when not running as root, and write errors are ignored; info is
        // returned either way.
        if (android.os.Process.myUid() != 0 && ctx != null && info != null) {
            try {
                Settings.Secure.putInt(ctx.getContentResolver(), KEY_PINNED_SUB_ID, info.getSubscriptionId());
            } catch (Throwable ignored) {
            }
        }
        return info;
    }

    static void clearPinnedSubId(Context ctx) {
        if (android.os.Process.myUid() != 0 && ctx != null) {
            try {
                // Stores -1, which readPinnedSubId parses but resolveOrNull rejects because it is
                // negative.
                Settings.Secure.putInt(ctx.getContentResolver(), KEY_PINNED_SUB_ID, -1);
            } catch (Throwable ignored) {
            }
        }
    }

    private static int readPinnedSubId(Context ctx) {
        String raw = readSecureSetting(ctx, KEY_PINNED_SUB_ID);
        // The literal "null" is the settings command's output for an unset key.
        if (raw == null || raw.isEmpty() || "null".equalsIgnoreCase(raw)) return -1;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    static String readSecureSetting(Context ctx, String key) {
        if (ctx != null) {
            try {
                final ContentResolver resolver = ctx.getContentResolver();
                if (resolver != null) {
                    // A null value falls through to the root path below.
                    String val = Settings.Secure.getString(resolver, key);
                    if (val != null) return val.trim();
                }
            } catch (Throwable ignored) {
            }
        }
        // As root, read through the settings command instead.
        if (android.os.Process.myUid() == 0) {
            try {
                final Process p = new ProcessBuilder("/system/bin/settings", "get", "secure", key).start();
                // Waits at most 5 seconds; on a timeout the process is killed and "" is returned,
                // otherwise its output is read after it exits and its pipes are closed.
                boolean finished = p.waitFor(5, TimeUnit.SECONDS);
                if (!finished) {
                    p.destroyForcibly();
                    return "";
                }
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                // destroy() also closes the child's stdin, stdout and stderr pipes.
                p.destroy();
                return out;
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    static boolean enabled(SubscriptionInfo info) throws Exception {
        // A null subscription counts as enabled, just as in enabledSafe.
        if (info == null) return true;
        // The Boolean result is unboxed, and reflection errors propagate to the caller.
        if (ARE_APPS_ENABLED != null) return (Boolean) ARE_APPS_ENABLED.invoke(info);
        Method m = SubscriptionInfo.class.getMethod("areUiccApplicationsEnabled");
        return (Boolean) m.invoke(info);
    }

    static boolean enabledSafe(SubscriptionInfo info) {
        if (info == null) return true;
        try {
            return enabled(info);
        } catch (Throwable ignored) {
            // Any error is read as enabled, so callers treat an unknown state as not disabled.
            return true;
        }
    }

    static void set(Context ctx, boolean enabled) throws Exception {
        // Throws when no subscription resolves, before anything is changed.
        final SubscriptionInfo info = resolve(ctx);
        set(ctx, info, enabled);
    }

    static void set(Context ctx, SubscriptionInfo info, boolean enabled) throws Exception {
        if (info == null) throw new IllegalStateException("Physical SIM2 subscription unavailable");
        SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
        if (sm == null) throw new IllegalStateException("SubscriptionManager unavailable");
        // Uses the method cached at class load when there is one; otherwise it is looked up on the
        // runtime class of sm, and any lookup or call error propagates.
        if (SET_APPS_ENABLED != null) {
            SET_APPS_ENABLED.invoke(sm, info.getSubscriptionId(), enabled);
            return;
        }
        Method m = sm.getClass().getMethod("setUiccApplicationsEnabled", int.class, boolean.class);
        m.invoke(sm, info.getSubscriptionId(), enabled);
    }
}
