/*
 * Coroutine body that writes the count it was built with into the activity's count view, through a
 * formatted string resource. It takes one synchronous step and never suspends. invoke creates a
 * fresh copy bound to the given continuation and runs invokeSuspend at once.
 */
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
 * Coroutine that shows the seconds left to undo Clear All.
 */
public final class ShowUndoCountdownCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Number shown on screen; it is boxed and passed as the single format argument of the string
     * resource.
     */
    public final int count;
    public final NotificationFilterActivity activity;

    public ShowUndoCountdownCoroutine(NotificationFilterActivity notificationActivity, int notificationCount, Continuation completion) {
        super(2, completion);
        this.activity = notificationActivity;
        this.count = notificationCount;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // create copies the activity and the count and ignores the value argument, so every run
        // shows the same number.
        return new ShowUndoCountdownCoroutine(activity, count, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        var continuation = (ShowUndoCountdownCoroutine) create((CoroutineScope) p1, (Continuation) p2);
        Unit unitValue = Unit.INSTANCE;
        continuation.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;

        // A resume that carries a failure is rethrown here, before any view is touched.
        ResultKt.throwOnFailure(result);

        NotificationFilterActivity act = activity;

        ((TextView) act.findViewById(R.id.count))
                .setText(act.getString(R.string.filter_remaining_notifications, new Integer(count)));

        // Unit is returned directly because the body has no suspension point.
        return Unit.INSTANCE;
    }
}
