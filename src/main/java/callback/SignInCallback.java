package callback;

import android.os.Handler;

import app.ipc.ResultParcel;
import app.ipc.SignInStub;

/**
 * The sign-in binder callback: responses arriving on the binder are delivered on handler's thread
 * to onSignInComplete, which the caller implements.
 */
public abstract class SignInCallback extends SignInStub {
    public final Handler handler;

    public SignInCallback(String descriptor, int id, Handler handler) {
        super(descriptor, id);
        this.handler = handler;
    }

    public abstract void onSignInComplete(ResultParcel response);
}
