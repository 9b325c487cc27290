package delivery;

import androidx.core.util.Consumer;

import app.ipc.ResultParcel;

import callback.SignInCallback;

/**
 * Delivers a result to its target when run, selected by kind: 3 passes it to a Consumer, 7 hands a
 * sign-in response to its SignInCallback.
 */
public final class ResultDelivery implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public ResultDelivery(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (kind == 3) {
            ((Consumer<Object>) target).accept(value);
        } else {
            ((SignInCallback) target).onSignInComplete((ResultParcel) value);
        }
    }
}
