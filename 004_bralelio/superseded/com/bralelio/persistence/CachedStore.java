/*
 * Wraps a mapped backend with a per-instance cache from Query to result list, and the current
 * Policy decides whether a query is answered from that cache, from the backend or from both. Saves
 * go straight to the backend and never touch the cache. Every query first hands the Query to the
 * backend with setQuery and then calls fetch with the stored entity class. Async queries report
 * through the caller's ListCallback, and under BOTH that callback can run twice. setPolicy may
 * change the behaviour between calls.
 */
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

public class CachedStore implements AppdataStore {

	public enum Policy {
		NO_CACHE,
		CACHE_ONLY,
		CACHE_FIRST,
		NETWORK_FIRST,
		BOTH
	}
	
	private MappedAppdata mBackedBy;
	private Class<? extends MappedEntity> mMappedClazz;
	private Policy mPolicy;
	/**
	 * Entries are found through the Query's equals and hashCode, so a hit needs an equal Query,
	 * not the same object.
	 */
	private HashMap<Query, List<?>> mCache;
	
	public CachedStore(MappedAppdata backedBy, Class<? extends MappedEntity> type) {
		this(backedBy, type, Policy.CACHE_FIRST);
	}
	
	public CachedStore(MappedAppdata backedBy, Class<? extends MappedEntity> type, Policy policy) {
		mBackedBy = backedBy;
		mMappedClazz = type;
		mPolicy = policy;
		mCache = new HashMap<Query, List<?>>();
	}
	
	public void setPolicy(Policy policy) {
		mPolicy = policy;
	}

	@Override
	public <T> T save(MappedEntity entity) throws BralelioException {
		return mBackedBy.save(entity);
	}

	@Override
	public <T> void save(MappedEntity entity, ScalarCallback<T> callback) {
		mBackedBy.save(entity, callback);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> query(final Query query) throws BralelioException {
		List<T> list = new ArrayList<T>();
		// The fetch calls below receive only the entity class, so the query has to reach the
		// backend here first.
		mBackedBy.setQuery(query);
		
		switch (mPolicy) {
		case CACHE_ONLY:
			// With no entry for this query the result is null, and the backend is not asked.
			list = (List<T>) mCache.get(query);
			break;
		case NETWORK_FIRST:
			// A null from the backend falls back to the cached entry; a non-null result replaces
			// it.
			list = mBackedBy.fetch(mMappedClazz);
			if (list == null) {
				list = (List<T>) mCache.get(query);
			} else {
				mCache.put(query, list);
			}
			break;
		case CACHE_FIRST:
		case BOTH:
			// On a hit the cached list is returned at once, and an async fetch overwrites the
			// entry when it succeeds, so a later call sees the newer data. On a miss the fetch
			// blocks and its result is stored.
			if (mCache.containsKey(query)) {
				list = (List<T>) mCache.get(query);
				
				// refresh the cached result in the background
				mBackedBy.fetch(mMappedClazz, new ListCallback() {

					@Override
					public void onSuccess(Object object) {
						mCache.put(query, (List)object);
					}
				});
			} else {
				list = mBackedBy.fetch(mMappedClazz);
				mCache.put(query, list);
			}
			break;
		case NO_CACHE:
		default:
		    // Reads and writes no cache entry.
		    list = mBackedBy.fetch(mMappedClazz);
		}
		
		return list;
	}

	@Override
	public <T> void query(final Query query,
			final ListCallback<? extends MappedEntity> callback) {
		mBackedBy.setQuery(query);
		
		switch (mPolicy) {
		case CACHE_ONLY:
			// Passes the cached list, or null when there is none, with no backend call.
			callback.onSuccess((List<MappedEntity>) mCache.get(query));
			break;
		case NETWORK_FIRST:
			mBackedBy.fetch(mMappedClazz, new ListCallback() {

				@Override
				public void onFailure(Throwable e) {
					if (mCache.containsKey(query)) {
						callback.onSuccess((List<MappedEntity>) mCache.get(query));
					} else {
						callback.onFailure(e);
					}
				}

				@Override
				public void onSuccess(Object object) {
					mCache.put(query, (List<MappedEntity>) object);
					callback.onSuccess((List<MappedEntity>)object);
				}
			});
			break;
		case CACHE_FIRST:
			// The caller is told once: from the cache on a hit, or from the fetch on a miss. On a
			// hit the fetch only refreshes the entry.
			if (mCache.containsKey(query)) {
				callback.onSuccess((List<MappedEntity>) mCache.get(query));
			}
			
			mBackedBy.fetch(mMappedClazz, new ListCallback() {

				@Override
				public void onFailure(Throwable error) {
					// Whether an entry exists is checked when the fetch completes, not when it
					// started.
					if (!mCache.containsKey(query)) {
						callback.onFailure(error);
					}
				}

				@Override
				public void onSuccess(Object object) {
					if (!mCache.containsKey(query)) {
						mCache.put(query, (List<?>)object);
						callback.onSuccess((List<MappedEntity>)object);
					} else {
						mCache.put(query, (List<?>)object);
					}
				}
			});
			break;
		case BOTH:
			// Unlike CACHE_FIRST, a hit calls onSuccess with the cached list and then again with
			// the fetched list.
			if (mCache.containsKey(query)) {
				callback.onSuccess((List<MappedEntity>) mCache.get(query));
			}
			
			mBackedBy.fetch(mMappedClazz, new ListCallback() {

				@Override
				public void onFailure(Throwable error) {
					if (!mCache.containsKey(query)) {
						callback.onFailure(error);
					}
				}

				@Override
				public void onSuccess(Object object) {
					mCache.put(query, (List<?>)object);
					callback.onSuccess((List<MappedEntity>)object);
				}
			});
			break;
		case NO_CACHE:
		default:
		    mBackedBy.fetch(mMappedClazz, callback);
			break;
		}
	}
	
	
}
