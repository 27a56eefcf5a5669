// Stand-in for the minified error holder (t3.b_2) that StrictSubscriber hands to t3.g_2.
package t3;

import java.util.concurrent.atomic.AtomicReference;

public final class b_2 extends AtomicReference<Throwable> {
    static final Throwable TERMINATED = new Throwable("terminated");

    /** Keeps the error (joined with any earlier one); false once terminated. */
    boolean add(Throwable t) {
        for (;;) {
            Throwable current = get();
            if (current == TERMINATED) {
                return false;
            }
            Throwable next = current == null ? t : new d3.a_2(current, t);
            if (compareAndSet(current, next)) {
                return true;
            }
        }
    }

    /** Takes the kept error, if any, and refuses all later ones. */
    Throwable terminate() {
        return getAndSet(TERMINATED);
    }
}
