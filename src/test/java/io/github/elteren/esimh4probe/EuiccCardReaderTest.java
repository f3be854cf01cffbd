/*
 * Checks how EuiccCardReader exchanges APDUs, parses and checks an EID, and gets an identity
 * through a content provider. The APDU tests use a scripted Card that answers from a fixed list
 * and logs each command as uppercase hex, so they check both the joined answer and the exact
 * commands sent.
 */
package io.github.elteren.esimh4probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EuiccCardReaderTest {
    private static final String EID = "89049032123451234512345678901234";

    /** A card that answers each APDU in turn and records what it was sent. */
    private static final class Card implements EuiccCardReader.ApduTransceiver {
        final List<String> sent = new ArrayList<>();
        final String[] replies;

        Card(String... replies) {
            this.replies = replies;
        }

        @Override
        public byte[] transmit(byte[] apdu) {
            sent.add(EuiccCardReader.toHexUpper(apdu));
            // The n-th APDU gets replies[n-1]; a reader that sends more commands than scripted
            // fails here with ArrayIndexOutOfBoundsException.
            return EuiccCardReader.fromHex(replies[sent.size() - 1]);
        }
    }

    @Test
    public void getResponseChainJoinsChunksAndResendHonours6C() throws Exception {
        // AABB6104 yields AABB and status 6104, so 00C0000004 asks for 4 more bytes; 6C03 then
        // says that length is wrong, so the same GET RESPONSE is resent with Le 03; CCDDEE9000
        // ends the chain, and only the final status word is kept.
        Card card = new Card("AABB6104", "6C03", "CCDDEE9000");
        byte[] all = EuiccCardReader.transceiveApdu(card, EuiccCardReader.GET_EID_APDU_BF3E);
        assertEquals("AABBCCDDEE9000", EuiccCardReader.toHexUpper(all));
        assertEquals(List.of("80E2910006BF3E035C015A00", "00C0000004", "00C0000003"), card.sent);

        Card wrongLe = new Card("6C10", "11229000");
        byte[] header = EuiccCardReader.fromHex("80CA005A");
        assertArrayEquals(EuiccCardReader.fromHex("11229000"),
                EuiccCardReader.transceiveApdu(wrongLe, header));
        // The 4-byte header had no Le, so the resend after 6C10 appends 10 to it.
        assertEquals("80CA005A10", wrongLe.sent.get(1));

        // Each reply gives one byte with status 6101, so the chain never ends; the reader must
        // throw IllegalStateException before the 40 scripted replies run out.
        String[] endless = new String[40];
        java.util.Arrays.fill(endless, "016101");
        assertThrows(IllegalStateException.class,
                () -> EuiccCardReader.transceiveApdu(new Card(endless), header));
    }

    @Test
    public void eidIsExtractedAndValidated() {
        // BF3E holds 0x12 bytes, of which tag 5A with length 0x10 carries the 16-byte, 32-digit
        // EID.
        byte[] reply = EuiccCardReader.fromHex("BF3E125A10" + EID + "9000");
        assertEquals(EID, EuiccCardReader.extractEid(reply));
        assertNull(EuiccCardReader.extractEid(EuiccCardReader.fromHex("BF3E125A10" + EID + "6A88")));
        assertNull(EuiccCardReader.extractEid(
                EuiccCardReader.fromHex("BF3E125A10" + EID.replace('9', 'A') + "9000")));
        assertTrue(EuiccCardReader.isValidEid(" " + EID + " "));
        assertFalse(EuiccCardReader.isValidEid(EID.substring(1)));
    }

    @Test
    public void identityFollowsTheProviderAnswer() throws Exception {
        String hash = EuiccCardReader.hash(EID);
        FakeLpaProvider.answer("euicc", hash);
        assertEquals(hash, EuiccCardReader.identity(RuntimeEnvironment.getApplication()));

        FakeLpaProvider.answer("normal", null);
        Exception e = assertThrows(IllegalStateException.class,
                () -> EuiccCardReader.identity(RuntimeEnvironment.getApplication()));
        assertEquals("eUICC probe is normal", e.getMessage());
    }
}
