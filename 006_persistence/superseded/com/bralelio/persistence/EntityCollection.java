/*
 * Reads a remote collection of entities over HTTPS and turns each JSON object in a response into
 * an EntityDict tied to the collection name. Every request goes to a base URL built once in the
 * constructor from the host, a namespace, the app key and the collection name. fetch sends the
 * filter held in the shared query object, while all ignores it. Filter criteria accumulate in that
 * query until clearFilterCriteria or setQuery replaces them. Each blocking method has a callback
 * variant that runs it through a NetworkTask, and every response passes throwIfNotOK, so only a
 * 200 reaches parsing.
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
import com.bralelio.persistence.query.JsonGroupBy;
import com.bralelio.persistence.query.Query;
import com.bralelio.persistence.query.SimpleQuery;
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
     * Not final so setQuery can swap it; the addFilterCriteria overloads mutate whichever query is
     * current, so criteria persist across fetch calls.
     */
    private Query query;
    private final RequestBuilderFactory rbfactory;
	
	public EntityCollection(KCSClient knvy, String namespace){
		this(knvy, namespace, new SimpleQuery());
	}

	public EntityCollection(KCSClient knvy, String namespace, SimpleQuery query){
		this(knvy, namespace, query, new RequestBuilderFactory());
	}
	
	protected EntityCollection(KCSClient knvy, String namespace, SimpleQuery query, RequestBuilderFactory rbfactory){
		// The namespace is fixed to appdata, and the argument called namespace here becomes the
		// collection name in the five-argument constructor.
		this(knvy, "appdata", namespace, query, rbfactory);
	}
	
	protected EntityCollection(KCSClient knvy, String namespace, String collName, SimpleQuery query, RequestBuilderFactory rbfactory){
		this.knvy = knvy;
		this.collName = collName;
		String appKey = knvy.settings().getString(BralelioSettings.Option.APP_KEY);
		String url = knvy.httpsHostPortUrl();
		this.baseurl = String.format("%s/%s/%s/%s", url, namespace, appKey, collName);

		this.query = query;
		this.rbfactory = rbfactory;
	}
	
	
	
	@Override
    public void addFilterCriteria(String key, String constraint, boolean value) {
	   this.query.addCriteria(key, constraint, value);
	}

	@Override
    public void addFilterCriteria(String key, String constraint, char value) {
	   this.query.addCriteria(key, constraint, value);
	}

	@Override
    public void addFilterCriteria(String key, String constraint, Date value) {
	   this.query.addCriteria(key, constraint, value);
	}

	@Override
    public void addFilterCriteria(String key, String constraint, double value) {
	   this.query.addCriteria(key, constraint, value);
	}

	@Override
    public void addFilterCriteria(String key, String constraint, int value) {
	   this.query.addCriteria(key, constraint, value);
	}

	@Override
    public void addFilterCriteria(String key, String constraint, String value) {
	   this.query.addCriteria(key, constraint, value);
	}

	@Override
    public ArrayList<EntityDict> all() throws BralelioException {
		// Each call fills a new list, so a list returned earlier stays as it was when all() or
		// fetch() runs again.
		final ArrayList<EntityDict> list = new ArrayList<EntityDict>();
		// No query parameter is added, so the criteria collected in the query play no part in this
		// request.
		RequestBuilder builder = rbfactory.create(RequestBuilder.GET, knvy, baseurl);
		ScalarResponse response = (ScalarResponse) builder.makeRequest();
		throwIfNotOK(response);
		
		if (response == null){
			return list;
		}
		
		try {
			JSONArray jsonArray = response.getJsonArray();
			// Each array element must be a JSON object; any other element raises JSONException,
			// which ends the loop and discards the entities parsed so far.
			for (int i=0; i<jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				EntityDict obj = EntityDict.deserialize(knvy, jsonObject, this.collName);
				list.add(obj);
			}
		} catch (JSONException e) {
			throw new BralelioException(
					"io exception: " + e.getClass().getName() + ": "
							+ e.getMessage());
		}
		return list;
	}

	@Override
    public void all(ListCallback<EntityDict> callback) {
	        // Hands the callback to a NetworkTask whose perform runs the blocking all(); the count
	        // and fetch callback variants follow the same pattern.
	        new NetworkTask<List<EntityDict>>(callback) {
	            @Override
	            public List<EntityDict> perform() throws BralelioException {
	                return EntityCollection.this.all();
	            }
	        }.execute();
	   
	}

	@Override
    public void avg(JsonGroupBy group, ScalarCallback<JSONObject> callback) {
	    new NetworkTask<JSONObject>(callback) {
            @Override
            public JSONObject perform() throws BralelioException {
                // The group spec is posted to baseurl/_group.
                String posturl = String.format("%s/%s", EntityCollection.this.baseurl, "_group");
                RequestBuilder reqBuilder = EntityCollection.this.rbfactory.create(
                        RequestBuilder.POST, EntityCollection.this.knvy, posturl);
                // The body is the string form of the group spec, and the JSON object from the 200
                // response is returned as is.
                reqBuilder.setRequestData(group.toString());
                ScalarResponse response = (ScalarResponse) reqBuilder.makeRequest();
                throwIfNotOK(response);
                return response.getJsonObject();
            }

        }.execute();
	}

	@Override
    public void clearFilterCriteria() {
	   this.query.clear();	
	}

	@Override
    public Integer count() throws BralelioException {
		// Sent as a GET with no query parameter, so the collected criteria are not part of the
		// count request.
		String posturl = String.format("%s/%s", baseurl, "_count");
		RequestBuilder reqBuilder = rbfactory.create(RequestBuilder.GET, knvy, posturl);
		ScalarResponse response = (ScalarResponse) reqBuilder.makeRequest();
		throwIfNotOK(response);
		JSONObject jsonObject = response.getJsonObject();
		try {
			// A 200 body without an integer count field raises JSONException, which is rethrown as
			// BralelioException.
			return jsonObject.getInt("count");
		} catch (JSONException e) {
	        throw new BralelioException("io exception: " + e.getClass().getName()
	                + ": " + e.getMessage());
		}
	}

	@Override
    public void count(ScalarCallback<Integer> callback) {
	        new NetworkTask<Integer>(callback) {
	            @Override
	            public Integer perform() throws BralelioException {
	                return EntityCollection.this.count();
	            }
	        }.execute();
	   
	}

	@Override
    public List<EntityDict> fetch() throws BralelioException {
	    final ArrayList<EntityDict> list = new ArrayList<EntityDict>();
	    RequestBuilder builder = rbfactory.create(RequestBuilder.GET, knvy, baseurl);
	    // The query's string form goes as the query parameter, so this is the only read that
	    // carries the collected criteria.
	    builder.addParam("query", this.query.toString());
	    ScalarResponse response = (ScalarResponse)builder.makeRequest();
	    throwIfNotOK(response);
	    try { 
	        JSONArray array = response.getJsonArray();
	        for (int i=0; i < array.length(); i++){
	            JSONObject jObj = array.getJSONObject(i);
	            EntityDict obj = EntityDict.deserialize(knvy, jObj, this.collName);
	            list.add(obj);
	        }
	    } catch (JSONException e) {
			throw new BralelioException("io exception: " + e.getClass().getName() + ": "+e.getMessage());
	    }
	    return list;
	}

	@Override
    public void fetch(ListCallback<EntityDict> callback) {
	        new NetworkTask<List<EntityDict>>(callback) {
	            @Override
	            public List<EntityDict> perform() throws BralelioException {
	                return EntityCollection.this.fetch();
	            }
	        }.execute();
	   
	}
	
	
	private void throwIfNotOK(Response response) throws BralelioException {
		// A 401 becomes NotAuthorizedException and any other non-200 status becomes a plain
		// BralelioException; the 401 message names the current user, or the app, whose key and
		// secret went out when there is none.
		if (response.getStatusCode() == 401){
			throw new NotAuthorizedException(
					(knvy.getCurrentUser() == null ? "app" : "user " + knvy.getCurrentUser().getUsername())
							+ " not authorized, check secret password");
		} else if (response.getStatusCode() != 200){
			throw new BralelioException("bralelio service error: "
					+ response.getErrorText());
		}
	}

	@Override
    public void setQuery(Query query) {
		// Rejecting null keeps addFilterCriteria, clearFilterCriteria and fetch from failing later
		// with a NullPointerException on the query.
		if (query == null)
			throw new NullPointerException("query must not be null");
		this.query = query;
	}
}
