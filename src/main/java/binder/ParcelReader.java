package binder;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads transaction arguments from a Parcel.
 */
public final class ParcelReader {
    private ParcelReader() {}

    /** A leading 0 int means a null argument; anything else is followed by the object itself. */
    public static <T> T readTyped(Parcel data, Parcelable.Creator<T> creator) {
        return data.readInt() == 0 ? null : creator.createFromParcel(data);
    }

    /** Fails when the caller sent more than was read. */
    public static void enforceFullyRead(Parcel data) {
        int left = data.dataAvail();
        if (left > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
        }
    }
}
