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
 * Caches query results in memory, keyed by Query, in front of a MappedAppdata. Saves always go
 * straight through; only queries read or fill the cache.
 */
public class CachedStore implements AppdataStore {

	public enum Policy { NO_CACHE, CACHE_ONLY, CACHE_FIRST, NETWORK_FIRST, BOTH }
	
	private MappedAppdata mBackedBy;
	/**
	 * Keyed by the Query object, so a hit needs equal equals/hashCode on the same query; a key can
	 * hold null when a fetch returned null.
	 */
	private HashMap<Query, List<?>> mCache;
	private Policy mPolicy;
	
	public CachedStore(MappedAppdata backedBy) {
		this(backedBy, Policy.CACHE_FIRST);
	}
	
	public CachedStore(MappedAppdata backedBy, Policy policy) {
		mBackedBy = backedBy;
		mPolicy = policy;
		mCache = new HashMap<Query, List<?>>();
		
		return;
	}
	
	public void setPolicy(Policy policy) {
		mPolicy = policy;
	}
	
	@Override
	public <T> T save(MappedEntity instance) throws BralelioException {
		//pass through
		return this.mBackedBy.save(instance);
	}

	@Override
	public <T> void save(MappedEntity instance, ScalarCallback<T> callback) {
		//pass through
		this.mBackedBy.save(instance, callback);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> query(final Query query) throws BralelioException {
		//store the query in the mBackedBy to be passed to the backing store
		List<T> result = new ArrayList<T>();
		// Must run before any fetch, since the backing store reads the query it was last given.
		this.mBackedBy.setQuery(query);
		switch (this.mPolicy) {
		case CACHE_ONLY:
			// Returns null, not an empty list, when the query was never cached.
			result = (List<T>) mCache.get(query);
			break;
		// Cached data is returned at once, and the async fetch refreshes the cache only for the
		// next call.
		case CACHE_FIRST: //note cache first == both
		case BOTH:
			// get the latest from the cache
			// and request from the store
			// to update the cache for next access
			if (mCache.containsKey(query)) {
				result = (List<T>) mCache.get(query);
				//perform the store query, must be async because we return the cached data
				this.mBackedBy.fetch(new ListCallback(){
					@Override
					public void onSuccess(Object result) {
						CachedStore.this.mCache.put(query, (List<?>)result);
					}});
			} else {
				//not in cache, execute and add to cache
				result = this.mBackedBy.fetch();
				// A null fetch result is also stored, which makes later containsKey checks true.
				this.mCache.put(query, result);
			}
			
			break;
		case NO_CACHE:
			//passthrough
			result = this.mBackedBy.fetch();
			break;
		case NETWORK_FIRST:
			//execute and check cache if fails
			result = this.mBackedBy.fetch();
			// A null result is the only failure signal here; an exception from fetch propagates
			// and the cache is not consulted.
			if (result == null) {
				// get from cache
				result = (List<T>) this.mCache.get(query);
			} else {
				//update cache
				this.mCache.put(query, result);
			}
			break;
		default:
			//passthrough
			result = this.mBackedBy.fetch();
			break;
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void query(final Query query, final ListCallback<? extends MappedEntity> callback) {
		//store the query in the mBackedBy to be passed to the backing store
		this.mBackedBy.setQuery(query);
		switch (this.mPolicy) {
		case CACHE_ONLY:
			// get the data synchronously and update the callback
			callback.onSuccess((List<? extends MappedEntity>) mCache.get(query));
			break;
		case CACHE_FIRST:
			// With a cached hit the caller is answered now and the network result only updates the
			// cache, so the callback fires once.
			if (mCache.containsKey(query)) {
				callback.onSuccess((List<? extends MappedEntity>) mCache.get(query));
			}
			
			// get the data asynchronously and update the callback and the cache
			this.mBackedBy.fetch(new ListCallback(){

				@Override
				public void onFailure(java.lang.Throwable t) {
					// Failure is reported only if no cached data was already delivered.
					if (!CachedStore.this.mCache.containsKey(query)) {
						callback.onFailure(t);
					}
				};
				
				@Override
				public void onSuccess(Object result) {
					if (!CachedStore.this.mCache.containsKey(query)) {
						//pass it one since we were not previously called back
						CachedStore.this.mCache.put(query, (List<?>)result);
						callback.onSuccess((List<? extends MappedEntity>) result);
					} else {
						//update cache
						CachedStore.this.mCache.put(query, (List<?>)result);
					}
				}});
			
			break;
		case NETWORK_FIRST:
			this.mBackedBy.fetch(new ListCallback(){

				@Override
				public void onFailure(java.lang.Throwable t) {
					// On network failure, cached data stands in as a success if present.
					if (CachedStore.this.mCache.containsKey(query)) {
						callback.onSuccess((List<? extends MappedEntity>) CachedStore.this.mCache.get(query));
					} else {
						callback.onFailure(t);
					}
				};

				@Override
				public void onSuccess(Object result) {
					//cache the result and then pass back
					CachedStore.this.mCache.put(query, (List<?>)result);
					callback.onSuccess((List<? extends MappedEntity>) result);
				}});
			break;
		case BOTH:
			// Unlike CACHE_FIRST, the network result is also delivered, so the callback can fire
			// twice: cached first, fresh second.
			if (mCache.containsKey(query)) {
				callback.onSuccess((List<? extends MappedEntity>) mCache.get(query));
			}
			this.mBackedBy.fetch(new ListCallback(){

				@Override
				public void onFailure(java.lang.Throwable t) {
					if (!CachedStore.this.mCache.containsKey(query)) {
						callback.onFailure(t);
					}
				};

				@Override
				public void onSuccess(Object result) {
					//cache the result and then pass back
					CachedStore.this.mCache.put(query, (List<?>)result);
					callback.onSuccess((List<? extends MappedEntity>) result);
				}});
			break;
		case NO_CACHE:
		default:
			//passthrough
			this.mBackedBy.fetch(callback);
			break;
		}
		
		return;
	}

}
