/*
 * Subscriber that forwards each Flowable signal to a caller-supplied callback and can be disposed
 * from outside. The object itself is the AtomicReference holding the upstream subscription, and
 * the CANCELLED marker in it means the stream has ended or been disposed; every signal method
 * checks for it. onSubscribe passes this wrapper to the onSubscribe callback, which is where
 * demand has to be requested, since nothing else here calls request. An exception thrown by a
 * callback is turned into cancellation plus onError, or goes to RxJavaPlugins when the stream has
 * already ended.
 */
package app.subscribers;

import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Subscription;

import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.subscriptions.SubscriptionHelper;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public final class LambdaSubscriber<T>
        extends AtomicReference<Subscription>
        implements FlowableSubscriber<T>, Subscription, Disposable {

    final Consumer<? super T> onNext;

    final Consumer<? super Throwable> onError;

    final Action onComplete;

    final Consumer<? super Subscription> onSubscribe;

    public LambdaSubscriber(
            Consumer<? super T> onNext, Consumer<? super Throwable> onError, Action onComplete,
            Consumer<? super Subscription> onSubscribe) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onSubscribe = onSubscribe;
    }

    @Override
    public void onSubscribe(Subscription s) {
        // setOnce accepts only the first subscription; a later one is cancelled and reported, and
        // the stored one stays in place.
        if (SubscriptionHelper.setOnce(this, s)) {
            try {
                // The callback receives this wrapper rather than s, so its request and cancel
                // calls go through the methods below.
                onSubscribe.accept(this);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                s.cancel();
                onError(ex);
            }
        }
    }

    @Override
    public void onNext(T t) {
        // Items that arrive after disposal or termination are dropped.
        if (!isDisposed()) {
            // A throwing onNext callback cancels upstream and then ends the stream through
            // onError, so no item callback runs after it.
            try {
                onNext.accept(t);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                get().cancel();
                onError(e);
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        // Storing CANCELLED before calling the callback makes isDisposed true and turns later
        // signals into no-ops or global reports. lazySet is enough because Reactive Streams
        // delivers signals serially.
        if (get() != SubscriptionHelper.CANCELLED) {
            lazySet(SubscriptionHelper.CANCELLED);
            try {
                onError.accept(t);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                RxJavaPlugins.onError(new CompositeException(t, e));
            }
        } else {
            // An error after termination or disposal cannot reach the callback, so it goes to
            // RxJavaPlugins rather than being lost.
            RxJavaPlugins.onError(t);
        }
    }

    @Override
    public void onComplete() {
        // Completion after termination or disposal is ignored silently.
        if (get() != SubscriptionHelper.CANCELLED) {
            lazySet(SubscriptionHelper.CANCELLED);
            try {
                onComplete.run();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                RxJavaPlugins.onError(e);
            }
        }
    }

    /**
     * Forwards to the stored subscription; after termination that is the CANCELLED marker, whose
     * request does nothing.
     */
    @Override
    public void request(long n) {
        get().request(n);
    }

    @Override
    public void cancel() {
        // Atomically swaps in CANCELLED and cancels the previous upstream only if it was not
        // already cancelled, so repeated dispose calls are harmless.
        SubscriptionHelper.cancel(this);
    }

    @Override
    public boolean isDisposed() {
        return get() == SubscriptionHelper.CANCELLED;
    }

    @Override
    public void dispose() {
        cancel();
    }
}
