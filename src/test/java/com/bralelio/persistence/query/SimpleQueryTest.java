/*
 * Checks, under Robolectric, the JSON text that SimpleQuery puts under the "query" parameter for
 * each operator. It also checks how several criteria on one field merge, that clear leaves an
 * empty object, that an unknown operator is refused, and how SortQueryModifier renders ascending
 * and descending sorts.
 */
package com.bralelio.persistence.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleQueryTest {

    /**
     * Builds a query with one criterion on field "f" and returns only the text under getParams'
     * "query" key, so each assertion compares just that operator's rendering.
     */
    private static String queryText(String operator, Object value) {
        SimpleQuery query = new SimpleQuery();
        query.addCriteria("f", operator, value);
        return query.getParams().get("query");
    }

    @Test
    public void eachOperatorGivesTheServicesQueryText() {
        // Equality ("==" and "is") puts the bare value under the field. Every other operator nests
        // as {"$op": value}, and in, notin and all wrap a single value in a one-element array, so
        // "a" becomes ["a"].
        assertEquals("{\"f\":3}", queryText("==", 3));
        assertEquals("{\"f\":\"x\"}", queryText("is", "x"));
        assertEquals("{\"f\":{\"$gt\":3}}", queryText(">", 3));
        assertEquals("{\"f\":{\"$gte\":3}}", queryText(">=", 3));
        assertEquals("{\"f\":{\"$lt\":3}}", queryText("<", 3));
        assertEquals("{\"f\":{\"$lte\":3}}", queryText("<=", 3));
        assertEquals("{\"f\":{\"$ne\":3}}", queryText("!=", 3));
        assertEquals("{\"f\":{\"$in\":[\"a\"]}}", queryText("in", "a"));
        assertEquals("{\"f\":{\"$nin\":[\"a\"]}}", queryText("notin", "a"));
        assertEquals("{\"f\":{\"$all\":[\"a\"]}}", queryText("all", "a"));
        assertEquals("{\"f\":{\"$exists\":true}}", queryText("exists", true));
        assertEquals("{\"f\":{\"$size\":2}}", queryText("size", 2));
    }

    @Test
    public void criteriaOnOneFieldStayTogetherAndClearEmptiesThem() {
        SimpleQuery query = new SimpleQuery();
        query.addCriteria("age", ">", 1);
        query.addCriteria("age", "<", 5);
        query.addCriteria("name", "==", "ada");
        // The two age criteria must share one object, {"$gt":1,"$lt":5}, rather than the second
        // replacing the first. The expected text also fixes the keys in the order they were added.
        assertEquals("{\"age\":{\"$gt\":1,\"$lt\":5},\"name\":\"ada\"}", query.getParams().get("query"));
        query.clear();
        assertEquals("{}", query.getParams().get("query"));
    }

    @Test
    public void anUnknownOperatorIsRefused() {
        try {
            queryText("~=", 1);
            fail("an unknown operator must be refused");
        } catch (RuntimeException e) {
            assertEquals("operator not supported", e.getMessage());
        }
    }

    @Test
    public void aDescendingSortNamesTheFieldWithMinusOne() {
        // An ascending sort renders as the bare field name; passing true gives the JSON text with
        // -1.
        assertEquals("age", new SortQueryModifier("age", false).toString());
        assertEquals("{\"age\": -1}", new SortQueryModifier("age", true).toString());
    }
}
