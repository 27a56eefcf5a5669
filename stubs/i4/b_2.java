// Stand-in for the minified reactive-streams downstream the app.subscribers classes name (i4.b_2).
package i4;

public interface b_2<T> {
    /** Receives the upstream handle. */
    void d(c_2 s);

    /** Receives one item. */
    void c(T t);

    /** Receives the terminal error. */
    void a(Throwable t);

    void onComplete();
}
