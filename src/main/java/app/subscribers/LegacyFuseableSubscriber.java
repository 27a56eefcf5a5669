/*
 * Abstract base for fuseable RxJava Flowable operators whose downstream is a
 * ConditionalSubscriber, so subclasses can call actual.tryOnNext to learn whether an item was
 * taken. It is also a ConditionalSubscriber toward upstream, so subclasses supply tryOnNext as
 * well as onNext, poll and requestFusion. onSubscribe stores upstream, keeps it as queue when it
 * is a QueueSubscription, and passes this object downstream as the subscription; request, cancel,
 * clear and isEmpty then reach upstream directly. The done flag allows only one terminal signal
 * through.
 */
package app.subscribers;

import org.reactivestreams.Subscription;

import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.subscriptions.SubscriptionHelper;
import io.reactivex.rxjava3.operators.ConditionalSubscriber;
import io.reactivex.rxjava3.operators.QueueFuseable;
import io.reactivex.rxjava3.operators.QueueSubscription;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public abstract class LegacyFuseableSubscriber<T, R> implements ConditionalSubscriber<T>, QueueSubscription<R> {
    protected final ConditionalSubscriber<? super R> actual;
    protected Subscription subscription;
    protected QueueSubscription<T> queue;
    protected boolean done;
    protected int fusionMode;

    public LegacyFuseableSubscriber(ConditionalSubscriber<? super R> actual) {
        this.actual = actual;
    }

    /**
     * Hook that runs between storing upstream and notifying downstream; returning false means
     * neither actual.onSubscribe nor afterDownstream is called.
     */
    protected boolean beforeDownstream() {
        return true;
    }

    protected void afterDownstream() {
    }

    @Override
    public final void onSubscribe(Subscription s) {
        // Only the first non-null subscription passes; validate cancels any later one and reports
        // it as a protocol error.
        if (SubscriptionHelper.validate(this.subscription, s)) {
            this.subscription = s;
            // queue stays null for a non-fuseable upstream, which makes transitiveBoundaryFusion
            // always return 0.
            if (s instanceof QueueSubscription) {
                this.queue = (QueueSubscription<T>) s;
            }

            if (beforeDownstream()) {
                actual.onSubscribe(this);
                afterDownstream();
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        // After done, a further error bypasses downstream and goes to RxJavaPlugins, so downstream
        // receives at most one terminal event.
        if (done) {
            RxJavaPlugins.onError(t);
            return;
        }
        done = true;
        actual.onError(t);
    }


    @Override
    public void onComplete() {
        // A completion after done is ignored without any report.
        if (done) {
            return;
        }
        done = true;
        actual.onComplete();
    }

    /**
     * Fatal throwables are rethrown at once. Others cancel upstream first so no items follow the
     * error, then end the stream through onError.
     */
    protected final void fail(Throwable t) {
        Exceptions.throwIfFatal(t);
        subscription.cancel();
        onError(t);
    }

    // Fusion is not attempted when the boundary flag is requested.
    protected final int transitiveBoundaryFusion(int requestedMode) {
        // The requested mode is passed through unchanged. For example, ASYNC (2) granted as ASYNC
        // stores 2 in fusionMode and returns it, whereas any mode with the BOUNDARY bit (4) set
        // gives 0 without asking upstream.
        QueueSubscription<T> qs = queue;
        if (qs != null && (requestedMode & QueueFuseable.BOUNDARY) == 0) {
            int m = qs.requestFusion(requestedMode);

            // fusionMode keeps its earlier value when upstream declines.
            if (m != 0) {
                fusionMode = m;
            }

            return m;
        }
        return 0;
    }

    /**
     * Items only leave this queue through poll, so offering into it is always an error.
     */
    @Override
    public final boolean offer(R value) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final boolean offer(R v1, R v2) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    /**
     * Downstream demand and cancellation are relayed unchanged to the stored upstream
     * subscription.
     */
    @Override
    public void request(long n) {
        subscription.request(n);
    }

    @Override
    public void cancel() {
        subscription.cancel();
    }

    /**
     * Both calls reach the upstream queue and need a QueueSubscription upstream.
     */
    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

}
