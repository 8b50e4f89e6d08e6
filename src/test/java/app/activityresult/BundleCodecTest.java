/*
 * Round-trips a Bundle through BundleCodec's string encoding and checks each value kind comes back
 * equal: a non-ASCII string, a negative int, a boolean, a string list holding a null, and a nested
 * Bundle.
 */
package app.activityresult;

import static org.junit.Assert.*;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleCodecTest {
    @Test
    public void bundleSurvivesEncodeAndDecode() {
        Bundle nested = new Bundle();
        // 1L shl 40 lies beyond the Int range, so a long squeezed through an int would come back
        // wrong.
        nested.putLong("id", 1L << 40);
        Bundle bundle = new Bundle();
        bundle.putString("name", "课程 table");
        bundle.putInt("count", -3);
        bundle.putBoolean("ok", true);
        bundle.putStringArrayList("list", new ArrayList<>(Arrays.asList("a", null, "c")));
        bundle.putBundle("nested", nested);
        String encoded = BundleCodec.encodeBundle(bundle);
        assertFalse(encoded.isEmpty());
        Bundle decoded = BundleCodec.decodeBundle(encoded);
        // Five keys in, five out: decoding adds no entries.
        assertEquals(5, decoded.size());
        assertEquals("课程 table", decoded.getString("name"));
        assertEquals(-3, decoded.getInt("count"));
        assertTrue(decoded.getBoolean("ok"));
        assertEquals(Arrays.asList("a", null, "c"), decoded.getStringArrayList("list"));
        assertEquals(1L << 40, decoded.getBundle("nested").getLong("id"));
        // An empty Bundle also survives and decodes to zero entries.
        assertEquals(0, BundleCodec.decodeBundle(BundleCodec.encodeBundle(new Bundle())).size());
    }
}
