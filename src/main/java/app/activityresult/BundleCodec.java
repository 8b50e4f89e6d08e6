/*
 * Converts a Bundle to and from a Base64 string by writing it into a Parcel and encoding the
 * marshalled bytes; decoding reverses each step in the opposite order.
 */
package app.activityresult;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

public abstract class BundleCodec {
    public static final String encodeBundle(Bundle bundle) {
        return BundleCodec.toBase64(bundle);
    }

    public static final Bundle decodeBundle(String input) {
        return BundleCodec.fromBase64(input);
    }

    private static final String toBase64(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);

        byte[] bytes = parcel.marshall();
        // marshall has already returned the bytes as their own array, so the parcel can be
        // recycled before encoding.
        parcel.recycle();
        // Decoding uses the same flag, so both sides agree.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private static final Bundle fromBase64(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it must be rewound to the
        // start before readBundle.
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(null);
        parcel.recycle();
        return bundle;
    }
}
