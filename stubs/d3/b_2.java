// Stand-in for the minified exception helper (d3.b_2).
package d3;

public final class b_2 {
    private b_2() {
    }

    /** Rethrows errors the program cannot recover from; ignores all others. */
    public static void b(Throwable t) {
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        } else if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
        } else if (t instanceof LinkageError) {
            throw (LinkageError) t;
        }
    }
}
