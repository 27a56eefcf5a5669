// Stand-in for the minified disposable type (c3.b_2) that LambdaSubscriber implements.
package c3;

public interface b_2 {
    /** True once disposed. */
    boolean e();

    /** Disposes. */
    void f();
}
