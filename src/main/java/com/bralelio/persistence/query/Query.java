package com.bralelio.persistence.query;

import java.util.Map;

/**
 * Filter criteria for a collection, sent as request parameters.
 */
public interface Query {

    void addCriteria(String field, String operator, Object value);

    void clear();

    /**
     * Request parameter names mapped to their values.
     */
    Map<String, String> getParams();
}
