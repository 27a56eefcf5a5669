package app.subscribers;

import i3.f_2;
import i3.g_2;

import z2.i_2;

public abstract class FuseableSubscriber<T, R> implements i_2<T>, g_2<R> {
    protected final i4.b_2<? super R> actual;
    protected i4.c_2 subscription;
    protected g_2<T> queue;
    protected boolean done;
    protected int fusionMode;

    public FuseableSubscriber(i4.b_2<? super R> actual) {
        this.actual = actual;
    }

    protected boolean beforeDownstream() {
        return true;
    }

    protected void afterDownstream() {
    }

    @Override
    public final void d(i4.c_2 s) {
        if (s3.g_2.i(this.subscription, s)) {
            this.subscription = s;
            if (s instanceof g_2) {
                this.queue = (g_2<T>) s;
            }

            if (beforeDownstream()) {
                actual.d(this);
                afterDownstream();
            }
        }
    }

    @Override
    public void a(Throwable t) {
        if (done) {
            u3.a_2.q(t);
            return;
        }
        done = true;
        actual.a(t);
    }


    @Override
    public void onComplete() {
        if (done) {
            return;
        }
        done = true;
        actual.onComplete();
    }

    protected final void fail(Throwable t) {
        d3.b_2.b(t);
        subscription.cancel();
        a(t);
    }

    // Fusion is not attempted when the boundary flag (4) is requested.
    protected final int requestFusion(int requestedMode) {
        f_2 qs = queue;
        if (qs != null && (requestedMode & 4) == 0) {
            int m = qs.i(requestedMode);

            if (m != 0) {
                fusionMode = m;
            }

            return m;
        }
        return 0;
    }

    @Override
    public final boolean offer(R value) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public void h(long n) {
        subscription.h(n);
    }

    @Override
    public void cancel() {
        subscription.cancel();
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

}
