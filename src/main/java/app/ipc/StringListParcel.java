/*
 * Carries a list of strings and a label as safe-parcel fields 1 and 2, which ParcelCreator(9)
 * reads back. SignInStub reads one of these for transaction code 9.
 */
package app.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public final class StringListParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StringListParcel> CREATOR = new ParcelCreator(9);

    /** Field 1: encoded as string list */
    public final ArrayList items;

    /** Field 2: encoded as String */
    public final String label;

    public StringListParcel(ArrayList items, String label) {
        this.items = items;
        this.label = label;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int size = SafeParcelWriter.beginObjectHeader(out);
        ArrayList items = this.items;
        // A null list is skipped entirely, so field 1 is absent from the parcel rather than
        // written as null.
        if (items != null) {
            SafeParcelWriter.writeStringList(out, 1, items, false);
        }
        // The false flag means a null label is also omitted instead of written as a null field 2.
        SafeParcelWriter.writeString(out, 2, this.label, false);
        SafeParcelWriter.finishObjectHeader(out, size);
    }
}
