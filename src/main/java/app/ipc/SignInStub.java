/*
 * Dispatches incoming Binder transactions for a sign-in callback by transaction code. Codes 3, 4,
 * 6, 7 and 9 only read their typed arguments and then acknowledge. Code 8 reads a ResultParcel and
 * posts it to the callback's handler. Any other code returns false without touching the reply.
 */
package app.ipc;

import binder.BaseBinderStub;
import binder.ParcelReader;

import callback.SignInCallback;

import delivery.ResultDelivery;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

public abstract class SignInStub extends BaseBinderStub {
    public SignInStub(String descriptor, int id) { super(descriptor, id); }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply) {
        switch (code) {
            case 3:
                ParcelReader.readTyped(data, ConnectionResult.CREATOR);
                ParcelReader.readTyped(data, IntentResult.CREATOR);
                // Every branch ends with enforceFullyRead after its last read, so arguments must
                // be read in exactly the order and number the sender wrote them.
                ParcelReader.enforceFullyRead(data);
                break;
            case 4:
                ParcelReader.readTyped(data, Status.CREATOR);
                ParcelReader.enforceFullyRead(data);
                break;
            case 6:
                ParcelReader.readTyped(data, Status.CREATOR);
                ParcelReader.enforceFullyRead(data);
                break;
            case 7:
                ParcelReader.readTyped(data, Status.CREATOR);
                ParcelReader.readTyped(data, GoogleSignInAccount.CREATOR);
                ParcelReader.enforceFullyRead(data);
                break;
            case 8:
                ResultParcel resultParcel = ParcelReader.readTyped(data, ResultParcel.CREATOR);
                ParcelReader.enforceFullyRead(data);
                // Deliver the response on the callback's handler
                SignInCallback callback = (SignInCallback) this;
                // Posting instead of calling directly moves delivery off the Binder thread onto
                // the handler's thread. The 7 is passed through to ResultDelivery as given.
                callback.handler.post(new ResultDelivery(callback, 7, resultParcel));
                break;
            case 9:
                ParcelReader.readTyped(data, StringListParcel.CREATOR);
                ParcelReader.enforceFullyRead(data);
                break;
            default:
                // An unknown code skips writeNoException, so the reply parcel is left untouched.
                return false;
        }
        // Reached only after a recognised code has been fully read, and it marks the call as
        // having completed without an exception.
        reply.writeNoException();
        return true;
    }
}
