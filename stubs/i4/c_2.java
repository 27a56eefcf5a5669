// Stand-in for the minified reactive-streams upstream handle the app.subscribers classes name (i4.c_2).
package i4;

public interface c_2 {
    /** Asks the upstream for n more items. */
    void h(long n);

    void cancel();
}
