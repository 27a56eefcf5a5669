/*
 * Unit tests drive this package's subscriber wrappers by hand: LambdaSubscriber, StrictSubscriber
 * and the two fuseable bases. They call onSubscribe, onNext, onError and onComplete directly, in a
 * chosen order. Upstream records each request and cancel as a string, and Recorder records each
 * signal that reaches the downstream. The tests then compare those lists with the exact expected
 * sequence. undeliverable swaps the current thread's uncaught-exception handler, so that errors
 * RxJava's plugin error handler passes on by default are collected instead of failing the test.
 */
package app.subscribers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.reactivex.rxjava3.operators.ConditionalSubscriber;
import io.reactivex.rxjava3.operators.QueueFuseable;
import io.reactivex.rxjava3.operators.QueueSubscription;

public class SubscribersTest {

    /** An upstream that records what is asked of it. */
    static class Upstream implements Subscription {
        /**
         * Assertions compare the whole list, so an extra request or a second cancel makes them
         * fail.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void request(long n) {
            calls.add("request " + n);
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    }

    /** A downstream that records the signals it gets. */
    static class Recorder<T> implements FlowableSubscriber<T>, ConditionalSubscriber<T> {
        final List<String> signals = new ArrayList<>();
        Subscription upstream;

        @Override
        public void onSubscribe(Subscription s) {
            upstream = s;
            signals.add("subscribe");
        }

        @Override
        public void onNext(T t) {
            signals.add("item " + t);
        }

        @Override
        public boolean tryOnNext(T t) {
            // Always returns true, so no item is ever reported as dropped.
            onNext(t);
            return true;
        }

        @Override
        public void onError(Throwable t) {
            signals.add("error " + t.getMessage());
        }

        @Override
        public void onComplete() {
            signals.add("complete");
        }
    }

    /** Runs the body with undeliverable errors collected instead of thrown. */
    static List<Throwable> undeliverable(Runnable body) {
        List<Throwable> errors = new ArrayList<>();
        Thread thread = Thread.currentThread();
        // The old handler is restored in finally, so a failing body does not leave the collector
        // installed for later tests.
        Thread.UncaughtExceptionHandler old = thread.getUncaughtExceptionHandler();
        // Catches only errors raised on this thread, since the handler is set on the current
        // thread alone.
        thread.setUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            body.run();
        } finally {
            thread.setUncaughtExceptionHandler(old);
        }
        return errors;
    }

    @Test
    public void lambdaSubscriberRelaysSignalsAndCancelsWhenAHandlerThrows() {
        List<String> seen = new ArrayList<>();
        // The arguments are onNext, onError, onComplete and onSubscribe. The last one requests
        // Long.MAX_VALUE, the conventional unbounded demand.
        LambdaSubscriber<String> subscriber = new LambdaSubscriber<>(
                item -> {
                    if (item.equals("bad")) throw new IllegalStateException("bad item");
                    seen.add(item);
                },
                error -> seen.add("error " + error.getMessage()),
                () -> seen.add("complete"),
                s -> s.request(Long.MAX_VALUE));
        Upstream upstream = new Upstream();
        subscriber.onSubscribe(upstream);
        subscriber.onNext("a");
        // The throwing onNext cancels the upstream and becomes onError. So "after" and the later
        // onComplete are dropped, and seen ends with the error instead of "complete".
        subscriber.onNext("bad");
        subscriber.onNext("after");
        subscriber.onComplete();

        assertEquals(List.of("a", "error bad item"), seen);
        assertEquals(List.of("request " + Long.MAX_VALUE, "cancel"), upstream.calls);
        assertTrue(subscriber.isDisposed());

        List<String> done = new ArrayList<>();
        LambdaSubscriber<String> completing = new LambdaSubscriber<>(done::add, e -> done.add("error"),
                () -> done.add("complete"), s -> { });
        // This onSubscribe consumer requests nothing, yet "x" is still delivered, because calling
        // onNext by hand bypasses demand.
        completing.onSubscribe(new Upstream());
        completing.onNext("x");
        completing.onComplete();
        assertEquals(List.of("x", "complete"), done);
    }

    @Test
    public void lambdaSubscriberKeepsTheFirstUpstreamOnly() {
        LambdaSubscriber<String> subscriber = new LambdaSubscriber<>(s -> { }, e -> { }, () -> { }, s -> { });
        Upstream first = new Upstream();
        Upstream second = new Upstream();
        // The second onSubscribe is cancelled and reported once to the error hook, while the first
        // subscription stays as the upstream.
        List<Throwable> errors = undeliverable(() -> {
            subscriber.onSubscribe(first);
            subscriber.onSubscribe(second);
        });
        assertEquals(List.of("cancel"), second.calls);
        assertEquals(1, errors.size());
        // dispose cancels the upstream that was kept, which is why first records its cancel only
        // now.
        subscriber.dispose();
        assertEquals(List.of("cancel"), first.calls);
        // After disposal an onError has no handler to reach, so it is counted as undeliverable.
        assertEquals(1, undeliverable(() -> subscriber.onError(new RuntimeException("late"))).size());
    }

    @Test
    public void strictSubscriberPassesSignalsOnAndReplaysEarlyRequests() {
        // The request for 5 is made from inside the downstream's onSubscribe. The assertion below
        // shows that it reaches the upstream exactly once.
        Recorder<Integer> downstream = new Recorder<Integer>() {
            @Override
            public void onSubscribe(Subscription s) {
                super.onSubscribe(s);
                s.request(5);
            }
        };
        StrictSubscriber<Integer> strict = new StrictSubscriber<>(downstream);
        Upstream upstream = new Upstream();
        strict.onSubscribe(upstream);
        strict.onNext(1);
        strict.onNext(2);
        strict.onComplete();
        assertEquals(List.of("subscribe", "item 1", "item 2", "complete"), downstream.signals);
        assertEquals(List.of("request 5"), upstream.calls);
    }

    @Test
    public void strictSubscriberEnforcesTheRules() {
        Recorder<Integer> downstream = new Recorder<>();
        StrictSubscriber<Integer> strict = new StrictSubscriber<>(downstream);
        Upstream upstream = new Upstream();
        strict.onSubscribe(upstream);
        // A request of zero cancels the upstream first. The downstream, already past "subscribe",
        // then gets an error whose message the next assertion matches by prefix.
        strict.request(0);
        assertEquals("cancel", upstream.calls.get(0));
        assertTrue(downstream.signals.get(1).startsWith("error \u00a73.9 violated"));

        Recorder<Integer> other = new Recorder<>();
        StrictSubscriber<Integer> twice = new StrictSubscriber<>(other);
        Upstream first = new Upstream();
        Upstream second = new Upstream();
        twice.onSubscribe(first);
        // A second onSubscribe cancels both the new subscription and the one already held, and the
        // downstream gets an error as its second signal.
        twice.onSubscribe(second);
        assertEquals(List.of("cancel"), second.calls);
        assertEquals(List.of("cancel"), first.calls);
        assertTrue(other.signals.get(1).startsWith("error \u00a72.12 violated"));
    }

    /** A queue-backed upstream that grants only synchronous fusion. */
    static class QueueUpstream extends Upstream implements QueueSubscription<Integer> {
        @Override
        public int requestFusion(int mode) {
            // Masking with SYNC grants SYNC for an ANY or SYNC request and NONE for ASYNC. For
            // example, ANY (SYNC | ASYNC) & SYNC = SYNC, while ASYNC & SYNC = 0 = NONE.
            return mode & QueueFuseable.SYNC;
        }

        @Override
        public boolean offer(Integer value) {
            return false;
        }

        @Override
        public boolean offer(Integer v1, Integer v2) {
            return false;
        }

        @Override
        public Integer poll() {
            return null;
        }

        @Override
        public void clear() {
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    /**
     * Multiplies each item by 2 and answers fusion requests through transitiveBoundaryFusion,
     * whose result the test checks against what the upstream grants.
     */
    static class Doubling extends FuseableSubscriber<Integer, Integer> {
        Doubling(Subscriber<? super Integer> actual) {
            super(actual);
        }

        @Override
        public void onNext(Integer t) {
            actual.onNext(t * 2);
        }

        @Override
        public int requestFusion(int mode) {
            return transitiveBoundaryFusion(mode);
        }

        @Override
        public Integer poll() {
            return null;
        }
    }

    static class LegacyDoubling extends LegacyFuseableSubscriber<Integer, Integer> {
        LegacyDoubling(ConditionalSubscriber<? super Integer> actual) {
            super(actual);
        }

        @Override
        public void onNext(Integer t) {
            actual.onNext(t * 2);
        }

        @Override
        public int requestFusion(int mode) {
            return transitiveBoundaryFusion(mode);
        }

        @Override
        public boolean tryOnNext(Integer t) {
            onNext(t);
            return true;
        }

        @Override
        public Integer poll() {
            return null;
        }
    }

    @Test
    public void fuseableSubscribersGrantOnlyTheFusionTheirQueueCanDoAndCompleteOnce() {
        Recorder<Integer> downstream = new Recorder<>();
        Doubling stage = new Doubling(downstream);
        stage.onSubscribe(new QueueUpstream());
        // ANY is narrowed to SYNC by the upstream, ASYNC alone is refused, and a request with
        // BOUNDARY set gets NONE even though the upstream could do SYNC.
        assertEquals(QueueFuseable.SYNC, stage.requestFusion(QueueFuseable.ANY));
        assertEquals(QueueFuseable.NONE, stage.requestFusion(QueueFuseable.ASYNC));
        assertEquals(QueueFuseable.NONE, stage.requestFusion(QueueFuseable.SYNC | QueueFuseable.BOUNDARY));
        stage.onNext(4);
        stage.onComplete();
        // The repeated onComplete is swallowed, so the downstream records one "complete", and the
        // later onError goes to the error hook instead.
        stage.onComplete();
        assertEquals(List.of("subscribe", "item 8", "complete"), downstream.signals);
        assertEquals(1, undeliverable(() -> stage.onError(new RuntimeException("late"))).size());

        Recorder<Integer> legacyDownstream = new Recorder<>();
        LegacyDoubling legacy = new LegacyDoubling(legacyDownstream);
        Upstream plain = new Upstream();
        legacy.onSubscribe(plain);
        // A plain Subscription offers no queue, so even a SYNC request yields NONE.
        assertEquals(QueueFuseable.NONE, legacy.requestFusion(QueueFuseable.SYNC));
        // The request is passed on to the upstream unchanged, as the recorded "request 3" shows.
        legacy.request(3);
        legacy.onError(new RuntimeException("boom"));
        // Once onError has run the stage is done, so this onComplete never reaches the downstream.
        legacy.onComplete();
        assertEquals(List.of("subscribe", "error boom"), legacyDownstream.signals);
        assertEquals(List.of("request 3"), plain.calls);
    }
}
