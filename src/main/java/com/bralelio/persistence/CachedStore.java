/*
 * Wraps a MappedAppdata backend as an AppdataStore and keeps query results in an in-memory map
 * keyed by Query. The Policy picks whether reads are served from that map, from the backend, or
 * from both. Each read first sets the query on the shared backend and then fetches. Saves go
 * straight to the backend. Removals fetch the matching entities, delete each one by its "_id"
 * value and then drop the cached entry.
 */
package com.bralelio.persistence;

import com.bralelio.AppdataStore;
import com.bralelio.MappedAppdata;
import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ReflectionHelper;
import com.bralelio.util.ScalarCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Caches query results in memory. Use this to potentially save
 * network traffic, but still allow your app to take advantage of writes and reads to the
 * Bralelio backend.
 *
 */
public class CachedStore implements AppdataStore {

  /**
   * Read by both query methods on every call, so a setPolicy change takes effect on the next read.
   */
  public enum Policy {
    NO_CACHE,
    CACHE_ONLY,
    CACHE_FIRST,
    NETWORK_FIRST,
    BOTH
  }

  private static final String LOG_TAG = CachedStore.class.getSimpleName();

  private MappedAppdata mBackedBy;
  private Class<? extends MappedEntity> mMappedClazz;
  /**
   * Lookups hit only when an equal Query was stored earlier, since HashMap relies on Query's
   * equals and hashCode.
   */
  private HashMap<Query, List<?>> mCache;
  private Policy mPolicy;

  /**
   * Default caching policy is Cache first policy
   * @param mappedAppdata - the parent app for this store
   * @param clazz - the mappable class.
   */
  public CachedStore(MappedAppdata mappedAppdata, Class<? extends MappedEntity> clazz) {
    this(mappedAppdata, clazz, Policy.CACHE_FIRST);
  }

  public CachedStore(MappedAppdata mappedAppdata, Class<? extends MappedEntity> clazz, Policy policy) {
    mBackedBy = mappedAppdata;
    mMappedClazz = clazz;
    mPolicy = policy;
    mCache = new HashMap<Query, List<?>>();
  }

  public void setPolicy(Policy policy) {
    mPolicy = policy;
  }

  /**
   * Removes the entities that match the query from the backend, then drops the query's cached
   * result.
   */
  @Override
  public void remove(Query query) throws BralelioException {
    // fetch takes no query argument here, so setQuery must run first to select which entities are
    // fetched.
    mBackedBy.setQuery(query);
    List<MappedEntity> matching = mBackedBy.fetch(mMappedClazz);
    for (MappedEntity entity : matching) {
      for (MappedField field : entity.getMapping()) {
        // Only the field mapped to "_id" is used; its getter value, cast to String, is the key
        // passed to delete.
        if (field.getPersistFieldName().equals("_id")) {
          Method getter = ReflectionHelper.getDeclaredGetter(entity.getClass(), field.getJavaFieldName());
          mBackedBy.delete((String) ReflectionHelper.invokeGetter(entity, getter));
        }
      }
    }
    // Runs only after every delete succeeds; if a delete throws, the stale entry stays cached.
    mCache.remove(query);
  }

  @Override
  public void removeByQuery(final Query query, ScalarCallback<Void> callback) {
    // Runs the blocking remove on a NetworkTask and reports completion or the thrown
    // BralelioException through the callback.
    new NetworkTask<Void>(callback) {
      @Override
      public Void perform() throws BralelioException {
        remove(query);
        return null;
      }
    }.execute();
  }

  @Override
  public <T> T save(MappedEntity entity) throws BralelioException {
    // The cache is not touched, so a cached result may omit this entity until that query is
    // fetched again.
    return mBackedBy.save(entity);
  }

  @Override
  public <T> void save(MappedEntity entity, ScalarCallback<T> callback) {
    mBackedBy.save(entity, callback);
  }

  @Override
  public <T> List<T> query(final Query query) throws BralelioException {
    List<T> result = new ArrayList<T>();
    mBackedBy.setQuery(query);
    switch (mPolicy) {
      case NO_CACHE:
        result = mBackedBy.fetch(mMappedClazz);
        break;
      case CACHE_ONLY:
        // HashMap.get returns null on a miss, so CACHE_ONLY can return null rather than an empty
        // list.
        result = (List<T>) mCache.get(query);
        break;
      case CACHE_FIRST:
      case BOTH:
        // On a hit the cached list is returned at once, and an async fetch overwrites the entry
        // for later calls; on a miss the fetch blocks and its result is stored.
        if (mCache.containsKey(query)) {
          result = (List<T>) mCache.get(query);
          // refresh the cached entry in the background
          mBackedBy.fetch(mMappedClazz, new ListCallback() {
            @Override
            public void onSuccess(Object result) {
              mCache.put(query, (List<?>) result);
            }
          });
        }
        else {
          result = mBackedBy.fetch(mMappedClazz);
          mCache.put(query, result);
        }
        break;
      case NETWORK_FIRST:
        result = mBackedBy.fetch(mMappedClazz);
        // Falls back to the cache only on a null result; a thrown exception skips the fallback and
        // propagates.
        if (result == null) {
          result = (List<T>) mCache.get(query);
        }
        else {
          mCache.put(query, result);
        }
    }

    return result;
  }

  @Override
  public <T> void query(final Query query, final ListCallback<? extends MappedEntity> callback) {
    mBackedBy.setQuery(query);
    switch (mPolicy) {
      case NO_CACHE:
        mBackedBy.fetch(mMappedClazz, callback);
        break;
      case CACHE_ONLY:
        if (mCache.containsKey(query)) {
          callback.onSuccess((List) mCache.get(query));
        }
        else {
          // A cache miss is reported as a plain Throwable with no message.
          callback.onFailure(new Throwable());
        }
        break;
      case CACHE_FIRST:
        // On a hit the caller is served from the cache, and the backend result later refreshes the
        // entry without calling back again.
        if (mCache.containsKey(query)) {
          callback.onSuccess((List) mCache.get(query));
        }
        mBackedBy.fetch(mMappedClazz, new ListCallback() {
          @Override
          public void onSuccess(Object result) {
            // The check must come before the put; otherwise the first fetched result would never
            // reach the caller.
            if (mCache.containsKey(query) == false) {
              // without cache, write through
              callback.onSuccess((List) result);
            }
            mCache.put(query, (List<T>) result);
          }

          @Override
          public void onFailure(Throwable e) {
            // Stays silent when a cached list was already delivered.
            if (mCache.containsKey(query) == false) {
              // no where to fall back, return failure
              callback.onFailure(e);
            }
          }
        });
        break;
      case BOTH:
        // On a hit onSuccess can run twice, first with the cached list and then with the fresh
        // one.
        if (mCache.containsKey(query)) {
          callback.onSuccess((List) mCache.get(query));
        }
        mBackedBy.fetch(mMappedClazz, new ListCallback() {
          @Override
          public void onSuccess(Object result) {
            mCache.put(query, (List<T>) result);
            callback.onSuccess((List) result);
          }

          @Override
          public void onFailure(Throwable e) {
            if (mCache.containsKey(query) == false) {
              // no where to fall back, return failure
              callback.onFailure(e);
            }
          }
        });
        break;
      case NETWORK_FIRST:
        mBackedBy.fetch(mMappedClazz, new ListCallback() {
          @Override
          public void onSuccess(Object result) {
            mCache.put(query, (List<T>) result);
            callback.onSuccess((List) result);
          }

          @Override
          public void onFailure(Throwable e) {
            // When the network fails, a cached list is delivered as a success instead of the
            // error.
            if (mCache.containsKey(query)) {
              callback.onSuccess((List) mCache.get(query));
            }
            else {
              callback.onFailure(e);
            }
          }
        });
    }
  }

}
