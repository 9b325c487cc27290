package app.ipc;

import connection.ConnectionInfo;

import response.ResponseDetails;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.c_2;
import android.support.v4.media.session.b_2;

import parcelable.ParcelableBase;

/**
 * Holds an int attempt and two nested parcelables as parcel fields 1 to 3.
 */
public final class ResultParcel extends ParcelableBase {
    public static final Parcelable.Creator<ResultParcel> CREATOR = new c_2(10);

    /** Field 1: encoded as int */
    public final int attempt;

    /** Field 2: encoded as parcelable */
    public final ConnectionInfo status;

    /** Field 3: encoded as parcelable */
    public final ResponseDetails details;

    public ResultParcel(int attempt, ConnectionInfo status, ResponseDetails details) {
        this.attempt = attempt;
        this.status = status;
        this.details = details;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int size = b_2.N(out, 20293);
        b_2.P(out, 1, 4);
        out.writeInt(attempt);
        // The write flags are passed through to both nested parcelables, so they are written under
        // the same flags as this one.
        b_2.I(out, 2, status, flags);
        b_2.I(out, 3, details, flags);
        b_2.O(out, size);
    }
}
