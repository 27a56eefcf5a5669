/*
 * Wraps a downstream Subscriber and enforces Reactive Streams rules for it: one onSubscribe,
 * positive request amounts, and serialized delivery of signals. It subscribes downstream to itself
 * first and attaches upstream afterwards through deferredSetOnce, so demand requested in between
 * builds up in requested and is replayed once upstream arrives. Signals pass through
 * HalfSerializer, which uses this object's own AtomicInteger value as its work-in-progress counter
 * and errors as the shared terminal-error slot.
 */
package app.subscribers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.reactivex.rxjava3.internal.subscriptions.SubscriptionHelper;
import io.reactivex.rxjava3.internal.util.AtomicThrowable;
import io.reactivex.rxjava3.internal.util.HalfSerializer;

public class StrictSubscriber<T> extends AtomicInteger implements FlowableSubscriber<T>, Subscription {

    final Subscriber<? super T> actual;

    final AtomicThrowable errors;


    final AtomicLong requested;


    final AtomicReference<Subscription> subscription;

    final AtomicBoolean once;


    volatile boolean done;

    public StrictSubscriber(Subscriber<? super T> actual) {
        this.actual = actual;
        this.errors = new AtomicThrowable();
        this.requested = new AtomicLong();
        this.subscription = new AtomicReference<Subscription>();
        this.once = new AtomicBoolean();
    }

    @Override
    public void onSubscribe(Subscription s) {
        if (once.compareAndSet(false, true)) {

            // Downstream is notified before upstream is set, so a request it makes inside
            // onSubscribe is held in requested and forwarded by deferredSetOnce.
            actual.onSubscribe(this);

            SubscriptionHelper.deferredSetOnce(subscription, requested, s);
        } else {
            // A second onSubscribe violates the rule, so both the new and the current subscription
            // are cancelled and downstream ends with an error.
            s.cancel();
            cancel();

            onError(new IllegalStateException("\u00a72.12 violated: onSubscribe must be called at most once"));
        }
    }

    @Override
    public void onNext(T t) {
        HalfSerializer.onNext(actual, t, this, errors);
    }

    @Override
    public void onError(Throwable t) {
        // Setting done first stops a later cancel from cancelling an upstream that has already
        // terminated.
        done = true;
        HalfSerializer.onError(actual, t, this, errors);
    }

    @Override
    public void onComplete() {
        done = true;
        HalfSerializer.onComplete(actual, this, errors);
    }

    @Override
    public void request(long n) {
        // Zero or negative demand is never forwarded: it cancels upstream and fails downstream, so
        // request(0) ends with an IllegalArgumentException naming 0.
        if (n <= 0L) {
            cancel();
            onError(new IllegalArgumentException("\u00a73.9 violated: positive request amount required but it was " + n));
        } else {
            // Before upstream arrives, n is added to requested; afterwards it goes directly to
            // upstream.
            SubscriptionHelper.deferredRequest(subscription, requested, n);
        }
    }

    @Override
    public void cancel() {
        if (!done) {
            SubscriptionHelper.cancel(subscription);
        }
    }

}
