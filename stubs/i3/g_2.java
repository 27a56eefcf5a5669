// Stand-in for the minified queue subscription type (i3.g_2): a fuseable queue that is also an upstream handle.
package i3;

public interface g_2<T> extends f_2<T>, i4.c_2 {
}
