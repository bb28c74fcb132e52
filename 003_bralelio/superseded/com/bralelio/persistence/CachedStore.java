package com.bralelio.persistence;

import com.bralelio.AppdataStore;
import com.bralelio.MappedAppdata;
import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Memory-cached storage and retrieval of backend data, useful in UI view presentation.
 */
public class CachedStore implements AppdataStore {
	/**
	 * Caching policies that set the behavior of the {@link CachedStore}
	 */
	public enum Policy {
		/** do not keep any cached data */
		NO_CACHE,
		/** only use the data in the cache, do not hit the backend */
		CACHE_ONLY,
		/** use the cached data if available, otherwise hit the backend */
		CACHE_FIRST,
		/** hit the backend first, only use the cache if backend request fails */
		NETWORK_FIRST,
		/** attempt to get data from both cache and backend */
		BOTH
	};
	
	private MappedAppdata mBackedBy;
	/**
	 * Results are keyed by the Query object itself, so two queries only share an entry when
	 * Query's equals and hashCode treat them as equal; it has no size limit and is never evicted.
	 */
	private HashMap<Query, List<?>> mCache;
	private Policy mPolicy;
	private Class<? extends MappedEntity> mMappedClazz;
	
	/**
	 * Constructs an instance that persists and fetches data from backend, and caches it with the default policy
	 * 
	 * @param target instance that is wrapped by the cached store
	 * @param mapped mapped entity class type the store will serialize
	 */
	public CachedStore(MappedAppdata target, Class<? extends MappedEntity> mapped) {
		// by default we set the caching policy to be cache_first aka fastest
		this(target, mapped, Policy.CACHE_FIRST);
	}
	
	/**
	 * Constructs an instance that persists and fetches data from backend, and caches it
	 * according to the given policy
	 * 
	 * @param target instance that is wrapped by the cached store
	 * @param mapped mapped entity class type the store will serialize
	 * @param policy caching policy to adopt, controls behavior
	 */
	public CachedStore(MappedAppdata target, Class<? extends MappedEntity> mapped, Policy policy) {
		super();
		mBackedBy = target;
		mMappedClazz = mapped;
		mPolicy = policy;
		mCache = new HashMap<Query, List<?>>();
	}

	/**
	 * Changes the caching policy for the current instance.  Has no effect on previous stored or cached copies
	 * of data.
	 * 
	 * @param policy the new cache policy to adopt
	 */
	public void setPolicy(Policy policy) {
		mPolicy = policy;
	}
	
	/**
	 * Saves data to the backend store synchronously 
	 * 
	 * @return the entity saved to the store
	 */
	@Override
	public <T> T save(MappedEntity entity) throws BralelioException {
		return mBackedBy.save(entity);
	}

	/**
	 * Saves data to the backend, asynchronously
	 * 
	 * @param callback progress/error/completion details for the particular request
	 */
	@Override
	public <T> void save(MappedEntity entity, ScalarCallback<T> callback) {
		mBackedBy.save(entity, callback);
	}
     
	/**
	 * Queries data from the backend, then returns it, adhering to the cached data policy
	 * 
	 * @param query the query parameters to apply during the request
	 * @return array of entities from the app backend
	 */
	@Override
	public <T> List<T> query(final Query query) throws BralelioException {
		List<T> out = new ArrayList<T>();
		// The query is pushed into the backing store before any branch so that every fetch below
		// runs with these criteria, including the background refresh.
		mBackedBy.setQuery(query);
		// handle the various cache policies
		switch(mPolicy) {
		// cache only, no backend request
		case CACHE_ONLY:
			// CACHE_ONLY returns null, not an empty list, when this query was never cached.
			out = (List<T>)mCache.get(query);
			break;
		// return cached data if present and refresh it in the background, otherwise hit the backend
		case CACHE_FIRST:
		case BOTH:
			// With a cache hit the stale list is returned at once while an asynchronous fetch
			// replaces the entry later; the caller never sees that newer result from this call.
			if (mCache.containsKey(query)) {
				out = (List<T>)mCache.get(query);
				mBackedBy.fetch(mMappedClazz, new ListCallback(){
					@Override
					public void onSuccess(Object result) {
						// This write happens from the callback, possibly on another thread, while
						// the map is a plain HashMap with no synchronization.
						mCache.put(query, (List<T>)result);
					}
				});
			} else {
				// A cache miss blocks on a synchronous fetch and stores whatever comes back,
				// including null.
				out = mBackedBy.fetch(mMappedClazz);
				mCache.put(query, out);
			}
			break;
		// attempt network operation, use cache if failure
		case NETWORK_FIRST:
			out = mBackedBy.fetch(mMappedClazz);
			// A null result is taken as a network failure; if nothing was cached for this query
			// the method still returns null.
			if (out == null) {
				out = (List<T>)mCache.get(query); // return cached query result if network failed
			} else {
				mCache.put(query, out); // otherwise cache the network result.
			}
			break;
		case NO_CACHE:
		default:
			out = mBackedBy.fetch(mMappedClazz);
			break;
		}
		return out;
	}
	
	/**
	 * Queries data from the backend and notifies caller of the result, adhring to the cached data policy
	 * 
	 * @param query the query parameters to apply during the request
	 * @param callback progress/error/completion details for the particular request
	 */
	@Override
	public <T> void query(final Query query, final ListCallback<? extends MappedEntity> callback) {
		// As in the synchronous query, the backing store's query is replaced before any fetch
		// starts.
		mBackedBy.setQuery(query);
		switch(mPolicy) {
		// cache only, notify callback with query result, no network
		case CACHE_ONLY:
			callback.onSuccess((List<? extends MappedEntity>)mCache.get(query));
			break;
		// cache first, notifiy with cache result if exists, otherwise hit the backend
		case CACHE_FIRST:
			// On a hit the caller is notified from the cache right away and the fetch below still
			// runs to refresh the entry.
			if (mCache.containsKey(query)) {
				// cache has data, notify client
				callback.onSuccess((List<? extends MappedEntity>)mCache.get(query));
			}
			// fallback query the backend, returing the result and updating the cache
			mBackedBy.fetch(mMappedClazz, new ListCallback(){
				@Override
				public void onSuccess(Object result) {
					// The callback is notified only when the cache had no entry, so a hit produces
					// exactly one onSuccess.
					if (!mCache.containsKey(query)) {
						// cache didn't have data, notify client
						mCache.put(query, (List<? extends MappedEntity>)result);
						callback.onSuccess((List<? extends MappedEntity>)result);
					} else {
						// cache already had data, cool, update it with new value
						mCache.put(query, (List<? extends MappedEntity>)result);
					}
				}
				@Override
				public void onFailure(Throwable error) {
		           // A failure is reported only when no cached value was delivered; otherwise it
		           // is swallowed.
		           if (!mCache.containsKey(query)) {
					// cache didn't have data, backend failed, inform client
					callback.onFailure(error);
				}
				}
			});
			break;
		// network first, notify callback with network result and update cache, fall back to cache on failure
		case NETWORK_FIRST:
			mBackedBy.fetch(mMappedClazz, new ListCallback(){
				@Override
				public void onSuccess(Object result) {
					mCache.put(query, (List<? extends MappedEntity>)result);
					callback.onSuccess((List<? extends MappedEntity>)result);
				}
				@Override
				public void onFailure(Throwable error) {
					// On a network failure a cached result is delivered as success, so the caller
					// cannot tell it apart from fresh data.
					if (mCache.containsKey(query)) {
						callback.onSuccess((List<? extends MappedEntity>)mCache.get(query));
					} else {
						callback.onFailure(error);
					}
				}
			});
			break;
		// Unlike CACHE_FIRST, BOTH notifies on the network result as well, so a cache hit leads to
		// two onSuccess calls.
		case BOTH:
			// notifiy from cache, update from backend.
			if (mCache.containsKey(query)) {
				// cache has data, notify client
				callback.onSuccess((List<? extends MappedEntity>)mCache.get(query));
			}
			// fallback query the backend, returing the result and updating the cache
			mBackedBy.fetch(mMappedClazz, new ListCallback(){
				@Override
				public void onSuccess(Object result) {
					mCache.put(query, (List<? extends MappedEntity>)result);
					callback.onSuccess((List<? extends MappedEntity>)result);
				}
				@Override
				public void onFailure(Throwable error) {
		           if (!mCache.containsKey(query)) {
					// cache didn't have data, backend failed, inform client as we have nothing else
					callback.onFailure(error);
				}
				}
			});
			break;
		case NO_CACHE:
		default:
			// straight, dont use cache, talk to the backend for results
			mBackedBy.fetch(mMappedClazz, callback);
			break;
		}
	}
}
