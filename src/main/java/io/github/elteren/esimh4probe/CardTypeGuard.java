/*
 * Works out whether the card in SIM slot index 1 is an eUICC and publishes the answer as the
 * integer secure setting KEY_CARD_TYPE, together with a hash of the card's physical key and its
 * EID. start registers a SIM-state broadcast receiver and settings observers once; those
 * callbacks, reprobeNow and isEuicc all hand work to one daemon worker thread that runs
 * verifySlot1Card. The cached key and answer, the in-flight key and the retry counters are static
 * state guarded by the class lock, so only one probe per key is queued from these paths, and
 * failed probes are retried with growing delays before the card is treated as normal. Two feature
 * switches are mirrored from secure settings into volatile fields.
 */
package io.github.elteren.esimh4probe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, and the private constructor at the end blocks instances.
 */
final class CardTypeGuard {
    /**
     * Values written here are -1 while the type is unknown or a probe is pending, 0 for a normal
     * SIM or a confirmed empty slot, and 1 for a verified eUICC.
     */
    static final String KEY_CARD_TYPE = "xiaomi_esim_h4_card_type";
    /**
     * Stores EuiccCardReader.hash of the physical key, not the key itself; matchesVerifiedIccid
     * compares hashes against it.
     */
    static final String KEY_VERIFIED_ICCID = "xiaomi_esim_h4_verified_iccid";
    /**
     * Holds the EID as returned by EuiccCardReader.identity; hasPersistedEuiccState needs it to be
     * non-empty as well as the card type to be 1.
     */
    static final String KEY_VERIFIED_EID = "xiaomi_esim_h4_verified_eid";
    static final String KEY_CARRIER_BRIDGE = "xiaomi_esim_h4_carrier_bridge";
    static final String KEY_REWRITE_TEXT = "xiaomi_esim_h4_rewrite_text";
    /**
     * Set to 0 only when a probe confirms a normal SIM; observers of its URI are notified after
     * each completed check.
     */
    static final String KEY_ENABLE_ESIM = "is_enable_esim_for_user";
    static final String KEY_LPA_URI_BRIDGE = "xiaomi_esim_h4_lpa_uri_bridge";
    private static final String TAG = "EsimH4Compat";
    /**
     * Starts with "SLOT1_", so matchesVerifiedIccid never accepts it as a verified card.
     */
    private static final String SLOT1_EMPTY_KEY = "SLOT1_PRESENT_EMPTY";

    // Backoff delays for re-probing after a transient unknown SIM2 probe result.
    private static final long[] RETRY_DELAYS_MS = {1500, 3000, 5000, 8000};
    /**
     * A single thread runs queued probes one at a time in submission order; daemon status keeps it
     * from holding the process open.
     */
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "EsimH4-CardGuard");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Key whose answer is in cachedEuicc; an empty string means there is no cached answer.
     */
    private static String cachedKey = "";
    /**
     * Key for which verifySlot1Card is queued or running; isEuicc and reprobeNow skip queuing
     * another probe for it, and it is cleared once that probe finishes.
     */
    private static String inFlightKey = "";
    private static boolean cachedEuicc;
    // Timestamp of the most recently completed check. A normal result is only
    // trusted for ~5 s.
    private static long checkedAt;
    /**
     * retryKey names the card that retryAttempt counts failures for; retryScheduled is true while
     * a delayed retry for it is pending.
     */
    private static String retryKey = "";
    private static int retryAttempt;
    private static boolean retryScheduled;
    // Bounded rechecks while the slot state is not confirmed absent.
    private static final int MAX_UNKNOWN_STATE_RETRIES = 4;
    /**
     * Counts rechecks of an unconfirmed empty slot; it resets whenever a key is readable again.
     */
    private static int unknownStateRetries;
    private static boolean unknownStateScheduled;
    /**
     * Makes start register its receiver and observers only once per process.
     */
    private static boolean observing;

    // Runtime switches cached in memory; a content observer keeps them in sync
    // with the secure settings.
    private static volatile boolean carrierBridgeEnabled = true;
    private static volatile boolean rewriteTextEnabled = true;

    static boolean isCarrierBridgeEnabled() {
        return carrierBridgeEnabled;
    }

    static boolean isRewriteTextEnabled() {
        return rewriteTextEnabled;
    }

    /**
     * A missing setting defaults to 1, so both switches read as enabled; a failed read also leaves
     * them enabled, and a null context leaves the cached values unchanged.
     */
    static void refreshPrefs(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            carrierBridgeEnabled = Settings.Secure.getInt(
                    ctx.getContentResolver(), KEY_CARRIER_BRIDGE, 1) != 0;
        } catch (Throwable ignored) {
            carrierBridgeEnabled = true;
        }
        try {
            rewriteTextEnabled = Settings.Secure.getInt(
                    ctx.getContentResolver(), KEY_REWRITE_TEXT, 1) != 0;
        } catch (Throwable ignored) {
            rewriteTextEnabled = true;
        }
    }

    /**
     * Writes whatever key it is given, but only the two bridge keys update the cache. The cache is
     * updated even when putInt returns false, so the in-memory switch may disagree with the stored
     * value until the next refreshPrefs.
     */
    static boolean setFeaturePref(Context ctx, String key, boolean enabled) {
        if (ctx == null) {
            return false;
        }
        boolean ok = Settings.Secure.putInt(ctx.getContentResolver(), key, enabled ? 1 : 0);
        // Update the cached value immediately.
        if (KEY_CARRIER_BRIDGE.equals(key)) {
            carrierBridgeEnabled = enabled;
        } else if (KEY_REWRITE_TEXT.equals(key)) {
            rewriteTextEnabled = enabled;
        }
        return ok;
    }

    // Drops the cached result and re-verifies the SIM2 card right away.
    static void reprobeNow(Context ctx) {
        // The module check is repeated on the worker because the module can become inactive while
        // the task is queued.
        if (ctx == null || !EuiccCardReader.isModuleActive()) {
            return;
        }
        Context appCtx = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        WORKER.execute(() -> {
            if (!EuiccCardReader.isModuleActive()) {
                return;
            }
            String key = slot1Key(appCtx);
            if (key.isEmpty()) {
                handleEmptySlot1Key(appCtx);
                return;
            }
            // Clears the cached answer and restarts the backoff at its first delay for this key.
            // If a probe for the key is already running, no second one is queued; that probe
            // refills the cache when it finishes.
            synchronized (CardTypeGuard.class) {
                cachedKey = "";
                cachedEuicc = false;
                checkedAt = 0L;
                retryKey = key;
                retryAttempt = 0;
                retryScheduled = false;
                if (key.equals(inFlightKey)) {
                    return;
                }
                inFlightKey = key;
            }
            verifySlot1Card(appCtx, key);
        });
    }

    /**
     * Synchronized with the observing flag, so concurrent or repeated calls register listeners
     * only once.
     */
    static synchronized void start(Context ctx) {
        if (observing || ctx == null) {
            return;
        }
        observing = true;
        Context appCtx = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext()
                : ctx;

        IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.telephony.action.SIM_CARD_STATE_CHANGED");
        filter.addAction("android.telephony.action.SIM_APPLICATION_STATE_CHANGED");
        appCtx.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Takes the slot from SLOT_INDEX, falls back to the "phone" extra, and
                        // uses -1 if neither is present; only events for slot 1 or with no slot
                        // are handled.
                        int slot = intent.getIntExtra(
                                "android.telephony.extra.SLOT_INDEX",
                                intent.getIntExtra("phone", -1));
                        if (slot >= 0 && slot != 1) {
                            return;
                        }
                        // Drops the cached answer while the module is inactive, so a later
                        // activation cannot reuse a stale result.
                        if (!EuiccCardReader.isModuleActive()) {
                            synchronized (CardTypeGuard.class) {
                                cachedKey = "";
                                cachedEuicc = false;
                                checkedAt = 0L;
                            }
                            return;
                        }
                        WORKER.execute(() -> {
                            if (!EuiccCardReader.isModuleActive()) {
                                return;
                            }
                            String current = slot1Key(appCtx);
                            if (current.isEmpty()) {
                                handleEmptySlot1Key(appCtx);
                                return;
                            }
                            boolean sameVerified;
                            synchronized (CardTypeGuard.class) {
                                // Re-arm the transient unknown-state recovery.
                                unknownStateRetries = 0;
                                // True only when the same card is cached as eUICC and the settings
                                // still hold card type 1 with a non-empty EID; in that case the
                                // published type is left at 1.
                                sameVerified = current.equals(cachedKey)
                                        && cachedEuicc
                                        && hasPersistedEuiccState(appCtx);
                                if (!sameVerified) {
                                    // Restart the retry sequence for the current key.
                                    checkedAt = 0L;
                                    // Retry counters reset only for a new key, so repeated
                                    // broadcasts for the same card continue the existing backoff
                                    // instead of restarting it.
                                    if (!current.equals(retryKey)) {
                                        retryKey = current;
                                        retryAttempt = 0;
                                        retryScheduled = false;
                                    }
                                }
                            }
                            // Mark the card type unknown until the check completes.
                            if (!sameVerified) {
                                Settings.Secure.putInt(appCtx.getContentResolver(),
                                        KEY_CARD_TYPE, -1);
                            }
                            // Only a true answer is written here; normal and failed results are
                            // published by verifySlot1Card when the probe it queues completes.
                            if (isEuicc(appCtx)) {
                                Settings.Secure.putInt(appCtx.getContentResolver(),
                                        KEY_CARD_TYPE, 1);
                            }
                        });
                    }
                }, filter, Context.RECEIVER_EXPORTED);

        // Reacts to any write of the card type: a 1 without a stored EID is rechecked through
        // isEuicc, which finds the persisted state inconsistent and queues a probe.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                if (!EuiccCardReader.isModuleActive()) {
                    synchronized (CardTypeGuard.class) {
                        cachedKey = "";
                        cachedEuicc = false;
                        checkedAt = 0L;
                    }
                    return;
                }
                WORKER.execute(() -> {
                    if (!EuiccCardReader.isModuleActive()) {
                        return;
                    }
                    try {
                        if (Settings.Secure.getInt(appCtx.getContentResolver(),
                                KEY_CARD_TYPE, -1) == 1 && !hasPersistedEuiccState(appCtx)) {
                            isEuicc(appCtx);
                        }
                    } catch (Throwable ignored) {
                    }
                });
            }
        };
        // If registration fails, outside changes to the card type go unchecked, but probing still
        // runs.
        try {
            appCtx.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(KEY_CARD_TYPE), false, observer);
        } catch (Throwable ignored) {
        }

        // Keep the bridge switches in sync with the settings.
        refreshPrefs(appCtx);
        // One observer serves both switch keys; a change to either rereads both.
        ContentObserver prefsObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                refreshPrefs(appCtx);
            }
        };
        try {
            appCtx.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(KEY_CARRIER_BRIDGE), false, prefsObserver);
            appCtx.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(KEY_REWRITE_TEXT), false, prefsObserver);
        } catch (Throwable ignored) {
        }

        // Initial probe, so the cache and published type are filled without waiting for a SIM
        // broadcast.
        if (EuiccCardReader.isModuleActive()) {
            WORKER.execute(() -> isEuicc(appCtx));
        }
    }

    /**
     * Returns SIM_STATE_UNKNOWN when there is no TelephonyManager or a call throws, so
     * handleEmptySlot1Key treats failures as unconfirmed rather than absent.
     */
    private static int getSlot1SimState(Context ctx) {
        try {
            TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
            return tm != null ? tm.getSimState(1) : TelephonyManager.SIM_STATE_UNKNOWN;
        } catch (Throwable ignored) {
            return TelephonyManager.SIM_STATE_UNKNOWN;
        }
    }

    // A state without a key is accepted as a confirmed slot-empty state only
    // when the platform reports SIM_STATE_ABSENT. Otherwise the state is
    // rechecked a bounded number of times before it is treated as absent.
    private static void handleEmptySlot1Key(Context ctx) {
        Context appCtx = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        boolean known = getSlot1SimState(appCtx) == TelephonyManager.SIM_STATE_ABSENT;
        boolean recheckUnknown = false;
        synchronized (CardTypeGuard.class) {
            // Every key-related cache entry and retry counter is cleared whatever the platform
            // state, since there is no card key to attach them to.
            cachedKey = "";
            cachedEuicc = false;
            inFlightKey = "";
            checkedAt = 0L;
            retryKey = "";
            retryAttempt = 0;
            retryScheduled = false;
            if (known) {
                unknownStateRetries = 0;
                unknownStateScheduled = false;
            } else if (!unknownStateScheduled) {
                // Example: with the state never reported absent, four rechecks run 1500 ms apart;
                // the next call after the fourth finds the counter at 4, sets known and publishes
                // 0.
                if (unknownStateRetries < MAX_UNKNOWN_STATE_RETRIES) {
                    unknownStateRetries++;
                    unknownStateScheduled = true;
                    recheckUnknown = true;
                } else {
                    known = true;
                }
            }
        }
        if (known) {
            Settings.Secure.putInt(appCtx.getContentResolver(), KEY_CARD_TYPE, 0);
            return;
        }

        // Mark the card type unknown while the slot state is not confirmed.
        Settings.Secure.putInt(appCtx.getContentResolver(), KEY_CARD_TYPE, -1);
        if (recheckUnknown) {
            // The flag is cleared before isEuicc runs so that isEuicc, if the key is still empty,
            // can schedule the next recheck through this same method.
            WORKER.schedule(() -> {
                synchronized (CardTypeGuard.class) {
                    unknownStateScheduled = false;
                }
                if (!EuiccCardReader.isModuleActive()) {
                    return;
                }
                isEuicc(appCtx);
            }, 1500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns an empty string for an absent or unknown state, a missing TelephonyManager or any
     * exception; other states such as not-ready still produce a key.
     */
    static String slot1Key(Context ctx) {
        try {
            TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
            if (tm == null) {
                return "";
            }
            int simState = tm.getSimState(1);
            // No key while the slot is absent or its state is unknown.
            if (simState == TelephonyManager.SIM_STATE_ABSENT
                    || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                return "";
            }
            String physical = Sim2Subscription.physicalKey(ctx);
            if (!physical.isEmpty()) {
                return physical;
            }
            // Card present but no readable physical key yet: use a placeholder
            // key that never matches a real ICCID.
            return SLOT1_EMPTY_KEY;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * getString returns null when no EID is stored; the resulting exception is caught and yields
     * false.
     */
    private static boolean hasPersistedEuiccState(Context ctx) {
        try {
            return Settings.Secure.getInt(ctx.getContentResolver(), KEY_CARD_TYPE, -1) == 1
                    && !Settings.Secure.getString(ctx.getContentResolver(), KEY_VERIFIED_EID).isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Whether the persisted card type says the card is a normal SIM.
    private static boolean hasPersistedNormalState(Context ctx) {
        try {
            return Settings.Secure.getInt(ctx.getContentResolver(), KEY_CARD_TYPE, -1) == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Whether the persisted eUICC state was verified for this same physical key
    // (compared by hash).
    private static boolean matchesVerifiedIccid(Context ctx, String key) {
        // Empty and placeholder keys are rejected before any settings are read.
        if (key.isEmpty() || key.startsWith("SLOT1_")) {
            return false;
        }
        try {
            if (!hasPersistedEuiccState(ctx)) {
                return false;
            }
            String verified = Settings.Secure.getString(ctx.getContentResolver(),
                    KEY_VERIFIED_ICCID);
            return verified != null && !verified.isEmpty()
                    && verified.equals(EuiccCardReader.hash(key));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Never waits for a probe: it answers from the cache or the persisted verified state and at
     * most queues verifySlot1Card on the worker.
     */
    static boolean isEuicc(Context ctx) {
        if (ctx == null || !EuiccCardReader.isModuleActive()) {
            return false;
        }
        String key = slot1Key(ctx);
        if (key.isEmpty()) {
            handleEmptySlot1Key(ctx);
            return false;
        }
        synchronized (CardTypeGuard.class) {
            unknownStateRetries = 0;
            boolean sameKey = key.equals(cachedKey);
            // A normal answer counts only for 5000 ms; for example, a check finished at 10000 ms
            // elapsed is fresh at 14999 and stale at 15000. eUICC answers have no expiry but must
            // still agree with the persisted settings.
            boolean freshNormal = sameKey && !cachedEuicc && checkedAt > 0L
                    && SystemClock.elapsedRealtime() - checkedAt < 5000L;
            if (sameKey && (cachedEuicc || freshNormal)) {
                // Only trust a cache hit while the persisted state still
                // agrees; otherwise drop it and re-verify below.
                boolean persistedOk = cachedEuicc
                        ? hasPersistedEuiccState(ctx)
                        : hasPersistedNormalState(ctx);
                if (persistedOk) {
                    return cachedEuicc;
                }
                cachedKey = "";
                cachedEuicc = false;
                checkedAt = 0L;
            }
            // No answer for this key yet: accept the persisted verified state
            // while the background verify runs.
            if (!cachedEuicc && checkedAt == 0L && matchesVerifiedIccid(ctx, key)) {
                cachedKey = key;
                cachedEuicc = true;
            }
            // No probe is queued while one is in flight for this key or a delayed retry for it is
            // pending.
            if (!key.equals(inFlightKey) && !(retryScheduled && key.equals(retryKey))) {
                inFlightKey = key;
                Context appCtx = ctx.getApplicationContext() != null
                        ? ctx.getApplicationContext()
                        : ctx;
                WORKER.execute(() -> verifySlot1Card(appCtx, key));
            }
            // Returns false for a normal card, an unknown card, or a new card whose probe has only
            // just been queued.
            return key.equals(cachedKey) && cachedEuicc;
        }
    }

    // Synchronous eUICC confirmation used before a switch.
    static boolean isEuiccForSwitch(Context ctx) {
        if (isEuicc(ctx)) {
            return true;
        }
        String key = slot1Key(ctx);
        if (key.isEmpty()) {
            return false;
        }
        boolean queued;
        synchronized (CardTypeGuard.class) {
            queued = key.equals(inFlightKey);
            inFlightKey = key;
        }
        if (queued) {
            // isEuicc has queued (or is running) this card's probe: wait for the single worker to
            // finish it rather than probe the card a second time at once.
            try {
                WORKER.submit(() -> { }).get();
            } catch (InterruptedException | ExecutionException e) {
                return false;
            }
            synchronized (CardTypeGuard.class) {
                return key.equals(cachedKey) && cachedEuicc;
            }
        }
        return verifySlot1Card(ctx, key);
    }

    /**
     * Any probe that completes without throwing counts as eUICC; only a throwable with the exact
     * normal message counts as a normal SIM, and other failures go to the retry path.
     */
    private static boolean verifySlot1Card(Context ctx, String expectedKey) {
        Context appCtx = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext()
                : ctx;
        boolean euicc;
        boolean normalConfirmed = false;
        // The probe runs under this process's identity instead of a binder caller's; the finally
        // block restores the caller's identity even when the probe throws.
        long token = Binder.clearCallingIdentity();
        try {
            String verifiedEid = Settings.Secure.getString(ctx.getContentResolver(), KEY_VERIFIED_EID);
            String currentEid = EuiccCardReader.identity(ctx);
            boolean samePhysicalSim = verifiedEid != null
                    && !verifiedEid.isEmpty()
                    && verifiedEid.equals(currentEid);
            if (!samePhysicalSim) {
                // EID changed or first run: the pinned subscription is stale.
                Sim2Subscription.clearPinnedSubId(ctx);
            }
            // An empty physical key keeps the previous hash when the EID is unchanged and clears
            // it for a different card.
            String physical = Sim2Subscription.physicalKey(ctx);
            if (!physical.isEmpty()) {
                Settings.Secure.putString(ctx.getContentResolver(),
                        KEY_VERIFIED_ICCID,
                        EuiccCardReader.hash(physical));
            } else if (!samePhysicalSim) {
                Settings.Secure.putString(ctx.getContentResolver(),
                        KEY_VERIFIED_ICCID,
                        "");
            }
            Settings.Secure.putString(ctx.getContentResolver(),
                    KEY_VERIFIED_EID,
                    currentEid);
            Sim2Subscription.resolveOrNull(ctx);
            euicc = true;
        } catch (Throwable throwable) {
            Log.w(TAG, "eUICC check unavailable: "
                    + throwable.getClass().getSimpleName()
                    + ": "
                    + throwable.getMessage());
            // Only this exact message confirms a normal SIM; any other failure
            // keeps the previous eUICC answer or is retried.
            normalConfirmed = "eUICC probe is normal".equals(throwable.getMessage());
            if (normalConfirmed) {
                Sim2Subscription.clearPinnedSubId(ctx);
            }
            synchronized (CardTypeGuard.class) {
                // On a failure, an earlier eUICC answer survives only if it was cached for this
                // same key.
                euicc = !normalConfirmed && expectedKey.equals(cachedKey) && cachedEuicc;
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        // If the card changed during the probe, the result is discarded, the in-flight marker is
        // freed and a new isEuicc is queued for whatever card is present now.
        String currentKey = slot1Key(ctx);
        if (!expectedKey.equals(currentKey)) {
            synchronized (CardTypeGuard.class) {
                if (expectedKey.equals(inFlightKey)) {
                    inFlightKey = "";
                }
            }
            if (EuiccCardReader.isModuleActive()) {
                WORKER.execute(() -> isEuicc(appCtx));
            }
            return false;
        }

        long retryDelayMs = -1;
        int attemptNumber = 0;
        synchronized (CardTypeGuard.class) {
            inFlightKey = "";
            if (!euicc && !normalConfirmed) {
                if (!expectedKey.equals(retryKey)) {
                    retryKey = expectedKey;
                    retryAttempt = 0;
                    retryScheduled = false;
                }
                // Example: failures 1 to 4 wait 1500, 3000, 5000 and 8000 ms. The fifth caches
                // normal with a timestamp and publishes 0, and because retryAttempt stays at 4,
                // later failures for the same key go straight here until the key changes or
                // reprobeNow resets it.
                if (retryAttempt < RETRY_DELAYS_MS.length) {
                    retryDelayMs = RETRY_DELAYS_MS[retryAttempt++];
                    attemptNumber = retryAttempt;
                    // The cache is cleared so isEuicc reports false while the retry is pending.
                    cachedKey = "";
                    cachedEuicc = false;
                    checkedAt = 0L;
                    retryScheduled = true;
                } else {
                    // Persistent unknown card type: fail safe as normal.
                    cachedKey = expectedKey;
                    cachedEuicc = false;
                    checkedAt = SystemClock.elapsedRealtime();
                    retryScheduled = false;
                }
            } else {
                cachedKey = expectedKey;
                cachedEuicc = euicc;
                checkedAt = SystemClock.elapsedRealtime();
                retryKey = "";
                retryAttempt = 0;
                retryScheduled = false;
            }
        }
        if (retryDelayMs > 0) {
            // Mark the card type unknown until the retry completes.
            Settings.Secure.putInt(ctx.getContentResolver(), KEY_CARD_TYPE, -1);
            Log.i(TAG, "SIM2 probe transient unknown; scheduling retry "
                    + attemptNumber
                    + "/"
                    + RETRY_DELAYS_MS.length
                    + " in "
                    + retryDelayMs
                    + "ms");
            WORKER.schedule(() -> {
                // Reserve the key so no second concurrent probe starts.
                boolean verifyNow = false;
                synchronized (CardTypeGuard.class) {
                    // retryScheduled is cleared only if the pending retry still belongs to this
                    // key.
                    if (expectedKey.equals(retryKey)) {
                        retryScheduled = false;
                    }
                    // The retry probes only if the module is active, the same card is present, it
                    // is not already cached as eUICC and no other probe holds the key.
                    if (EuiccCardReader.isModuleActive()
                            && expectedKey.equals(slot1Key(appCtx))
                            && !(expectedKey.equals(cachedKey) && cachedEuicc)
                            && !expectedKey.equals(inFlightKey)) {
                        inFlightKey = expectedKey;
                        verifyNow = true;
                    }
                }
                if (verifyNow) {
                    verifySlot1Card(appCtx, expectedKey);
                }
            }, retryDelayMs, TimeUnit.MILLISECONDS);
            return false;
        }
        // The fallback after exhausted retries does not set normalConfirmed, so it publishes 0
        // without turning this preference off.
        if (normalConfirmed) {
            // Known non-eUICC SIM: turn the user-facing eSIM preference off.
            Settings.Secure.putInt(ctx.getContentResolver(), KEY_ENABLE_ESIM, 0);
        }
        Settings.Secure.putInt(ctx.getContentResolver(),
                KEY_CARD_TYPE,
                euicc ? 1 : 0);
        // Observers of the eSIM preference are notified after every completed check, even when its
        // value was not written.
        ctx.getContentResolver().notifyChange(
                Settings.Secure.getUriFor(KEY_ENABLE_ESIM), null);
        Log.i(TAG, "SIM2 card type checked: eUICC=" + euicc + " (card identifiers omitted)");
        return euicc;
    }

    private CardTypeGuard() {
    }
}
