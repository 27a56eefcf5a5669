// Stand-in for the minified subscription helper (s3.g_2): a CANCELLED sentinel and the set-once,
// cancel and deferred-request rules the app.subscribers classes keep their upstream by.
package s3;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import i4.c_2;

public enum g_2 implements c_2 {
    CANCELLED;

    @Override
    public void h(long n) {
    }

    @Override
    public void cancel() {
    }

    /** Stores s if the field is empty; else cancels s and reports it (unless the field was cancelled). */
    public static boolean f(AtomicReference<c_2> field, c_2 s) {
        if (field.compareAndSet(null, s)) {
            return true;
        }
        s.cancel();
        if (field.get() != CANCELLED) {
            u3.a_2.q(new IllegalStateException("Subscription already set!"));
        }
        return false;
    }

    /** Puts CANCELLED in the field and cancels what it held, once. */
    public static boolean a(AtomicReference<c_2> field) {
        c_2 previous = field.getAndSet(CANCELLED);
        if (previous != CANCELLED && previous != null) {
            previous.cancel();
        }
        return previous != CANCELLED;
    }

    /** True when nothing is held yet and next is given; else cancels next and reports it. */
    public static boolean i(c_2 current, c_2 next) {
        if (next == null) {
            u3.a_2.q(new NullPointerException("next is null"));
            return false;
        }
        if (current != null) {
            next.cancel();
            u3.a_2.q(new IllegalStateException("Subscription already set!"));
            return false;
        }
        return true;
    }

    /** Stores s once, then passes on what was requested before it arrived. */
    public static boolean c(AtomicReference<c_2> field, AtomicLong requested, c_2 s) {
        if (!f(field, s)) {
            return false;
        }
        long r = requested.getAndSet(0L);
        if (r != 0L) {
            s.h(r);
        }
        return true;
    }

    /** Requests n from the stored upstream, or keeps it (capped at Long.MAX_VALUE) until one arrives. */
    public static void b(AtomicReference<c_2> field, AtomicLong requested, long n) {
        c_2 s = field.get();
        if (s != null) {
            s.h(n);
            return;
        }
        requested.getAndUpdate(r -> r + n < 0L ? Long.MAX_VALUE : r + n);
        s = field.get();
        if (s != null) {
            long r = requested.getAndSet(0L);
            if (r != 0L) {
                s.h(r);
            }
        }
    }
}
