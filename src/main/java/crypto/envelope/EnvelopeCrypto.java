/*
 * Static helpers for envelope handling: URL-safe unpadded Base64 in both directions, a JSON writer
 * that sorts object keys so a map gives the same text whatever its iteration order, HMAC-SHA256
 * key derivation, random byte generation and required string field lookup. No method keeps state,
 * so each can be called on its own in any order. valueToJson recurses through maps, lists and
 * JSONArrays and sends every leaf through the same type checks.
 */
package crypto.envelope;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EnvelopeCrypto {
    // URL-safe, no padding, no line wrap
    public static final String base64EncodeRaw(byte[] data) {
        // Uses the same flags as base64DecodeRaw, so output from one decodes with the other.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    // Serializes a value to JSON with object keys sorted
    public static final String valueToJson(Object value) {
        // Nested nulls inside maps and lists also come here and become the JSON literal null.
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if ((value instanceof Boolean) || (value instanceof Integer) || (value instanceof Long) || (value instanceof Short) || (value instanceof Byte)) {
            return value.toString();
        }
        if (value instanceof Float) {
            Number number = (Number) value;
            // NaN and both infinities fail this test (for NaN, any comparison is false), so they
            // are written as null, which JSON accepts, instead of NaN or Infinity.
            return Math.abs(number.floatValue()) <= Float.MAX_VALUE ? String.valueOf(number.floatValue()) : "null";
        }
        if (value instanceof Double) {
            Number number = (Number) value;
            // Whole doubles inside the long range drop the fraction: 3.0 gives "3" and 2.5 gives
            // "2.5". Since 1e20 is above Long.MAX_VALUE, it keeps String.valueOf form "1.0E20".
            // NaN and infinities give null.
            return Math.abs(number.doubleValue()) <= Double.MAX_VALUE ? (number.doubleValue() % 1 != 0.0d || number.doubleValue() < Long.MIN_VALUE || number.doubleValue() > Long.MAX_VALUE) ? String.valueOf(number.doubleValue()) : String.valueOf((long) number.doubleValue()) : "null";
        }
        // Other Number types, such as BigInteger or BigDecimal, use their own toString.
        if (value instanceof Number) {
            return ((Number) value).toString();
        }
        if (value instanceof Map) {
            Iterable iterable = ((Map) value).entrySet();
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys go through String.valueOf, so a null key becomes "null" and non-string keys
                // are written as their text.
                arrayList.add(TuplesKt.to(String.valueOf(entry.getKey()), entry.getValue()));
            }
            // Entries are ordered by String compareTo on the key. A limit of -1 turns off
            // truncation, so "..." is never written.
            return CollectionsKt.joinToString(CollectionsKt.sortedWith(arrayList, new Comparator() {
                @Override
                public final int compare(Object first, Object second) {
                    return kotlin.comparisons.ComparisonsKt.compareValues((String) ((Pair) first).getFirst(), (String) ((Pair) second).getFirst());
                }
            }), ",", "{", "}", -1, "...", item -> {
                Pair pair = (Pair) item;
                String key = (String) pair.component1();
                // Each value is written recursively, so nested maps are sorted as well.
                return JSONObject.quote(key) + ":" + valueToJson(pair.component2());
            });
        }
        if (value instanceof List) {
            // Lists keep their own order; only map keys are sorted.
            return CollectionsKt.joinToString((Iterable) value, ",", "[", "]", -1, "...", item -> valueToJson(item));
        }
        if (value instanceof JSONArray) {
            // Walks JSONArray indexes 0 to length-1; an empty array gives "[]".
            return CollectionsKt.joinToString(RangesKt.until(0, ((JSONArray) value).length()), ",", "[", "]", -1, "...", index -> {
                try {
                    return valueToJson(((JSONArray) value).get((Integer) index));
                } catch (JSONException e) {
                    // The checked JSONException cannot leave the lambda directly, so it is
                    // rethrown unchecked.
                    throw sneakyThrow(e);
                }
            });
        }
        // Any other type, including JSONObject (not a Map), is written as a quoted string of its
        // toString().
        return JSONObject.quote(value.toString());
    }

    // URL-safe, no padding, no line wrap
    public static final byte[] base64DecodeRaw(String value) {
        // Base64.decode throws IllegalArgumentException when the input is not valid Base64.
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    // HKDF with HMAC-SHA256: extract with the salt, then expand with the info; intermediate keys are wiped
    public static final byte[] hkdfExpand(byte[] ikm, byte[] salt, byte[] info, int length) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // Extract step: the salt is the HMAC key and the input key material is the message.
        byte[] pseudoRandomKey = mac.doFinal(ikm);
        byte[] output = new byte[length];
        int offset = 0;
        int counter = 1;
        // The first block is HMAC(prk, info || 0x01). Each later block is HMAC(prk, previous block
        // || info || counter).
        byte[] block = new byte[0];
        while (offset < length) {
            // The Mac is re-keyed with the pseudorandom key before each block.
            mac.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
            mac.update(block);
            mac.update(info);
            mac.update((byte) counter);
            block = mac.doFinal();
            // The last block is trimmed to fit. With length 42, block 1 fills bytes 0 to 31 and
            // block 2 gives its first 10 bytes. A length of 0 skips the loop and returns an empty
            // array.
            int chunk = Math.min(block.length, length - offset);
            System.arraycopy(block, 0, output, offset, chunk);
            offset += chunk;
            counter++;
        }
        // Wipes the pseudorandom key and the last block; the caller owns the returned output
        // array.
        Arrays.fill(pseudoRandomKey, (byte) 0);
        Arrays.fill(block, (byte) 0);
        return output;
    }

    public static final byte[] secureRandomBytes(int size) {
        byte[] bytes = new byte[size];
        // A new SecureRandom is made on each call. Size 0 gives an empty array, and a negative
        // size throws NegativeArraySizeException.
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static final String requireEnvelopeField(Map<String, ? extends Object> map, String key) {
        Object value = map.get(key);
        // Only a String value is accepted. A missing key, a null value or a value of another type,
        // such as a number, all lead to the exception.
        String fieldValue = value instanceof String ? (String) value : null;
        if (fieldValue != null) {
            return fieldValue;
        }
        throw new IllegalArgumentException("Missing envelope field: " + key);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
