/*
 * Produces a SHA-256 hash of the eUICC EID in the second card slot by trying sources in sequence.
 * It first asks the content provider through the caller's Context, then (for root only) repeats
 * that call through the content shell command. Next it exchanges APDUs with the ISD-R over a RIL
 * logical channel, and last it reads the EID from the platform's card info list. Hidden
 * SystemProperties and TelephonyManager methods are looked up once by reflection in the static
 * initializer and left null when absent, so every method using them tests for null first. The APDU
 * helpers handle 6Cxx length retries and 61xx GET RESPONSE chaining, and the hex helpers convert
 * between the RIL's hex strings and byte arrays.
 */
package io.github.elteren.esimh4probe;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the eUICC EID through the ISD-R and returns its SHA-256 hash. */
final class EuiccCardReader {
    /**
     * Method name sent to the provider, both through ContentResolver.call and through the content
     * shell command.
     */
    static final String PROBE_METHOD = "xiaomi_esim_h4_probe";

    /**
     * System property read by isModuleActive; only the exact value "1" counts as active.
     */
    static final String PROP_ACTIVE = "sys.xiaomi_esim_h4.active";

    /**
     * AID of the applet opened on slot index 1 by readEidViaRil; an open status of
     * RIL_STATUS_NO_SUCH_ELEMENT means the card lacks it.
     */
    static final String ISDR_AID = "A0000005591010FFFFFFFF8900000100";

    /**
     * Compared with IccOpenLogicalChannelResponse.getStatus() in readEidViaRil: NO_SUCH_ELEMENT
     * becomes NoSuchElementException, and any status other than NO_ERROR fails the read.
     */
    static final int RIL_STATUS_NO_ERROR = 1;

    static final int RIL_STATUS_MISSING_RESOURCE = 2;

    static final int RIL_STATUS_NO_SUCH_ELEMENT = 3;

    static final Uri PROVIDER_URI = Uri.parse("content://com.miui.euicc.provider");

    /**
     * Applied to the shell command's output; the first lowercase word after "status=" becomes the
     * status.
     */
    private static final Pattern STATUS_PATTERN = Pattern.compile("status=([a-z]+)");

    /**
     * Accepts only 64 lowercase hex characters, the same form hash() returns.
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("eid_hash=([0-9a-f]{64})");

    /**
     * Each reflective handle below is null when its lookup failed, and callers test for null
     * instead of catching.
     */
    private static final Method SYS_PROP_GET;

    private static final Method TM_OPEN_CH;

    private static final Method TM_CLOSE_CH;

    private static final Method TM_TX_APDU;

    private static final Method RESP_GET_STATUS;

    private static final Method RESP_GET_CHANNEL;

    static {
        // Each lookup group has its own try, so a missing SystemProperties class does not also
        // disable the telephony methods.
        Method sysPropGet = null;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            sysPropGet = cls.getMethod("get", String.class, String.class);
        } catch (Throwable ignored) {
        }
        SYS_PROP_GET = sysPropGet;

        Method openCh = null;
        Method closeCh = null;
        Method txApdu = null;
        Method respStatus = null;
        Method respChannel = null;
        // Inside this group a failure leaves the later handles null while earlier ones keep their
        // values, so readEidViaRil demands all five be non-null.
        try {
            openCh = TelephonyManager.class.getMethod(
                "iccOpenLogicalChannelBySlot", int.class, String.class, int.class);
            closeCh = TelephonyManager.class.getMethod(
                "iccCloseLogicalChannelBySlot", int.class, int.class);
            txApdu = TelephonyManager.class.getMethod(
                "iccTransmitApduLogicalChannelBySlot",
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, String.class);
            Class<?> respCls = Class.forName("android.telephony.IccOpenLogicalChannelResponse");
            respStatus = respCls.getMethod("getStatus");
            respChannel = respCls.getMethod("getChannel");
        } catch (Throwable ignored) {
        }
        TM_OPEN_CH = openCh;
        TM_CLOSE_CH = closeCh;
        TM_TX_APDU = txApdu;
        RESP_GET_STATUS = respStatus;
        RESP_GET_CHANNEL = respChannel;
    }

    private EuiccCardReader() {
    }

    /**
     * Returns false rather than throwing when the property reader is missing or the call fails;
     * the default "0" covers an unset property.
     */
    static boolean isModuleActive() {
        if (SYS_PROP_GET == null) return false;
        try {
            String v = (String) SYS_PROP_GET.invoke(null, PROP_ACTIVE, "0");
            return "1".equals(v);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the lowercase hex hash or throws IllegalStateException carrying the final status. A
     * provider answer of status euicc with a hash returns at once, while euicc without a hash
     * enables no fallback and ends in "eUICC probe is euicc".
     */
    static String identity(Context callerContext) throws Exception {
        String status = "unknown";
        String hash = null;

        if (callerContext != null) {
            try {
                ContentResolver resolver = callerContext.getContentResolver();
                if (resolver != null) {
                    // Provider errors are swallowed so the later routes still run with status
                    // unknown.
                    Bundle extras = resolver.call(PROVIDER_URI, PROBE_METHOD, null, null);
                    if (extras != null) {
                        status = extras.getString("status", status);
                        hash = extras.getString("eid_hash");
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        int uid = android.os.Process.myUid();
        // The shell route runs only as root and only when the provider gave neither a hash nor a
        // status other than unknown.
        if (hash == null && "unknown".equals(status) && uid == 0) {
            try {
                Process process = new ProcessBuilder(
                    "/system/bin/content", "call", "--uri", PROVIDER_URI.toString(), "--method", PROBE_METHOD)
                    .start();
                // A process still running after 12 seconds is killed and its output ignored,
                // leaving status and hash unchanged.
                if (!process.waitFor(12, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                } else {
                    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    // destroy() also closes the child's stdin, stdout and stderr pipes.
                    process.destroy();
                    Matcher statusMatcher = STATUS_PATTERN.matcher(output);
                    Matcher hashMatcher = HASH_PATTERN.matcher(output);
                    // Output with no status= token resets status to unknown, which can reopen the
                    // direct route below.
                    status = statusMatcher.find() ? statusMatcher.group(1) : "unknown";
                    hash = hashMatcher.find() ? hashMatcher.group(1) : null;
                }
            } catch (Throwable ignored) {
            }
        }

        // Direct card access is allowed for uid 1001 or root when the status is unknown, and for
        // root alone when it is disabled; a null Context skips it because both readers need
        // TelephonyManager.
        boolean allowDirectFallback = (hash == null) && callerContext != null && (
                ("unknown".equals(status) && (uid == 1001 || uid == 0)) ||
                ("disabled".equals(status) && uid == 0));
        if (allowDirectFallback) {
            try {
                String eid = readEidViaRil(callerContext);
                if (isValidEid(eid)) {
                    hash = hash(eid);
                    status = "euicc";
                }
            } catch (NoSuchElementException ignored) {
                status = "normal";
            } catch (Throwable ignored) {
                String cardInfoEid = readSlot1CardInfoEid(callerContext);
                if (isValidEid(cardInfoEid)) {
                    hash = hash(cardInfoEid);
                    status = "euicc";
                }
            }
        }
        if (!"euicc".equals(status) || hash == null) {
            throw new IllegalStateException("eUICC probe is " + status);
        }
        return hash;
    }

    /**
     * Opens a logical channel on slot index 1, which the messages call SIM2, sends the BF3E
     * request and then the BF2E one if no EID came back, and closes the channel in finally once it
     * is open. Returns a 32-digit EID or throws.
     */
    static String readEidViaRil(Context ctx) throws Exception {
        if (ctx == null) {
            throw new IllegalStateException("Context unavailable for RIL probe");
        }
        if (TM_OPEN_CH == null || TM_CLOSE_CH == null || TM_TX_APDU == null
                || RESP_GET_STATUS == null || RESP_GET_CHANNEL == null) {
            throw new IllegalStateException("Telephony RIL logical channel methods unavailable");
        }
		
		TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
		if (tm == null) {
			throw new IllegalStateException("TelephonyManager unavailable");
		}

		// An absent or unknown SIM state stops the read before any channel is opened.
		int simState = tm.getSimState(1);
		if (simState == TelephonyManager.SIM_STATE_ABSENT ||
				simState == TelephonyManager.SIM_STATE_UNKNOWN) {
			throw new IllegalStateException("SIM2 not present (simState=" + simState + ")");
		}
        Object openResp;
        try {
            openResp = TM_OPEN_CH.invoke(tm, 1, ISDR_AID, 0);
        } catch (InvocationTargetException ite) {
            // Exceptions raised inside the reflective call arrive wrapped; the root cause is
            // rethrown if it is an Exception, else wrapped in RuntimeException, so identity can
            // recognise NoSuchElementException-style failures directly.
            Throwable cause = unwrap(ite);
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        }

        if (openResp == null) {
            throw new IllegalStateException("Null IccOpenLogicalChannelResponse on SIM2");
        }

        int status = (int) RESP_GET_STATUS.invoke(openResp);
        if (status == RIL_STATUS_NO_SUCH_ELEMENT) {
            throw new NoSuchElementException("ISD-R AID not found on SIM2");
        }

        int ch = (int) RESP_GET_CHANNEL.invoke(openResp);
        // The channel number is checked only after NO_SUCH_ELEMENT, so that case always reaches
        // the caller as NoSuchElementException.
        if (status != RIL_STATUS_NO_ERROR || ch < 0) {
            throw new IllegalStateException("RIL logical channel unavailable: status=" + status + ", ch=" + ch);
        }

        try {
            ApduTransceiver rilTx = apdu -> transmitRilApdu(tm, 1, ch, apdu);
            byte[] resp = null;
            String eid = null;
            // Errors from the first request are swallowed so the BF2E request still gets its turn.
            try {
                resp = transceiveApdu(rilTx, GET_EID_APDU_BF3E);
                eid = extractEid(resp);
            } catch (Throwable ignored) {
            }
            if (eid == null) {
                try {
                    resp = transceiveApdu(rilTx, GET_EID_APDU_BF2E);
                    eid = extractEid(resp);
                } catch (Throwable ignored) {
                }
            }
            if (eid == null) {
                throw new IllegalStateException("RIL EID TLV missing on both BF3E and BF2E");
            }
            return eid;
        } finally {
            // Close errors are ignored so they cannot replace the returned EID or the exception
            // already leaving the method.
            try {
                TM_CLOSE_CH.invoke(tm, 1, ch);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Splits a raw APDU into the separate header, P3 and hex data arguments the RIL call takes,
     * and returns the decoded reply including its trailing status word.
     */
    static byte[] transmitRilApdu(TelephonyManager tm, int slotIndex, int ch, byte[] apdu) throws Exception {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("APDU too short");
        }
        if (TM_TX_APDU == null) {
            throw new IllegalStateException("iccTransmitApduLogicalChannelBySlot unavailable");
        }

        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int p3 = apdu.length > 4 ? (apdu[4] & 0xFF) : 0;
        // Example: GET_EID_APDU_BF3E is 12 bytes with P3 = 6, so 12 == 6 + 6 makes it case 4; this
        // string then holds 7 bytes (data plus Le) and the retry string below holds 6.
        String hexDataCase4 = apdu.length > 5 ? toHexUpper(apdu, 5, apdu.length - 5) : "";
        // Case 4: header, Lc, Lc data bytes and a trailing Le byte
        boolean isCase4 = apdu.length == 6 + p3 && p3 > 0;

        String rawHex = null;
        Exception firstErr = null;
        // A first failure is rethrown at once only for non-case-4 APDUs; case 4 ones keep the
        // error and get a resend.
        try {
            rawHex = invokeRilTx(tm, slotIndex, ch, cla, ins, p1, p2, p3, hexDataCase4);
        } catch (Exception e) {
            if (!isCase4) {
                throw e;
            }
            firstErr = e;
        }

        if (isCase4) {
            // A null or too-short reply, or status word 6700 or 6F00, triggers one resend carrying
            // exactly Lc data bytes with the Le byte left off.
            boolean needCase3Retry = rawHex == null || rawHex.length() < 4 ||
                "6700".equalsIgnoreCase(rawHex) || "6F00".equalsIgnoreCase(rawHex);
            if (needCase3Retry) {
                String hexDataCase3 = toHexUpper(apdu, 5, p3);
                rawHex = invokeRilTx(tm, slotIndex, ch, cla, ins, p1, p2, p3, hexDataCase3);
            } else if (firstErr != null) {
                throw firstErr;
            }
        }

        // The length check runs on the untrimmed string; an odd-length or non-hex reply makes
        // fromHex throw IllegalArgumentException.
        if (rawHex == null || rawHex.length() < 4) {
            throw new IllegalStateException("Invalid RIL APDU response");
        }
        return fromHex(rawHex.trim());
    }

    /**
     * Unwraps reflective failures the same way as the channel open, so transmitRilApdu sees the
     * telephony exception itself.
     */
    static String invokeRilTx(TelephonyManager tm, int slotIndex, int ch, int cla, int ins, int p1, int p2, int p3, String hexData) throws Exception {
        try {
            return (String) TM_TX_APDU.invoke(tm, slotIndex, ch, cla, ins, p1, p2, p3, hexData);
        } catch (InvocationTargetException ite) {
            Throwable cause = unwrap(ite);
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Finds the card whose physical slot index is 1 and returns its trimmed EID if it is 32
     * digits; any failure, absent SIM or lack of a match yields null instead of an exception.
     */
    private static String readSlot1CardInfoEid(Context ctx) {
        try {
            TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
            if (tm == null) return null;

            int simState = tm.getSimState(1);
            if (simState == TelephonyManager.SIM_STATE_ABSENT ||
                simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                return null;
            }

            List<UiccCardInfo> cards = tm.getUiccCardsInfo();
            if (cards == null) return null;
            for (UiccCardInfo card : cards) {
                if (card == null) continue;
                if (card.getPhysicalSlotIndex() == 1) {
                    String eid = card.getEid();
                    if (isValidEid(eid)) {
                        return eid.trim();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Lets transceiveApdu run over any transport; readEidViaRil supplies a lambda bound to its
     * open channel.
     */
    interface ApduTransceiver {
        byte[] transmit(byte[] apdu) throws Exception;
    }

    /**
     * Built by fromHex during class initialization; fromHex reads no static fields, so it works
     * even though HEX_LOWER and HEX_UPPER are assigned later in textual order.
     */
    static final byte[] GET_EID_APDU_BF3E =
        fromHex("80E2910006BF3E035C015A00");

    /**
     * Same request with BF2E in place of BF3E, sent only when the first gives no EID.
     */
    static final byte[] GET_EID_APDU_BF2E =
        fromHex("80E2910006BF2E035C015A00");

    /**
     * Bounds the 61xx loop in transceiveApdu, so a card that keeps answering 61xx ends in an
     * exception after 32 GET RESPONSE rounds.
     */
    static final int MAX_GET_RESPONSE_CHUNKS = 32;

    /**
     * Sends one APDU and applies two recoveries: a bare 6Cxx reply resends the command with Le set
     * to xx, and a reply ending in 61xx is followed by GET RESPONSE commands whose data is
     * concatenated. The result is all data followed by the last status word.
     */
    static byte[] transceiveApdu(ApduTransceiver tx, byte[] apdu) throws Exception {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("Invalid APDU command");
        }
        byte[] resp = tx.transmit(apdu);
        if (resp == null || resp.length < 2) {
            throw new IllegalStateException("Invalid APDU response");
        }
        // A GET RESPONSE command is returned unprocessed, so no retry or chain starts from it.
        if ((apdu[1] & 0xFF) == 0xC0) {
            return resp;
        }
        if (resp.length == 2 && (resp[0] & 0xFF) == 0x6C) {
            int le = resp[1] & 0xFF;
            byte[] retry;
            // The resend follows the APDU's form: a 4-byte header gets Le appended, a 5-byte APDU
            // has P3 replaced, header plus Lc plus exactly Lc data bytes gets Le appended, and
            // anything longer has its last byte treated as Le and replaced.
            if (apdu.length == 4) {
                retry = new byte[] { apdu[0], apdu[1], apdu[2], apdu[3], (byte) le };
            } else if (apdu.length == 5) {
                retry = apdu.clone();
                retry[4] = (byte) le;
            } else {
                int lc = apdu[4] & 0xFF;
                if (apdu.length == 5 + lc) {
                    retry = new byte[apdu.length + 1];
                    System.arraycopy(apdu, 0, retry, 0, apdu.length);
                    retry[retry.length - 1] = (byte) le;
                } else {
                    retry = apdu.clone();
                    retry[retry.length - 1] = (byte) le;
                }
            }
            resp = tx.transmit(retry);
            if (resp == null || resp.length < 2) {
                throw new IllegalStateException("Invalid APDU response after 6CXX retry");
            }
        }
        // Example: a reply 61 10 carries no data, so nothing is buffered and GET RESPONSE asks for
        // 0x10 bytes; if that returns 16 data bytes plus 90 00, the loop ends and all 18 bytes are
        // returned.
        if ((resp[resp.length - 2] & 0xFF) == 0x61) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            int chunks = 0;
            while ((resp[resp.length - 2] & 0xFF) == 0x61) {
                if (++chunks > MAX_GET_RESPONSE_CHUNKS) {
                    throw new IllegalStateException(
                        "GET RESPONSE chain exceeded " + MAX_GET_RESPONSE_CHUNKS + " chunks");
                }
                if (resp.length > 2) {
                    all.write(resp, 0, resp.length - 2);
                }
                byte le = resp[resp.length - 1];
                // GET RESPONSE uses class byte 0 and P1 = P2 = 0, asking for the length announced
                // in the previous status word.
                byte[] getResp = new byte[] { 0, (byte) 0xC0, 0, 0, le };
                resp = tx.transmit(getResp);
                if (resp == null || resp.length < 2) {
                    throw new IllegalStateException("Invalid GET RESPONSE chunk");
                }
                if (resp.length == 2 && (resp[0] & 0xFF) == 0x6C) {
                    int retryLe = resp[1] & 0xFF;
                    byte[] retryResp = new byte[] { 0, (byte) 0xC0, 0, 0, (byte) retryLe };
                    resp = tx.transmit(retryResp);
                    if (resp == null || resp.length < 2) {
                        throw new IllegalStateException("Invalid GET RESPONSE 6CXX retry");
                    }
                }
            }
            // The final reply is written whole, status word included, so extractEid can check for
            // the closing 90 00.
            all.write(resp, 0, resp.length);
            return all.toByteArray();
        }
        return resp;
    }

    /**
     * Accepts exactly 32 ASCII decimal digits after trimming; hex letters, other lengths and null
     * are rejected.
     */
    static boolean isValidEid(String eid) {
        if (eid == null) return false;
        String s = eid.trim();
        if (s.length() != 32) return false;
        for (int i = 0; i < 32; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * Needs at least 20 bytes ending in 90 00, then scans for tag 5A with length 0x10 whose 16
     * value bytes lie before the status word and whose uppercase hex is all digits; a match
     * failing the digit check does not stop the scan. Returns null rather than throwing.
     */
    static String extractEid(byte[] response) {
        if (response == null || response.length < 4 + 16) {
            return null;
        }
        if ((response[response.length - 2] & 0xFF) != 0x90 || (response[response.length - 1] & 0xFF) != 0x00) {
            return null;
        }
        for (int i = 0; i + 2 + 16 <= response.length - 2; i++) {
            if ((response[i] & 0xFF) == 0x5A && ((response[i + 1] & 0xFF) == 0x10)) {
                byte[] eidBytes = new byte[16];
                System.arraycopy(response, i + 2, eidBytes, 0, 16);
                String eid = toHexUpper(eidBytes);
                if (isValidEid(eid)) {
                    return eid;
                }
            }
        }
        return null;
    }

    /**
     * Follows getCause to the deepest throwable; the loop guards only against a throwable that is
     * directly its own cause.
     */
    static Throwable unwrap(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable current = t;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * SHA-256 over the ASCII bytes of the value, returned as 64 lowercase hex characters, the form
     * HASH_PATTERN accepts.
     */
    static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            value.getBytes(StandardCharsets.US_ASCII));
        return toHexLower(digest);
    }

    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    static String toHexLower(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX_LOWER[v >>> 4];
            out[i * 2 + 1] = HEX_LOWER[v & 0x0F];
        }
        return new String(out);
    }

    static String toHexUpper(byte[] bytes) {
        return toHexUpper(bytes, 0, bytes.length);
    }

    /**
     * No range check beyond array access; an offset plus length past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    static String toHexUpper(byte[] bytes, int offset, int length) {
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int v = bytes[offset + i] & 0xFF;
            out[i * 2] = HEX_UPPER[v >>> 4];
            out[i * 2 + 1] = HEX_UPPER[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * Accepts either letter case because Character.digit does; an odd length or any non-hex
     * character throws IllegalArgumentException.
     */
    static byte[] fromHex(String hex) {
        int len = hex.length();
        if ((len & 1) != 0) {
            throw new IllegalArgumentException("Odd hex string length: " + len);
        }
        byte[] out = new byte[len >>> 1];
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid hex character in: " + hex);
            }
            out[i >>> 1] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Builds a Context through hidden framework entry points: prepares a main Looper if none
     * exists, starts the system ActivityThread, gives the telephony framework initializer a new
     * TelephonyServiceManager, then returns that thread's system context. A missing class or
     * method surfaces to the caller as a reflective exception.
     */
    static Context createSystemContext() throws Exception {
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper();
        }
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Object activityThread = activityThreadClass.getMethod("systemMain").invoke(null);
        Class<?> serviceManagerClass = Class.forName("android.os.TelephonyServiceManager");
        Class<?> initializerClass = Class.forName("android.telephony.TelephonyFrameworkInitializer");
        initializerClass
            .getMethod("setTelephonyServiceManager", serviceManagerClass)
            .invoke(null, serviceManagerClass.getConstructor().newInstance());
        return (Context) activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
    }
}
