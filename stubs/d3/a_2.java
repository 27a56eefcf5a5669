// Stand-in for the minified composite exception (d3.a_2): carries two errors at once.
package d3;

public final class a_2 extends RuntimeException {
    public a_2(Throwable first, Throwable second) {
        super("2 exceptions occurred", first);
        addSuppressed(second);
    }
}
