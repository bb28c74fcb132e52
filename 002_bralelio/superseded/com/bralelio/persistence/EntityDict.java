/*
 * Holds one entity as a string-keyed property map bound to a collection name, and moves it to and
 * from the service at "<host>/appdata/<appKey>/<collection>" and to and from a JSON file. Every
 * response or file read goes through fromJSONObject, which replaces the whole map, so load, save
 * and fetchOne overwrite this object and return it. save picks POST or PUT by whether an "_id"
 * property is set. The findBy overloads build a one-key JSON query for fetchOne, and each callback
 * variant wraps its blocking method in a NetworkTask. deleteAll lists the collection through the
 * client, then deletes entries one by one.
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
import com.bralelio.util.JsonObjectWrapper;
import com.bralelio.util.JsonUtils;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityDict implements Persistable<EntityDict>, Entity<EntityDict> {
	
	protected final KCSClient knvy;
	protected final RequestBuilderFactory rbfactory;
	
	/**
	 * Rebuilt on every call from the client's current settings and this entity's collection name,
	 * e.g. "<host>/appdata/k/books".
	 */
	protected String getBaseurl() {
        String appKey = (String) knvy.settings().getString(BralelioSettings.Option.APP_KEY);
        String urlWithPort = knvy.httpsHostPortUrl();
        return String.format("%s/appdata/%s/%s", urlWithPort, appKey, this.name);
	}

	/**
	 * Property name to value; the "_id" key holds the service identifier that decides POST or PUT
	 * in save().
	 */
	protected Map<String, Object> map = new HashMap<String, Object>();
	private String name;
	
	/**
	 * Leaves client and factory null, so network and URL methods need an instance made by another
	 * constructor.
	 */
	protected EntityDict() {
		knvy = null;
		rbfactory = null;
	}
	
	public EntityDict(EntityDict entity) {
		this.name = entity.name;
		this.knvy = entity.knvy;
		this.rbfactory = entity.rbfactory;
		// The copy gets its own map, but the property values themselves are shared with the source
		// entity.
		this.map = new HashMap<String, Object>(entity.map);
	}
	
	public EntityDict(KCSClient client, String collectionName)  {
		this(client, collectionName, new RequestBuilderFactory());
	}

	protected EntityDict(KCSClient client, String collectionName, RequestBuilderFactory rbfactory) {
		this.knvy = client;
		this.name = collectionName;
		this.rbfactory = rbfactory;
	}

	@Override
	public void delete(String id) throws BralelioException {
        String url = String.format("%s/%s", getBaseurl(), id);
		RequestBuilder rb = rbfactory.create(RequestBuilder.DELETE, knvy, url);
        Response resp = rb.makeRequest();
        // Only 204 counts as success for a delete, unlike the 200/201 rule used by
        // throwIfNotOkResponse.
        if (resp.getStatusCode() != 204) {
        	throw new BralelioException("bralelio service error: failed to delete " + id);
        }
	}
	
	@Override
	public void delete(String id, ScalarCallback<Void> cb) {
		NetworkTask<Void> deleteTask = new NetworkTask<Void>(cb) {
			@Override
			public Void perform() throws BralelioException {
				EntityDict.this.delete(id);
				return null;
			}
		};
		deleteTask.execute();
	}

	@Override
	public void deleteAll() throws BralelioException {
		// Lists every entity with all(), ignoring any query, then sends one DELETE per id; the
		// first failure throws and leaves the rest undeleted.
		EntityCollection coll = this.knvy.collection(name);
        List<EntityDict> list = coll.all();
        for (EntityDict e : list) {
		    delete(e.getId());		    
		}
	}
	
	@Override
	public void fetchOne(EntityDict query, ScalarCallback<EntityDict> callback) {
		// The example entity's properties become the match object, e.g. a map {name=x} becomes
		// {"name":"x"}.
		JSONObject q = new JSONObject(query.map);
		fetchOne(q, callback);
	}
	
	protected EntityDict fetchOne(final JSONObject query) throws BralelioException {
    	
		RequestBuilder rb = rbfactory.create(RequestBuilder.GET, this.knvy, getBaseurl());
		// The JSON match object, e.g. {"age":3}, is sent as the "query" parameter, and the
		// response must be a single JSON object.
		rb.addParam("query", query.toString());
		
		ScalarResponse resp = (ScalarResponse)rb.makeRequest();
			
		throwIfNotOkResponse(resp);
		
		JSONObject obj = resp.getJsonObject();
        fromJSONObject(obj);

		return this;    	
	}
	
	protected void fetchOne(final JSONObject query, ScalarCallback<EntityDict> cb) {
		
		NetworkTask<EntityDict> fetchTask = new NetworkTask<EntityDict>(cb) {
			@Override
			public EntityDict perform() throws BralelioException {
				//do sync
				return EntityDict.this.fetchOne(query);
			}
		};		
		fetchTask.execute();
	}
	
	@Override
	public void findBy(String property, boolean value, ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(property, value);
		fetchOne(query, callback);
	}
	
	@Override
	public void findBy(String property, char value, ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(property, value);
		fetchOne(query, callback);
	}
	
	@Override
	public void findBy(String property, Date value, ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(property, value);
		fetchOne(query, callback);
	}
	
	@Override
	public void findBy(String property, double value, ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(property, value);
		fetchOne(query, callback);		
	}
	
	@Override
	public void findBy(String property, int value, ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(property, value);
		fetchOne(query, callback);		
	}
	
	@Override
	public void findBy(String property, String value, ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(property, value);
		fetchOne(query, callback);		
	}
    
	@Override
	public String getId() {
		// Returns null when no "_id" has been set, which save() treats as a new entity.
		return this.map.containsKey("_id") ? (String) getProperty("_id") : null;
	}
    
	@Override
	public Object getProperty(String propKey) {
		return this.map.get(propKey);
	}
	    
	@Override
	public EntityDict load(String id) throws BralelioException {
        String url = String.format("%s/%s", getBaseurl(), id);
		RequestBuilder rb = rbfactory.create(RequestBuilder.GET, this.knvy, url);
        ScalarResponse resp = (ScalarResponse)rb.makeRequest();
        throwIfNotOkResponse(resp);
        JSONObject json = resp.getJsonObject();
        fromJSONObject(json);

        return this;
	}
	
	@Override
	public void load(final String id, ScalarCallback<EntityDict> cb) {
		NetworkTask<EntityDict> loadTask = new NetworkTask<EntityDict>(cb) {
			@Override
			public EntityDict perform() throws BralelioException {
				return EntityDict.this.load(id);
			}
		};
		loadTask.execute();
	}
	
	@Override
	public void putProperty(String propKey, Object value) {
		this.map.put(propKey, value);
	}
	
	protected EntityDict readEntityFromDisk(File file) throws BralelioException, IOException {
		
		FileInputStream fis = new FileInputStream(file);
		// The buffer is sized from the file length cast to int, and a single read call fills it.
		byte[] dataWritten = new byte[(int)file.length()];
		BufferedInputStream bis = new BufferedInputStream(fis);

		try {
			bis.read(dataWritten);
		} finally {
			bis.close();
		}

		// An empty file leaves the map unchanged and still returns this.
		if (dataWritten.length != 0) {

			try {
				JSONTokener tokenizer = new JSONTokener(new String(dataWritten));
				JSONObject fromCache = (JSONObject)tokenizer.nextValue();
				fromJSONObject(fromCache);
			} catch (JSONException e) {
				throw new BralelioException("bad json cached: " + e.getClass() + " " + e.getMessage());
			}

		}


		return this;
	}
	
	protected void fromJSONObject(JSONObject fromJson) {	
		// Clearing first means properties missing from the new JSON do not survive; on a
		// JSONException the map stays empty and a RuntimeException is thrown.
		this.map.clear();
		try {
			Map<String, Object> propMap = JsonUtils.mapFromJsonObject(fromJson);
			this.map.putAll(propMap);
			
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public EntityDict save() throws BralelioException {
		RequestBuilder rb;
        // With no "_id" or an empty one it POSTs to the base URL; with "_id" "a1" it PUTs to
        // "<base>/a1".
        if (getId() == null || getId().equals("")) {
        	rb = rbfactory.create(RequestBuilder.POST, this.knvy, getBaseurl());
        } else {
        	rb = rbfactory.create(RequestBuilder.PUT, this.knvy, String.format("%s/%s", getBaseurl(), getId()));
        }

        try {
			rb.setRequestData(JsonUtils.toJson(this.map));
		} catch (JSONException e) {
			throw new BralelioException(e.getMessage()); 
		}
        
        ScalarResponse resp = (ScalarResponse)rb.makeRequest();
        throwIfNotOkResponse(resp);
        JSONObject obj = resp.getJsonObject();
        // The response replaces the map, so an "_id" assigned by the service is kept and the next
        // save() takes the PUT branch.
        fromJSONObject(obj);
        
        return this;		
	}
	
	@Override
	public void save(ScalarCallback<EntityDict> cb) {
		NetworkTask<EntityDict> saveTask = new NetworkTask<EntityDict>(cb) {
			@Override
			public EntityDict perform() throws BralelioException {
				return EntityDict.this.save();
			}
		};
		saveTask.execute();
	}

	
	private void throwIfNotOkResponse(Response resp) throws BralelioException {
		if (resp.getStatusCode() == 401) {
			// without an active user the request went out with the app key and secret
			throw new NotAuthorizedException((knvy.getActiveUser() == null ? "app" : "user " + knvy.getActiveUser().getUsername()) + " not authorized, check secret password");
		} else if (resp.getStatusCode() != 200 && resp.getStatusCode() != 201) {
			throw new BralelioException("bralelio service error: " + resp.getErrorText());
		}
	}
	
	
	protected void writeEntityToDisk(File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		try {
			// Bytes use the platform default charset, the same one readEntityFromDisk uses in new
			// String(bytes), so a file written here reads back on the same platform.
			bos.write(JsonUtils.toJson(this.map).toString().getBytes());
		} catch (JSONException e) {
			// JSON errors are reported as IOException, and the finally block still closes the
			// stream.
			throw new IOException(e.getMessage());
		} finally {
			bos.close();
		}
	}


}
