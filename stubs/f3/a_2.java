// Stand-in for the minified action callback (f3.a_2) that LambdaSubscriber calls on completion.
package f3;

public interface a_2 {
    void run() throws Throwable;
}
