/*
 * Tests CachedStore, which puts a cache in front of a MappedAppdata collection of Book, under each
 * Policy, for both synchronous and callback queries. books() gives every test a new shelf and
 * store, saves books through the store and sets longBooks to pages > 100, the single query whose
 * cached answer the tests watch. The policy is state held by the store and is set before each
 * query. awaitCached polls the cache until a later refresh lands, and Calls queues each callback
 * delivery so a test can check how many answers a policy sends and their sizes.
 */
package com.bralelio.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralelio.Backend;
import com.bralelio.Book;
import com.bralelio.KCSClient;
import com.bralelio.MappedAppdata;
import com.bralelio.persistence.query.SimpleQuery;
import com.bralelio.util.ListCallback;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedStoreTest {

    private MappedAppdata shelf;
    private CachedStore store;
    /**
     * The criterion is added in books(), so books() must run once per test; JUnit creates a new
     * instance for every test method, so the field starts empty.
     */
    private final SimpleQuery longBooks = new SimpleQuery();

    private void books(int... pages) throws Throwable {
        KCSClient client = Backend.client();
        shelf = client.mappeddata(Book.class, "books-" + UUID.randomUUID());
        store = client.cacheddata(shelf, Book.class);
        longBooks.addCriteria("pages", ">", 100);
        for (int n : pages) {
            // Every save goes through the store, not directly to the shelf.
            store.save(new Book("b" + n, n));
        }
    }

    /** Every list that the store hands to the callback, in order; a failure is handed as null. */
    private static class Calls extends ListCallback<Book> {
        /**
         * A blocking queue lets the test wait for each delivery with take() or a timed poll.
         */
        final LinkedBlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();

        @Override
        public void onSuccess(List<Book> result) {
            calls.add(result);
        }

        @Override
        public void onFailure(Throwable error) {
            // The error itself is queued, so a test can tell a failure by its type.
            calls.add(error);
        }

        int nextSize() throws InterruptedException {
            // Waits up to 20 seconds; on a timeout poll returns null, which fails the instanceof
            // check and shows in the message.
            Object call = calls.poll(20, TimeUnit.SECONDS);
            assertTrue("expected a list, got " + call, call instanceof List);
            return ((List<?>) call).size();
        }
    }

    /** Waits until the cache holds a list of the given size for the query. */
    private void awaitCached(int size) throws Throwable {
        // CACHE_ONLY reads the cache without the network, and it is left in place, so callers set
        // the policy again afterwards.
        store.setPolicy(CachedStore.Policy.CACHE_ONLY);
        // 200 tries 50 ms apart allow about 10 seconds for the cache to reach the expected size; a
        // null answer means nothing is cached yet for the query.
        for (int i = 0; i < 200; i++) {
            List<Book> cached = store.query(longBooks);
            if (cached != null && cached.size() == size) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the cache never held " + size);
    }

    @Test
    public void queriesCacheFirstSavesAndRemovesByQuery() throws Throwable {
        books(50, 200, 300);
        assertEquals(2, store.<Book>query(longBooks).size());
        store.save(new Book("b400", 400));
        // Still 2 though three long books now exist: the answer comes from what the first query
        // cached, and awaitCached(3) shows that a later refresh brings in the third.
        assertEquals(2, store.<Book>query(longBooks).size());
        awaitCached(3);

        // Removing by the query deletes the three matching books from the shelf, so only the
        // 50-page one is left, and also leaves no cached answer.
        store.remove(longBooks);
        assertNull(store.query(longBooks));
        assertEquals(1, shelf.all(Book.class).size());
        Backend.Outcome<Void> removed = new Backend.Outcome<Void>();
        SimpleQuery all = new SimpleQuery();
        // An empty query matches everything, so the last book goes too.
        store.removeByQuery(all, removed.scalar());
        removed.get();
        assertEquals(0, shelf.all(Book.class).size());
    }

    @Test
    public void synchronousPoliciesAskTheNetworkAsTheirCodeSays() throws Throwable {
        books(200);
        store.setPolicy(CachedStore.Policy.CACHE_ONLY);
        // Saving through the store does not fill the cache for this query.
        assertNull(store.query(longBooks));
        store.setPolicy(CachedStore.Policy.NO_CACHE);
        // NO_CACHE answers from the network without filling the cache, as the next CACHE_ONLY read
        // shows.
        assertEquals(1, store.<Book>query(longBooks).size());
        store.setPolicy(CachedStore.Policy.CACHE_ONLY);
        assertNull(store.query(longBooks));
        store.setPolicy(CachedStore.Policy.NETWORK_FIRST);
        // NETWORK_FIRST answers from the network and stores the result: after a second save it
        // gives 2, and CACHE_ONLY then also returns 2.
        assertEquals(1, store.<Book>query(longBooks).size());
        store.save(new Book("b300", 300));
        assertEquals(2, store.<Book>query(longBooks).size());
        store.setPolicy(CachedStore.Policy.CACHE_ONLY);
        assertEquals(2, store.<Book>query(longBooks).size());
    }

    @Test
    public void asynchronousPoliciesCallBackAsOftenAsTheirCodeSays() throws Throwable {
        books(200);
        Calls cacheOnly = new Calls();
        store.setPolicy(CachedStore.Policy.CACHE_ONLY);
        store.query(longBooks, cacheOnly);
        // With nothing cached, CACHE_ONLY reports a failure to the callback.
        assertTrue(cacheOnly.calls.take() instanceof Throwable);

        Calls cacheFirst = new Calls();
        store.setPolicy(CachedStore.Policy.CACHE_FIRST);
        store.query(longBooks, cacheFirst);
        // CACHE_FIRST with an empty cache still answers once, with the network's 1.
        assertEquals(1, cacheFirst.nextSize());
        store.save(new Book("b300", 300));
        store.setPolicy(CachedStore.Policy.CACHE_FIRST);
        store.query(longBooks, cacheFirst);
        // Now the cached 1 is delivered although 2 books match; the refresh reaches only the cache
        // (awaitCached(2)), and the empty poll shows no second callback.
        assertEquals(1, cacheFirst.nextSize());
        awaitCached(2);
        assertNull(cacheFirst.calls.poll());

        Calls both = new Calls();
        store.save(new Book("b400", 400));
        // The cache holds 2 while the network has 3: BOTH calls back twice, first with the cached
        // answer and then with the network's.
        store.setPolicy(CachedStore.Policy.BOTH);
        store.query(longBooks, both);
        assertEquals(2, both.nextSize());
        assertEquals(3, both.nextSize());

        Calls networkFirst = new Calls();
        store.setPolicy(CachedStore.Policy.NETWORK_FIRST);
        store.query(longBooks, networkFirst);
        // NETWORK_FIRST and NO_CACHE each call back once with the network's 3.
        assertEquals(3, networkFirst.nextSize());
        Calls noCache = new Calls();
        store.setPolicy(CachedStore.Policy.NO_CACHE);
        store.query(longBooks, noCache);
        assertEquals(3, noCache.nextSize());
    }
}
