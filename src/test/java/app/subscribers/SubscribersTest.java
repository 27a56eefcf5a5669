package app.subscribers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SubscribersTest {

    /** An upstream that records what is asked of it. */
    static class Upstream implements i4.c_2 {
        final List<String> calls = new ArrayList<>();

        @Override
        public void h(long n) {
            calls.add("request " + n);
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    }

    /** A downstream that records the signals it gets. */
    static class Recorder<T> implements z2.i_2<T>, i3.a_2<T> {
        final List<String> signals = new ArrayList<>();
        i4.c_2 upstream;

        @Override
        public void d(i4.c_2 s) {
            upstream = s;
            signals.add("subscribe");
        }

        @Override
        public void c(T t) {
            signals.add("item " + t);
        }

        @Override
        public void a(Throwable t) {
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
        Thread.UncaughtExceptionHandler old = thread.getUncaughtExceptionHandler();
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
        LambdaSubscriber<String> subscriber = new LambdaSubscriber<>(
                item -> {
                    if (item.equals("bad")) throw new IllegalStateException("bad item");
                    seen.add(item);
                },
                error -> seen.add("error " + error.getMessage()),
                () -> seen.add("complete"),
                s -> s.h(Long.MAX_VALUE));
        Upstream upstream = new Upstream();
        subscriber.d(upstream);
        subscriber.c("a");
        subscriber.c("bad");
        subscriber.c("after");
        subscriber.onComplete();

        assertEquals(List.of("a", "error bad item"), seen);
        assertEquals(List.of("request " + Long.MAX_VALUE, "cancel"), upstream.calls);
        assertTrue(subscriber.e());

        List<String> done = new ArrayList<>();
        LambdaSubscriber<String> completing = new LambdaSubscriber<>(done::add, e -> done.add("error"),
                () -> done.add("complete"), s -> { });
        completing.d(new Upstream());
        completing.c("x");
        completing.onComplete();
        assertEquals(List.of("x", "complete"), done);
    }

    @Test
    public void lambdaSubscriberKeepsTheFirstUpstreamOnly() {
        LambdaSubscriber<String> subscriber = new LambdaSubscriber<>(s -> { }, e -> { }, () -> { }, s -> { });
        Upstream first = new Upstream();
        Upstream second = new Upstream();
        List<Throwable> errors = undeliverable(() -> {
            subscriber.d(first);
            subscriber.d(second);
        });
        assertEquals(List.of("cancel"), second.calls);
        assertEquals(1, errors.size());
        subscriber.f();
        assertEquals(List.of("cancel"), first.calls);
        assertEquals(1, undeliverable(() -> subscriber.a(new RuntimeException("late"))).size());
    }

    @Test
    public void strictSubscriberPassesSignalsOnAndReplaysEarlyRequests() {
        Recorder<Integer> downstream = new Recorder<Integer>() {
            @Override
            public void d(i4.c_2 s) {
                super.d(s);
                s.h(5);
            }
        };
        StrictSubscriber<Integer> strict = new StrictSubscriber<>(downstream);
        Upstream upstream = new Upstream();
        strict.d(upstream);
        strict.c(1);
        strict.c(2);
        strict.onComplete();
        assertEquals(List.of("subscribe", "item 1", "item 2", "complete"), downstream.signals);
        assertEquals(List.of("request 5"), upstream.calls);
    }

    @Test
    public void strictSubscriberEnforcesTheRules() {
        Recorder<Integer> downstream = new Recorder<>();
        StrictSubscriber<Integer> strict = new StrictSubscriber<>(downstream);
        Upstream upstream = new Upstream();
        strict.d(upstream);
        strict.h(0);
        assertEquals("cancel", upstream.calls.get(0));
        assertTrue(downstream.signals.get(1).startsWith("error \u00a73.9 violated"));

        Recorder<Integer> other = new Recorder<>();
        StrictSubscriber<Integer> twice = new StrictSubscriber<>(other);
        Upstream first = new Upstream();
        Upstream second = new Upstream();
        twice.d(first);
        twice.d(second);
        assertEquals(List.of("cancel"), second.calls);
        assertEquals(List.of("cancel"), first.calls);
        assertTrue(other.signals.get(1).startsWith("error \u00a72.12 violated"));
    }

    /** A queue-backed upstream that grants only synchronous fusion (mode 1). */
    static class QueueUpstream extends Upstream implements i3.g_2<Integer> {
        @Override
        public int i(int mode) {
            return mode & 1;
        }

        @Override
        public boolean offer(Integer value) {
            return false;
        }

        @Override
        public void clear() {
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    static class Doubling extends FuseableSubscriber<Integer, Integer> {
        Doubling(i4.b_2<? super Integer> actual) {
            super(actual);
        }

        @Override
        public void c(Integer t) {
            actual.c(t * 2);
        }

        @Override
        public int i(int mode) {
            return requestFusion(mode);
        }
    }

    static class LegacyDoubling extends LegacyFuseableSubscriber<Integer, Integer> {
        LegacyDoubling(i3.a_2<? super Integer> actual) {
            super(actual);
        }

        @Override
        public void c(Integer t) {
            actual.c(t * 2);
        }

        @Override
        public int i(int mode) {
            return requestFusion(mode);
        }
    }

    @Test
    public void fuseableSubscribersGrantOnlyTheFusionTheirQueueCanDoAndCompleteOnce() {
        Recorder<Integer> downstream = new Recorder<>();
        Doubling stage = new Doubling(downstream);
        stage.d(new QueueUpstream());
        assertEquals(1, stage.i(3));
        assertEquals(0, stage.i(2));
        assertEquals(0, stage.i(1 | 4));
        stage.c(4);
        stage.onComplete();
        stage.onComplete();
        assertEquals(List.of("subscribe", "item 8", "complete"), downstream.signals);
        assertEquals(1, undeliverable(() -> stage.a(new RuntimeException("late"))).size());

        Recorder<Integer> legacyDownstream = new Recorder<>();
        LegacyDoubling legacy = new LegacyDoubling(legacyDownstream);
        Upstream plain = new Upstream();
        legacy.d(plain);
        assertEquals(0, legacy.i(1));
        legacy.h(3);
        legacy.a(new RuntimeException("boom"));
        legacy.onComplete();
        assertEquals(List.of("subscribe", "error boom"), legacyDownstream.signals);
        assertEquals(List.of("request 3"), plain.calls);
    }
}
