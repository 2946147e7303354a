package app.notification;

import android.widget.TextView;

import com.belvirio.dumbphonelauncher.R;
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine that ends the undo window of a removed row: while the removed row is still held, the
 * header gets its text back and is set up again.
 */
public final class EndUndoWindowCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TextView view;
    public final NotificationFilterActivity activity;

    public EndUndoWindowCoroutine(NotificationFilterActivity activity, TextView view, Continuation completion) {
        // The arity of 2 matches invoke, which takes a scope and a continuation.
        super(2, completion);
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The incoming value is ignored. Each run gets a fresh copy holding the same activity and
        // view.
        return new EndUndoWindowCoroutine(activity, view, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The body runs at once and never suspends, so Unit is returned directly.
        var continuation = (EndUndoWindowCoroutine) create((CoroutineScope) p1, (Continuation) p2);
        Unit unitValue = Unit.INSTANCE;
        continuation.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;

        // If result carries a failure, it is rethrown before the view is touched.
        ResultKt.throwOnFailure(result);

        NotificationFilterActivity act = activity;

        // Without a removed row nothing happens: the text stays as it was and the header is not
        // set up.
        if (act.removedNotification != null) {
            String text = act.getString(R.string.no_notifications_to_filter);
            view.setText(text);
            act.setupHeader();
        }

        return Unit.INSTANCE;
    }
}
