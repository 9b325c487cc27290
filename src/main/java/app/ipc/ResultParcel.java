/*
 * Packs an attempt number, a ConnectionResult and a ResponseDetails into a safe-parcel object with
 * fields 1 to 3, which is read back through ParcelCreator(10). SignInStub reads one of these for
 * transaction code 8 and hands it to a ResultDelivery.
 */
package app.ipc;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import response.ResponseDetails;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResultParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResultParcel> CREATOR = new ParcelCreator(10);

    /** Field 1: encoded as int */
    public final int attempt;

    /** Field 2: encoded as parcelable */
    public final ConnectionResult status;

    /** Field 3: encoded as parcelable */
    public final ResponseDetails details;

    public ResultParcel(int attempt, ConnectionResult status, ResponseDetails details) {
        this.attempt = attempt;
        this.status = status;
        this.details = details;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int size = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, attempt);
        // With false, a null status or null details is left out of the parcel rather than marked
        // as null, so a reader must accept a missing field 2 or 3.
        SafeParcelWriter.writeParcelable(out, 2, status, flags, false);
        SafeParcelWriter.writeParcelable(out, 3, details, flags, false);
        SafeParcelWriter.finishObjectHeader(out, size);
    }
}
