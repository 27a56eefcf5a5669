package app.subscribers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import t3.g_2;

import z2.i_2;

public class StrictSubscriber<T> extends AtomicInteger implements i_2<T>, i4.c_2 {

    final i4.b_2<? super T> actual;

    final t3.b_2 errors;


    final AtomicLong requested;


    final AtomicReference<i4.c_2> subscription;

    final AtomicBoolean once;


    volatile boolean done;

    public StrictSubscriber(i4.b_2<? super T> actual) {
        this.actual = actual;
        this.errors = new t3.b_2();
        this.requested = new AtomicLong();
        this.subscription = new AtomicReference<i4.c_2>();
        this.once = new AtomicBoolean();
    }

    @Override
    public void d(i4.c_2 s) {
        if (once.compareAndSet(false, true)) {

            actual.d(this);

            s3.g_2.c(subscription, requested, s);
        } else {
            s.cancel();
            cancel();

            a(new IllegalStateException("\u00a72.12 violated: onSubscribe must be called at most once"));
        }
    }

    @Override
    public void c(T t) {
        g_2.c(actual, t, this, errors);
    }

    @Override
    public void a(Throwable t) {
        done = true;
        g_2.b(actual, t, this, errors);
    }

    @Override
    public void onComplete() {
        done = true;
        g_2.a(actual, this, errors);
    }

    @Override
    public void h(long n) {
        if (n <= 0L) {
            cancel();
            a(new IllegalArgumentException("\u00a73.9 violated: positive request amount required but it was " + n));
        } else {
            s3.g_2.b(subscription, requested, n);
        }
    }

    @Override
    public void cancel() {
        if (!done) {
            s3.g_2.a(subscription);
        }
    }

}
