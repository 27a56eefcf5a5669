// Stand-in for the minified fuseable queue type (i3.f_2) used by the Fuseable subscribers.
package i3;

public interface f_2<T> {
    /** Asks for fusion in the given mode; returns the mode granted, or 0. */
    int i(int mode);

    boolean offer(T value);

    void clear();

    boolean isEmpty();
}
