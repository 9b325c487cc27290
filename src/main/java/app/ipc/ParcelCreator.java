/*
 * Rebuilds the app.ipc parcelables from SafeParcel-format data. One creator instance exists per
 * kind, each kept as a CREATOR field. It reads numbered fields into locals, then picks the
 * constructor for its kind. A field number means something only together with the kind: field 1 is
 * a string list for kind 9 but an int for kinds 8 and 10.
 */
package app.ipc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

import response.ResponseDetails;

/**
 * Creator of the app.ipc parcelables, selected by kind: 8 IntentResult, 9 StringListParcel, 10
 * ResultParcel, 11 ResponseDetails. Each reads the numbered fields its writeToParcel writes;
 * absent fields keep their defaults and unknown ones are skipped.
 */
public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Chooses both which fields are read and which type is built; fixed for the instance's life.
     */
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        // Reads the object's header and returns the position where its fields end; the loop stops
        // there.
        int end = SafeParcelReader.validateObjectHeader(in);
        int first = 0;
        int second = 0;
        Intent intent = null;
        ArrayList<String> items = null;
        String label = null;
        ConnectionResult status = null;
        ResponseDetails details = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            int field = SafeParcelReader.getFieldId(header);
            if (kind == 9 && field == 1) {
                items = SafeParcelReader.createStringList(in, header);
            } else if (kind == 9 && field == 2) {
                label = SafeParcelReader.createString(in, header);
            } else if ((kind == 8 || kind == 10) && field == 1) {
                first = SafeParcelReader.readInt(in, header);
            } else if (kind == 8 && field == 2) {
                second = SafeParcelReader.readInt(in, header);
            } else if (kind == 8 && field == 3) {
                intent = SafeParcelReader.createParcelable(in, header, Intent.CREATOR);
            } else if (kind == 10 && field == 2) {
                status = SafeParcelReader.createParcelable(in, header, ConnectionResult.CREATOR);
            } else if (kind == 10 && field == 3) {
                details = SafeParcelReader.createParcelable(in, header, ResponseDetails.CREATOR);
            } else {
                // Unknown fields are skipped by their own size, and so is every field for kind 11,
                // so data written with extra fields still reads.
                SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Throws when the position is not exactly at the end the header gave.
        SafeParcelReader.ensureAtEnd(in, end);
        switch (kind) {
            case 8:
                return new IntentResult(first, second, intent);
            case 9:
                return new StringListParcel(items, label);
            case 10:
                return new ResultParcel(first, status, details);
            // Kind 11 and any kind not listed build an empty ResponseDetails rather than failing.
            default:
                return new ResponseDetails();
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 8:
                return new IntentResult[size];
            case 9:
                return new StringListParcel[size];
            case 10:
                return new ResultParcel[size];
            default:
                return new ResponseDetails[size];
        }
    }
}
