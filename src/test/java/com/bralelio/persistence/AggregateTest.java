/*
 * Checks grouped counts and averages from EntityCollection.avg, given either a GroupBy or a
 * JsonGroupBy, against a new collection per test. books() saves three books under a unique
 * collection name, avg sends the request with an Outcome and returns the JSON answer, and byGenre
 * turns that answer's "results" array into a genre-to-number map so each group can be checked by
 * key. The two avg helpers differ only in the group type, which selects which EntityCollection.avg
 * overload is called.
 */
package com.bralelio.persistence;

import static org.junit.Assert.assertEquals;

import com.bralelio.Backend;
import com.bralelio.KCSClient;
import com.bralelio.persistence.query.GroupBy;
import com.bralelio.persistence.query.JsonGroupBy;
import com.bralelio.persistence.query.SimpleQuery;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AggregateTest {

    /** sf: 100 and 200 pages; fantasy: 301 pages. */
    private static EntityCollection books(KCSClient client) throws Throwable {
        String name = "books-" + UUID.randomUUID();
        // Each row is a genre and a page count; all three are saved one after another before the
        // collection is returned.
        Object[][] books = {{"sf", 100}, {"sf", 200}, {"fantasy", 301}};
        for (Object[] values : books) {
            EntityDict book = client.entity(name);
            book.putProperty("genre", values[0]);
            book.putProperty("pages", values[1]);
            book.save();
        }
        return client.collection(name);
    }

    /** The named result field of each group, by genre. */
    private static Map<String, Double> byGenre(JSONObject answer, String field) throws Exception {
        Map<String, Double> values = new HashMap<String, Double>();
        JSONArray results = answer.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            // Every field is read with getDouble, so counts compare as Double; a genre repeated in
            // the results would overwrite the earlier value.
            values.put(results.getJSONObject(i).getString("genre"), results.getJSONObject(i).getDouble(field));
        }
        return values;
    }

    private static JSONObject avg(EntityCollection books, GroupBy group) throws Throwable {
        Backend.Outcome<JSONObject> answer = new Backend.Outcome<JSONObject>();
        books.avg(group, answer.scalar());
        return answer.get();
    }

    private static JSONObject avg(EntityCollection books, JsonGroupBy group) throws Throwable {
        Backend.Outcome<JSONObject> answer = new Backend.Outcome<JSONObject>();
        books.avg(group, answer.scalar());
        return answer.get();
    }

    @Test
    public void countsAndAveragesEachGroup() throws Throwable {
        EntityCollection books = books(Backend.client());
        // An empty condition counts every book: sf has 2, fantasy 1.
        Map<String, Double> counts = byGenre(avg(books, new GroupBy.Count(new JSONObject(), "genre")), "count");
        assertEquals(Double.valueOf(2), counts.get("sf"));
        assertEquals(Double.valueOf(1), counts.get("fantasy"));
        // The averages are taken over "pages" into "avgPages" for each genre: sf (100 + 200) / 2 =
        // 150, fantasy 301.
        Map<String, Double> averages = byGenre(avg(books, new GroupBy.Avg(new JSONObject(), "pages", "avgPages", "genre")), "avgPages");
        assertEquals(Double.valueOf(150), averages.get("sf"));
        assertEquals(Double.valueOf(301), averages.get("fantasy"));
    }

    @Test
    public void theJsonGroupByOverloadAndAConditionReachTheService() throws Throwable {
        EntityCollection books = books(Backend.client());
        SimpleQuery longBooks = new SimpleQuery();
        // With pages > 150, only the 200-page sf book and the 301-page fantasy book are left, so
        // each genre counts 1; here the condition is a SimpleQuery instead of a JSONObject.
        longBooks.addCriteria("pages", ">", 150);
        Map<String, Double> counts = byGenre(avg(books, new GroupBy.Count(longBooks, "genre")), "count");
        assertEquals(Double.valueOf(1), counts.get("sf"));
        assertEquals(Double.valueOf(1), counts.get("fantasy"));
        // The JsonGroupBy forms give the same answers as the GroupBy ones: count 2 and average 150
        // for sf.
        assertEquals(Double.valueOf(2), byGenre(avg(books, new JsonGroupBy.Count(new JSONObject(), "genre")), "count").get("sf"));
        assertEquals(Double.valueOf(150), byGenre(avg(books,
                new JsonGroupBy.Avg(new JSONObject(), "pages", "avgPages", "genre")), "avgPages").get("sf"));
    }
}
