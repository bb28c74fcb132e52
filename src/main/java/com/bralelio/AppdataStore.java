package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

import java.util.List;

/**
 * A store of mapped entities that can be queried, saved to and removed from by query.
 */
public interface AppdataStore {

    /**
     * Blocking form that reports failure by throwing. removeByQuery and the callback overloads of
     * save and query hand their result or failure to a callback instead.
     */
    void remove(Query query) throws BralelioException;

    void removeByQuery(Query query, ScalarCallback<Void> callback);

    <T> T save(MappedEntity entity) throws BralelioException;

    <T> void save(MappedEntity entity, ScalarCallback<T> callback);

    <T> List<T> query(Query query) throws BralelioException;

    <T> void query(Query query, ListCallback<? extends MappedEntity> callback);
}
