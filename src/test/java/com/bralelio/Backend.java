package com.bralelio;

import static org.junit.Assert.assertTrue;

import com.bralelio.util.BralelioCallback;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubs.StubBackend;

/**
 * The stub back end and the client that the tests share: KCSClient is one per process, and so is
 * the back end that its settings point at.
 */
public final class Backend {

    /**
     * The stub is built with the same key and secret that the client's settings carry.
     */
    public static final String APP_KEY = "kid_test";
    public static final String APP_SECRET = "app-secret";

    private static StubBackend stub;

    public static synchronized KCSClient client() throws IOException {
        // Built once; synchronized so that concurrent callers share one stub.
        if (stub == null) {
            stub = new StubBackend(APP_KEY, APP_SECRET);
        }
        return KCSClient.getInstance(RuntimeEnvironment.getApplication(),
                new BralelioSettings(APP_KEY, APP_SECRET, stub.url()));
    }

    /** A user whom the service does not know, to set as current where credentials must be refused. */
    public static BralelioUser stranger(KCSClient client) {
        BralelioUser stranger = client.user();
        stranger.setUsername("stranger");
        stranger.setPassword("wrong");
        return stranger;
    }

    /** Waits for the callback it hands out, then gives its result or throws what it failed with. */
    public static class Outcome<T> implements BralelioCallback<T> {
        /**
         * A count of one: whichever of onSuccess and onFailure comes first releases the waiters.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private T result;
        /**
         * Written on the worker thread and read only after await, which makes the writes visible.
         */
        private Throwable error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable error) {
            this.error = error;
            done.countDown();
        }

        public T get() throws Throwable {
            // Waits at most 20 seconds, so a callback that never comes fails the test instead of
            // hanging it.
            assertTrue("callback not called", done.await(20, TimeUnit.SECONDS));
            if (error != null) {
                // Rethrows the original failure so that the test reports the service's own error.
                throw error;
            }
            return result;
        }

        /**
         * For tests that expect a failure; gives null if the call succeeded.
         */
        public Throwable error() throws InterruptedException {
            assertTrue("callback not called", done.await(20, TimeUnit.SECONDS));
            return error;
        }

        /**
         * The client calls take ScalarCallback; both methods are overridden so that failures are
         * recorded, not only logged.
         */
        public ScalarCallback<T> scalar() {
            return new ScalarCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    Outcome.this.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable error) {
                    Outcome.this.onFailure(error);
                }
            };
        }

        /**
         * Static because a ListCallback<E> needs an Outcome<List<E>>, whose type parameter cannot
         * supply E.
         */
        public static <E> ListCallback<E> list(final Outcome<List<E>> outcome) {
            return new ListCallback<E>() {
                @Override
                public void onSuccess(List<E> result) {
                    outcome.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable error) {
                    outcome.onFailure(error);
                }
            };
        }
    }
}
