// Stand-in for the minified error hook (u3.a_2): receives errors that can no longer be delivered.
package u3;

public final class a_2 {
    private a_2() {
    }

    /** Hands an undeliverable error to the current thread's uncaught-exception handler. */
    public static void q(Throwable error) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
