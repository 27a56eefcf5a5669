// Stand-in for the minified subscriber type (i3.a_2) that LegacyFuseableSubscriber implements and sends to.
package i3;

public interface a_2<T> extends z2.i_2<T> {
}
