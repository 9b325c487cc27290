/*
 * Carries a request code, a result code and an Intent across a Binder boundary as a safe-parcel
 * object with numbered fields 1 to 3. writeToParcel does the writing, and the shared ParcelCreator
 * built with 8 reads it back, so the field numbers here must match what that creator expects.
 */
package app.ipc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntentResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntentResult> CREATOR = new ParcelCreator(8);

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
        // beginObjectHeader reserves a size slot and returns its position, and finishObjectHeader
        // fills in the total length, so every field write must sit between these two calls.
        int size = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, requestCode);
        SafeParcelWriter.writeInt(out, 2, resultCode);
        // The trailing false means a null Intent is left out of the parcel instead of being
        // written as an explicit null field.
        SafeParcelWriter.writeParcelable(out, 3, data, flags, false);
        SafeParcelWriter.finishObjectHeader(out, size);
    }
}
