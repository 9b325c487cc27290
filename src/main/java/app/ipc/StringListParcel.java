package app.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.c_2;
import android.support.v4.media.session.b_2;

import java.util.ArrayList;

import parcelable.ParcelableBase;

/**
 * Holds a string list and a label as two numbered parcel fields.
 */
public final class StringListParcel extends ParcelableBase {
    public static final Parcelable.Creator<StringListParcel> CREATOR = new c_2(9);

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
        int size = b_2.N(out, 20293);
        ArrayList items = this.items;
        // A null list writes no field 1 at all, so a reader sees it as absent rather than empty.
        if (items != null) {
            int item_index = b_2.N(out, 1);
            out.writeStringList(items);
            b_2.O(out, item_index);
        }
        b_2.J(out, 2, this.label);
        b_2.O(out, size);
    }
}
