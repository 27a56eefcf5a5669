// Stand-in for the minified subscriber type (z2.i_2) that the app.subscribers classes implement.
package z2;

public interface i_2<T> extends i4.b_2<T> {
}
