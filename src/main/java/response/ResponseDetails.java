package response;

import android.os.Parcel;
import android.os.Parcelable;

import app.ipc.ParcelCreator;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The details part of a sign-in response. Nothing of it is read, so it is written as an object
 * without fields.
 */
public final class ResponseDetails extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResponseDetails> CREATOR = new ParcelCreator(11);

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        SafeParcelWriter.finishObjectHeader(out, SafeParcelWriter.beginObjectHeader(out));
    }
}
