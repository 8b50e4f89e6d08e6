/*
 * Checks EnvelopeCrypto's helpers on fixed inputs: unpadded URL-safe Base64, random bytes,
 * required envelope fields, canonical JSON of nested values, and HKDF output bytes.
 */
package crypto.envelope;

import static org.junit.Assert.*;

import java.util.*;
import org.json.JSONArray;
import org.junit.Test;

public class EnvelopeCryptoTest {
    /**
     * Turns each two-character hex pair into one byte; an odd last character is dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void envelopeHelpers() {
        byte[] data = {(byte) 0xfb, (byte) 0xff, 0x01};
        // The bytes 0xfb 0xff 0x01 split into the six-bit groups 62, 63, 60 and 1, written '-',
        // '_', '8' and 'B'. Two bytes give three characters with no '=' padding.
        assertEquals("-_8B", EnvelopeCrypto.base64EncodeRaw(data));
        assertEquals("-_8", EnvelopeCrypto.base64EncodeRaw(new byte[] {(byte) 0xfb, (byte) 0xff}));
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, EnvelopeCrypto.base64DecodeRaw("-_8"));
        Map<String, Object> m = new HashMap<>();
        m.put("b", 1);
        m.put("a", "x\"y");
        byte[] r1 = EnvelopeCrypto.secureRandomBytes(32);
        assertEquals(32, r1.length);
        assertFalse(Arrays.equals(r1, EnvelopeCrypto.secureRandomBytes(32)));
        assertEquals("x\"y", EnvelopeCrypto.requireEnvelopeField(m, "a"));
        // "b" holds the Integer 1 yet fails like the absent key, so a non-string value counts as
        // missing.
        for (String key : new String[] {"b", "missing"}) {
            try {
                EnvelopeCrypto.requireEnvelopeField(m, key);
                fail(key);
            } catch (IllegalArgumentException e) {
                assertEquals("Missing envelope field: " + key, e.getMessage());
            }
        }
    }

    @Test
    public void canonicalJsonOfNestedValues() throws Exception {
        Map<Object, Object> inner = new LinkedHashMap<>();
        inner.put("z", Arrays.asList(3.0d, 2.5d, Double.NaN, null, Float.NaN, 1e20d));
        inner.put(null, new JSONArray("[1,\"s\",[true]]"));
        inner.put(10, Collections.emptyMap());
        inner.put(2L, -0.0d);
        Map<String, Object> outer = new TreeMap<>(Comparator.reverseOrder());
        outer.put("k", inner);
        outer.put("a", Collections.singletonList(Collections.singletonMap("y", false)));
        // Keys come out sorted as text whatever the map order, so "10" comes before "2" and null
        // becomes "null". Whole doubles lose .0, NaN becomes null, -0.0 becomes 0, and 1e20 keeps
        // Java's 1.0E20 form.
        assertEquals("{\"a\":[{\"y\":false}],\"k\":{\"10\":{},\"2\":0,\"null\":[1,\"s\",[true]],"
                + "\"z\":[3,2.5,null,null,null,1.0E20]}}", EnvelopeCrypto.valueToJson(outer));
    }

    @Test
    public void hkdfMatchesRfc5869TestCase1() throws Exception {
        byte[] ikm = new byte[22];
        Arrays.fill(ikm, (byte) 0x0b);
        // hex builds the second and third arguments, and 42 output bytes are asked for, matching
        // the 84 hex digits expected.
        byte[] okm = EnvelopeCrypto.hkdfExpand(ikm, hex("000102030405060708090a0b0c"), hex("f0f1f2f3f4f5f6f7f8f9"), 42);
        assertArrayEquals(hex("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865"), okm);
        assertEquals(0, EnvelopeCrypto.hkdfExpand(ikm, ikm, ikm, 0).length);
    }
}
