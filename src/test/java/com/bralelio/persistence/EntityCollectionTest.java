/*
 * Tests EntityCollection's fetch, all and count, and every filter operator, against a new
 * collection of three books per test. books() saves them and returns the name, titles() reduces
 * any result to sorted titles so the order of the service's answer does not matter, and fetch()
 * clears the criteria before adding one, so each call checks a single operator. The criteria are
 * state held by the collection: fetch applies them, while all and count ignore them, as the first
 * test shows.
 */
package com.bralelio.persistence;

import static org.junit.Assert.assertEquals;

import com.bralelio.Backend;
import com.bralelio.KCSClient;
import com.bralelio.persistence.query.SimpleQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityCollectionTest {

    /** A new collection of three books: pages 100, 200 and 300, tagged a, a+b and none. */
    private static String books(KCSClient client) throws Throwable {
        String name = "books-" + UUID.randomUUID();
        String[] titles = {"A", "B", "C"};
        for (int i = 0; i < titles.length; i++) {
            EntityDict book = client.entity(name);
            book.putProperty("title", titles[i]);
            // Pages come out as 100, 200 and 300 for A, B and C.
            book.putProperty("pages", (i + 1) * 100);
            if (i == 0) {
                book.putProperty("tags", new JSONArray(Arrays.asList("a")));
            } else if (i == 1) {
                book.putProperty("tags", new JSONArray(Arrays.asList("a", "b")));
            }
            book.save();
        }
        return name;
    }

    private static List<String> titles(List<EntityDict> books) {
        List<String> titles = new ArrayList<String>();
        for (EntityDict book : books) {
            titles.add((String) book.getProperty("title"));
        }
        Collections.sort(titles);
        return titles;
    }

    private static List<String> fetch(EntityCollection books, String field, String operator, Object value) throws Throwable {
        // Without this, criteria from earlier calls would pile up on the same collection.
        books.clearFilterCriteria();
        // The value's type picks the addFilterCriteria overload; anything other than Integer or
        // Boolean is cast to String, so other types throw ClassCastException.
        if (value instanceof Integer) {
            books.addFilterCriteria(field, operator, (Integer) value);
        } else if (value instanceof Boolean) {
            books.addFilterCriteria(field, operator, (Boolean) value);
        } else {
            books.addFilterCriteria(field, operator, (String) value);
        }
        return titles(books.fetch());
    }

    @Test
    public void allFetchAndCountSyncAndAsync() throws Throwable {
        KCSClient client = Backend.client();
        EntityCollection books = client.collection(books(client));
        books.addFilterCriteria("pages", ">", 100);
        // all ignores the pages > 100 criterion and returns all three books, while fetch applies
        // it.
        List<EntityDict> every = books.all();
        assertEquals(Arrays.asList("B", "C"), titles(books.fetch()));
        assertEquals(Arrays.asList("A", "B", "C"), titles(every));
        Backend.Outcome<List<EntityDict>> fetched = new Backend.Outcome<List<EntityDict>>();
        books.fetch(Backend.Outcome.list(fetched));
        assertEquals(Arrays.asList("B", "C"), titles(fetched.get()));
        Backend.Outcome<List<EntityDict>> all = new Backend.Outcome<List<EntityDict>>();
        books.all(Backend.Outcome.list(all));
        assertEquals(3, all.get().size());
        Backend.Outcome<Integer> count = new Backend.Outcome<Integer>();
        books.count(count.scalar());
        // count gives 3 with the criterion still set, so it also ignores it.
        assertEquals(Integer.valueOf(3), count.get());
    }

    @Test
    public void eachOperatorFiltersWhatTheServiceAnswers() throws Throwable {
        KCSClient client = Backend.client();
        EntityCollection books = client.collection(books(client));
        assertEquals(Arrays.asList("B"), fetch(books, "pages", "==", 200));
        // "is" matches strings by equality, like "==".
        assertEquals(Arrays.asList("B"), fetch(books, "title", "is", "B"));
        assertEquals(Arrays.asList("C"), fetch(books, "pages", ">", 200));
        assertEquals(Arrays.asList("B", "C"), fetch(books, "pages", ">=", 200));
        assertEquals(Arrays.asList("A"), fetch(books, "pages", "<", 200));
        assertEquals(Arrays.asList("A", "B"), fetch(books, "pages", "<=", 200));
        assertEquals(Arrays.asList("A", "C"), fetch(books, "pages", "!=", 200));
        // A single string works as the value list for "in" and "notin".
        assertEquals(Arrays.asList("C"), fetch(books, "title", "in", "C"));
        assertEquals(Arrays.asList("A", "B"), fetch(books, "title", "notin", "C"));
        // "all" with "a" matches A (a) and B (a, b), which both carry that tag.
        assertEquals(Arrays.asList("A", "B"), fetch(books, "tags", "all", "a"));
        assertEquals(Arrays.asList("C"), fetch(books, "tags", "exists", false));
        // "size" 2 matches only B, the one book with two tags.
        assertEquals(Arrays.asList("B"), fetch(books, "tags", "size", 2));
    }

    @Test
    public void setQueryReplacesTheCriteriaAndClearDropsThem() throws Throwable {
        KCSClient client = Backend.client();
        EntityCollection books = client.collection(books(client));
        books.addFilterCriteria("pages", "<", 200);
        SimpleQuery query = new SimpleQuery();
        query.addCriteria("pages", ">", 200);
        // setQuery replaces the pages < 200 criterion rather than combining with it, so C is
        // returned instead of nothing.
        books.setQuery(query);
        assertEquals(Arrays.asList("C"), titles(books.fetch()));
        books.clearFilterCriteria();
        assertEquals(Arrays.asList("A", "B", "C"), titles(books.fetch()));
    }
}
