// Stand-in for the minified consumer callback (f3.c_2) that LambdaSubscriber calls.
package f3;

public interface c_2<T> {
    void accept(T t) throws Throwable;
}
