// Stand-in for the minified signal serialiser (t3.g_2): lets item, error and completion signals from
// different threads reach the downstream one at a time, a terminal signal after any item in progress.
package t3;

import java.util.concurrent.atomic.AtomicInteger;

import i4.b_2;

public final class g_2 {
    private g_2() {
    }

    public static <T> void c(b_2<? super T> actual, T value, AtomicInteger wip, t3.b_2 errors) {
        if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
            actual.c(value);
            if (wip.decrementAndGet() != 0) {
                finish(actual, errors);
            }
        }
    }

    public static void b(b_2<?> actual, Throwable error, AtomicInteger wip, t3.b_2 errors) {
        if (!errors.add(error)) {
            u3.a_2.q(error);
        } else if (wip.getAndIncrement() == 0) {
            finish(actual, errors);
        }
    }

    public static void a(b_2<?> actual, AtomicInteger wip, t3.b_2 errors) {
        if (wip.getAndIncrement() == 0) {
            finish(actual, errors);
        }
    }

    private static void finish(b_2<?> actual, t3.b_2 errors) {
        Throwable error = errors.terminate();
        if (error == null) {
            actual.onComplete();
        } else if (error != t3.b_2.TERMINATED) {
            actual.a(error);
        }
    }
}
