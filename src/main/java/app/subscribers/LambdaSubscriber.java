package app.subscribers;

import java.util.concurrent.atomic.AtomicReference;

import s3.g_2;

import z2.i_2;

public final class LambdaSubscriber<T>
        extends AtomicReference<i4.c_2>
        implements i_2<T>, i4.c_2, c3.b_2 {

    final f3.c_2<? super T> onNext;

    final f3.c_2<? super Throwable> onError;

    final f3.a_2 onComplete;

    final f3.c_2<? super i4.c_2> onSubscribe;

    public LambdaSubscriber(
            f3.c_2<? super T> onNext, f3.c_2<? super Throwable> onError, f3.a_2 onComplete,
            f3.c_2<? super i4.c_2> onSubscribe) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onSubscribe = onSubscribe;
    }

    @Override
    public void d(i4.c_2 s) {
        if (g_2.f(this, s)) {
            try {
                onSubscribe.accept(this);
            } catch (Throwable ex) {
                d3.b_2.b(ex);
                s.cancel();
                a(ex);
            }
        }
    }

    @Override
    public void c(T t) {
        if (!e()) {
            try {
                onNext.accept(t);
            } catch (Throwable e) {
                d3.b_2.b(e);
                get().cancel();
                a(e);
            }
        }
    }

    @Override
    public void a(Throwable t) {
        if (get() != g_2.CANCELLED) {
            lazySet(g_2.CANCELLED);
            try {
                onError.accept(t);
            } catch (Throwable e) {
                d3.b_2.b(e);
                u3.a_2.q(new d3.a_2(t, e));
            }
        } else {
            u3.a_2.q(t);
        }
    }

    @Override
    public void onComplete() {
        if (get() != g_2.CANCELLED) {
            lazySet(g_2.CANCELLED);
            try {
                onComplete.run();
            } catch (Throwable e) {
                d3.b_2.b(e);
                u3.a_2.q(e);
            }
        }
    }

    @Override
    public void h(long n) {
        get().h(n);
    }

    @Override
    public void cancel() {
        g_2.a(this);
    }

    @Override
    public boolean e() {
        return get() == g_2.CANCELLED;
    }

    @Override
    public void f() {
        cancel();
    }
}
