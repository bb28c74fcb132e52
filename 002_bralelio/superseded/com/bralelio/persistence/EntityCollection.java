/*
 * Reads the entities of one named collection from the service over HTTPS and turns each JSON array
 * response into EntityDict objects through JsonUtils. The base URL is fixed at construction, and
 * every request is built by the injected RequestBuilderFactory. The query object is shared state:
 * addFilterCriteria, clearFilterCriteria and setQuery change it, and only fetch() sends its
 * parameters, so all(), count() and avg() ignore any filters. Each callback variant wraps its
 * blocking counterpart in a NetworkTask and calls execute, so both forms return the same results
 * and raise the same errors.
 */
package com.bralelio.persistence;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.exception.BralelioException;
import com.bralelio.exception.NotAuthorizedException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.bralelio.persistence.query.GroupBy;
import com.bralelio.persistence.query.Query;
import com.bralelio.persistence.query.SimpleQuery;
import com.bralelio.util.JsonUtils;
import com.bralelio.util.ListCallback;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityCollection implements CollectionFetch<EntityDict> {


	private final KCSClient knvy;
	private final String baseurl;
	private final String collName;
	/**
	 * Mutable and not final so setQuery can swap it; criteria pile up here until
	 * clearFilterCriteria runs.
	 */
	private Query query;
	private final RequestBuilderFactory rbfactory;
	
	public EntityCollection(KCSClient client, String collectionName)  {
		// default to simple query based on data type
		this(client, collectionName, new SimpleQuery());
	}

	public EntityCollection(KCSClient client, String collectionName, SimpleQuery query) {
		// default to real request builder
		this(client, collectionName, query, new RequestBuilderFactory());
	}
	
	protected EntityCollection(KCSClient client, String collectionName, SimpleQuery query, RequestBuilderFactory rbfactory) {
		// The four-argument constructor always targets the "appdata" data path.
		this(client, "appdata", collectionName, query, rbfactory);
	}

	protected EntityCollection(KCSClient client, String dataPath, String collectionName, SimpleQuery query, RequestBuilderFactory rbfactory) {
		this.knvy = client;
		this.collName = collectionName;
		String appKey = (String) client.settings().getString(BralelioSettings.Option.APP_KEY);
		String httpsHostPort = client.httpsHostPortUrl();
		// For dataPath "appdata", app key "k" and collection "books", this gives
		// "<httpsHostPort>/appdata/k/books", the prefix for every request below.
		this.baseurl = String.format("%s/%s/%s/%s", httpsHostPort, dataPath, appKey, collectionName);
		this.query = query;
		this.rbfactory = rbfactory;
	}

	@Override
	public void addFilterCriteria(String property, String operator, boolean value) {
		// Every overload only adds to the shared query, so the new criterion takes effect on the
		// next fetch() and not on all() or count().
		this.query.addCriteria(property, operator, value);
	}
	
	@Override
	public void addFilterCriteria(String property, String operator, char value) {
		query.addCriteria(property, operator, value);
	}
	
	@Override
	public void addFilterCriteria(String property, String operator, Date value) {
		query.addCriteria(property, operator, value);
	}
	
	@Override
	public void addFilterCriteria(String property, String operator, double value) {
		query.addCriteria(property, operator, value);
	}
	
	@Override
	public void addFilterCriteria(String property, String operator, int value) {
		query.addCriteria(property, operator, value);
	}
	
	@Override
	public void addFilterCriteria(String property, String operator, String value) {
		query.addCriteria(property, operator, value);
	}
	
	@Override
	public ArrayList<EntityDict> all() throws BralelioException {
		// each call fills a new list, so a held result stays as it was
		final ArrayList<EntityDict> list = new ArrayList<EntityDict>();
		// No query parameters are added, so this requests the whole collection.
		RequestBuilder rb = rbfactory.create(RequestBuilder.GET, knvy, this.baseurl);
		ScalarResponse resp = (ScalarResponse)rb.makeRequest();
		throwIfNotOK(resp);
		
		if (resp == null) {
			return list;
		}

		try {
			JSONArray array = resp.getJsonArray();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
            	// Passing collName lets each built entity address its own collection URL for later
            	// load, save or delete calls.
            	EntityDict s = JsonUtils.entityFromJSONObject(this.knvy, obj, this.collName);
            	list.add(s);
			}
		} catch (JSONException e) {
			// JSON parse errors become BralelioException so callers see one checked type.
			BralelioException re = new BralelioException("io exception: " + e.getClass().getName() + ": " + e.getMessage());
			throw re;
		}

        return list;
	}
	
	@Override
	public void all(ListCallback<EntityDict> cb) {
		NetworkTask<List<EntityDict>> getAll = new NetworkTask<List<EntityDict>>(cb) {
			@Override
			public List<EntityDict> perform() throws BralelioException {
				// Delegates to the blocking all(), so the task yields the same list or
				// BralelioException.
				return EntityCollection.this.all();
			}
		};
		getAll.execute();
	}
	
	@Override
	public void avg(GroupBy groupby, ScalarCallback<JSONObject> cb) {
		
		NetworkTask<JSONObject> avgTask = new NetworkTask<JSONObject>(cb) {
			@Override
			public JSONObject perform() throws BralelioException {
				// Posts to "<baseurl>/_group" with groupby.toString() as the body; the response
				// object is returned as is, without parsing.
				String url = String.format("%s/%s", EntityCollection.this.baseurl, "_group");
				RequestBuilder rb = EntityCollection.this.rbfactory.create(RequestBuilder.POST, EntityCollection.this.knvy, url);
				rb.setRequestData(groupby.toString());
	            ScalarResponse resp = (ScalarResponse) rb.makeRequest();
	            // Any status other than 200 throws inside perform, before getJsonObject is read.
	            EntityCollection.this.throwIfNotOK(resp);
	            return resp.getJsonObject();
			}
		};
		avgTask.execute();
		
	}
	
	@Override
	public void clearFilterCriteria() {
		query.clear();		
	}
	
	@Override
	public Integer count() throws BralelioException {
		// Asks "<baseurl>/_count"; the response must be a JSON object with an integer "count"
		// field.
		String url = String.format("%s/%s", this.baseurl, "_count");
		RequestBuilder rb = rbfactory.create(RequestBuilder.GET, knvy, url);
        ScalarResponse resp = (ScalarResponse) rb.makeRequest();
        throwIfNotOK(resp);
        JSONObject result = resp.getJsonObject();
		try {
			// A missing or non-integer "count" raises JSONException, which is rethrown as
			// BralelioException below.
			return result.getInt("count");
		} catch (JSONException e) {
			BralelioException re = new BralelioException("io exception: " + e.getClass().getName() + ": " + e.getMessage());
			throw re;
		}
	}
	
	@Override
	public void count(ScalarCallback<Integer> cb) {
		NetworkTask<Integer> count = new NetworkTask<Integer>(cb) {
			@Override
			public Integer perform() throws BralelioException {
				return EntityCollection.this.count();
			}
		};
		count.execute();
	}
	
	@Override
	public List<EntityDict> fetch() throws BralelioException {
		final ArrayList<EntityDict> list = new ArrayList<EntityDict>();
		RequestBuilder rb = rbfactory.create(RequestBuilder.GET, knvy, this.baseurl);
		// Unlike all(), this sends the current query's parameters, so accumulated filter criteria
		// narrow the result.
		rb.addParams(query.getParams());
		
		ScalarResponse resp = (ScalarResponse) rb.makeRequest();
		throwIfNotOK(resp);
		
		try {
			JSONArray array = resp.getJsonArray();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
            	EntityDict s = JsonUtils.entityFromJSONObject(this.knvy, obj, this.collName);
            	list.add(s);
			}
		} catch (JSONException e) {
			BralelioException re = new BralelioException("io exception: " + e.getClass().getName() + ": " + e.getMessage());
			throw re;
		}

        return list;

	}
	
	@Override
	public void fetch(ListCallback<EntityDict> callback) {
		NetworkTask<List<EntityDict>> fetchListTask = new NetworkTask<List<EntityDict>>(callback) {
			@Override
			public List<EntityDict> perform() throws BralelioException {
				// Runs the synchronous fetch on the task.
				return EntityCollection.this.fetch();
			}
		};
		fetchListTask.execute();

	}
	
	/**
	 * Only status 200 counts as success here; any other code becomes BralelioException carrying
	 * the service's error text.
	 */
	private void throwIfNotOK(Response resp) throws BralelioException {
		if (resp.getStatusCode() == 401) {
			// A 401 is raised as NotAuthorizedException; without an active user the request went out
			// with the app key and secret.
			throw new NotAuthorizedException((knvy.getActiveUser() == null ? "app" : "user " + knvy.getActiveUser().getUsername()) + " not authorized, check secret password");
		} else if (resp.getStatusCode() != 200) {
			throw new BralelioException("bralelio service error: " + resp.getErrorText());
		}
	}
	
	@Override
	public void setQuery(Query query) {
		// Rejecting null up front keeps fetch() from failing later on query.getParams().
		if (query == null) {
			throw new NullPointerException("query must not be null");
		}
		this.query = query;				
	}

}
