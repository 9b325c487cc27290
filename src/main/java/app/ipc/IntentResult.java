package app.ipc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.c_2;
import android.support.v4.media.session.b_2;

import parcelable.ParcelableBase;

/**
 * Immutable holder of two ints and an Intent, written to a parcel as three numbered fields.
 */
public final class IntentResult extends ParcelableBase {
    public static final Parcelable.Creator<IntentResult> CREATOR = new c_2(8);

    /** Field 1: encoded as int */
    public final int requestCode;

    /** Field 2: encoded as int */
    public final int resultCode;

    /** Field 3: encoded as Intent */
    public final Intent data;

    public IntentResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int size = b_2.N(out, 20293);
        b_2.P(out, 1, 4);
        out.writeInt(requestCode);
        b_2.P(out, 2, 4);
        out.writeInt(resultCode);
        b_2.I(out, 3, data, flags);
        b_2.O(out, size);
    }
}
