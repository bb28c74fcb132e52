/*
 * A schemaless record keeps its properties in a string-keyed map and syncs them with the REST
 * collection named at construction, through requests built by the factory. Each blocking network
 * method has a twin that runs it in a NetworkTask and reports to a ScalarCallback. Load, fetch and
 * save all end in refresh, which replaces every property with the server's JSON, turning nested
 * objects and arrays into Maps and Lists. toJson does the reverse for request bodies and for the
 * file written by writeEntityToDisk, which readEntityFromDisk reads back.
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
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityDict implements Persistable<EntityDict>,
		Entity<EntityDict> {
	
	/**
	 * Copies each top-level key as it is, so nested values stay as org.json objects rather than
	 * the Maps and Lists that refresh produces; a JSONException becomes unchecked.
	 */
	protected static EntityDict deserialize(KCSClient client, JSONObject obj, String collname) {
		EntityDict ed = new EntityDict(client, collname);
		Iterator<?> keys = obj.keys();
		while (keys.hasNext()) {
			String k = (String)keys.next();
			
			try {
				ed.putProperty(k, obj.get(k));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		
		return ed;		
	}

	protected String getBaseurl() {
		// With host H, key K and collection books, the result is H/appdata/K/books; id-based calls
		// append /id.
		String appkey = knvy.settings().getString(BralelioSettings.Option.APP_KEY);		
		String hostpath = knvy.httpsHostPortUrl();
		return String.format("%s/appdata/%s/%s", hostpath, appkey, name);			
	}

	protected EntityDict() {
		// Client and factory stay null, and so does the name, so getBaseurl and every network
		// method need an instance built another way.
		this.knvy = null;
		this.rbfactory = null;
	}

	protected final KCSClient knvy;
	protected final RequestBuilderFactory rbfactory;

	public EntityDict(KCSClient knvy, String name) {
		// The protected overload lets another RequestBuilderFactory supply the request builders.
		this(knvy, name, new RequestBuilderFactory());
	}

	protected EntityDict(KCSClient knvy, String name, RequestBuilderFactory rbfactory) {
		this.knvy = knvy;
		this.name = name;
		this.rbfactory = rbfactory;
	}

	@Override
	public void delete(String id) throws BralelioException {
		String url = String.format("%s/%s", this.getBaseurl(), id);
		Response response = this.rbfactory
				.create(RequestBuilder.DELETE, this.knvy, url)
				.makeRequest();
		// Only 204 counts as success, so even a 200 throws, unlike the 200/201 rule of
		// throwIfNotOkResponse.
		if (response.getStatusCode() != 204) {
			throw new BralelioException("bralelio service error: failed to delete "
					+ id);
		}
	}

	public void delete(final String id, ScalarCallback<Void> callback) {
		NetworkTask<Void> op = new NetworkTask<Void>(callback) {
			@Override
			public Void perform() throws BralelioException {
				delete(id);
				return null;
			}
		};
		op.execute();
	}

	/**
	 * Lists the whole collection through the client and deletes it one request per entity; the
	 * first failing delete stops the loop and leaves the rest.
	 */
	public void deleteAll() throws BralelioException {
		Iterator<?> it = this.knvy.collection(this.name).all().iterator();
		while (it.hasNext()) {
			EntityDict e = (EntityDict) it.next();
			this.delete(e.getId());
		}
	}

	@Override
	public void fetchOne(final EntityDict entity,
			final ScalarCallback<EntityDict> callback) {
		// The given entity's current properties act as the query, matching by example.
		JSONObject query = new JSONObject(entity.map);
		this.fetchOne(query, callback);
	}

	protected EntityDict fetchOne(final JSONObject query)
			throws BralelioException {
		RequestBuilder rb = this.rbfactory.create(
				RequestBuilder.GET, this.knvy, getBaseurl());

		// The query travels as the JSON text of the "query" URL parameter of a GET on the
		// collection.
		rb.addParam("query", query.toString());

		ScalarResponse response = (ScalarResponse) rb.makeRequest();
		EntityDict.this.throwIfNotOkResponse(response);
		// The response replaces this instance's properties, and the receiver itself is returned
		// rather than a new entity.
		this.refresh(response.getJsonObject());
		return this;
	}

	protected void fetchOne(final JSONObject query,
			ScalarCallback<EntityDict> callback) {
		NetworkTask<EntityDict> op = new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				return fetchOne(query);
			}
		};
		op.execute();
	}

	/**
	 * Each findBy overload builds a one-key query and differs from the others only in the value
	 * type.
	 */
	@Override
	public void findBy(String key, boolean value,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper query = new JsonObjectWrapper();
		query.put(key, value);
		fetchOne(query, callback);
	}

	@Override
	public void findBy(String key, char value,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper query = new JsonObjectWrapper();
		query.put(key, value);
		fetchOne(query, callback);
	}

	@Override
	public void findBy(String key, Date value,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper query = new JsonObjectWrapper();
		query.put(key, value);
		fetchOne(query, callback);
	}

	@Override
	public void findBy(String key, double value,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper query = new JsonObjectWrapper();
		query.put(key, value);
		fetchOne(query, callback);
	}

	@Override
	public void findBy(String key, int value,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper query = new JsonObjectWrapper();
		query.put(key, value);
		fetchOne(query, callback);
	}

	@Override
	public void findBy(String key, String value,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper query = new JsonObjectWrapper();
		query.put(key, value);
		fetchOne(query, callback);
	}

	@Override
	public String getId() {
		// Returns null when "_id" is absent; a non-string "_id" makes the cast throw
		// ClassCastException.
		if (this.map.containsKey("_id")) {
			return (String) this.getProperty("_id");
		}
		
		return null;
	}

	@Override
	public Object getProperty(String key) {
		return this.map.get(key);
	}

	@Override
	public EntityDict load(String id) throws BralelioException {		
		String url = String.format("%s/%s", getBaseurl(), id);
		RequestBuilder rb = this.rbfactory.create(
				RequestBuilder.GET, this.knvy, url);
		ScalarResponse response = (ScalarResponse) rb
				.makeRequest();
		this.throwIfNotOkResponse(response);
		// As with fetchOne, the loaded data overwrites this instance, which is then returned.
		this.refresh(response.getJsonObject());
		return this;
	}

	@Override
	public void load(final String id, ScalarCallback<EntityDict> callback) {
		NetworkTask<EntityDict> op = new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				return load(id);
			}
		};
		op.execute();
	}

	@Override
	public void putProperty(String key, Object value) {
		map.put(key, value);
	}

	private String name;

	/**
	 * After refresh, nested values here are Maps and Lists; putProperty stores whatever it is
	 * given.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();

	protected EntityDict readEntityFromDisk(File file) throws BralelioException, IOException {
		FileInputStream fin = new FileInputStream(file);
		// The buffer is sized from the file length, and the bytes are decoded with the platform
		// default charset, the same one getBytes uses when writing.
		byte[] b = new byte[(int) file.length()];
		BufferedInputStream bin = new BufferedInputStream(fin);
		try {
			bin.read(b);
		} finally {
			bin.close();
		}

		// An empty file leaves the current properties as they are.
		if (b.length != 0) {
			String data = new String(b);
			JSONObject json;
			try {
				json = (JSONObject) new JSONTokener(data)
				.nextValue();
				this.refresh(json);
			} catch (JSONException e) {
				throw new BralelioException("bad json cached: " + e.getClass()
						+ " " + e.getMessage());
			}			
		}

		return this;
	}

	protected void refresh(JSONObject obj) {
		// Clearing first makes keys missing from the new JSON disappear instead of lingering.
		this.map.clear();
		try {
			this.map.putAll(this.fromJsonObject(obj));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Converts elements recursively; scalars, including JSONObject.NULL, are kept as get returns
	 * them.
	 */
	protected List<Object> fromJsonArray(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i=0; i<array.length(); i++) {
			Object value = array.get(i);
			if (array.optJSONObject(i) != null) {
				value = fromJsonObject(array.optJSONObject(i));
			} else if (array.optJSONArray(i) != null) {
				value = fromJsonArray(array.optJSONArray(i));
			}
			list.add(value);
		}
		
		return list;
	}

	/**
	 * For {"a":{"b":[1,{"c":2}]}}, "a" maps to a Map whose "b" is a List of 1 and a Map holding
	 * c=2.
	 */
	protected Map<String, Object> fromJsonObject(JSONObject obj)
			throws JSONException {
		Map<String, Object> entries = new HashMap<String, Object>();
		Iterator<?> keys = obj.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value = obj.get(key);

			if (obj.optJSONObject(key) != null) {
				value = this.fromJsonObject(obj.optJSONObject(key));
			} else if (obj.optJSONArray(key) != null) {
				value = this.fromJsonArray(obj.optJSONArray(key));
			}
			entries.put(key, value);
		}
		return entries;
	}

	@Override
	public EntityDict save() throws BralelioException {
		RequestBuilder rb;


		// An absent or empty id means a new record, so it is POSTed to the collection; otherwise
		// it is PUT at base/id.
		if (getId() == null || getId().equals("")) {
			rb = this.rbfactory.create(
					RequestBuilder.POST, this.knvy, getBaseurl());
		} else {
			String path = String.format("%s/%s", getBaseurl(), getId());
			rb = this.rbfactory.create(RequestBuilder.PUT, this.knvy, path);
		}

		try {
			rb.setRequestData(this.toJson());
		} catch (JSONException e) {
			throw new BralelioException(e.getMessage());
		}

        Response response = rb.makeRequest();
		this.throwIfNotOkResponse(response);
		// Replacing the properties with the response picks up any "_id" the server returns, so a
		// later save uses PUT.
		this.refresh(((ScalarResponse) response).getJsonObject());
		return this;
	}

	@Override
	public void save(ScalarCallback<EntityDict> callback) {
		NetworkTask<EntityDict> op = new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				return save();
			}
		};
		op.execute();
	}

	private void throwIfNotOkResponse(Response response)
			throws BralelioException {
		// A 401 becomes NotAuthorizedException; without an active user the request went out with
		// the app key and secret. Any status other than 200 or 201 becomes a generic
		// BralelioException.
		if (response.getStatusCode() == 401) {
			throw new NotAuthorizedException(
					(this.knvy.getActiveUser() == null ? "app"
							: "user " + this.knvy.getActiveUser().getUsername())
							+ " not authorized, check secret password");
		} else if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
			throw new BralelioException("bralelio service error: " + response.getErrorText());
		}
	}
	
	/**
	 * The reverse of fromJsonObject: each Map or List value is converted recursively before it is
	 * put.
	 */
	protected JSONObject toJsonObj(Map<String, Object> map) throws JSONException {
		Set<String> keys = map.keySet();
		Iterator<String> it = keys.iterator();
		JsonObjectWrapper obj = new JsonObjectWrapper();
		while (it.hasNext()) {
			String key = it.next();
			Object o = map.get(key);
			if (o instanceof Map) {
				o = toJsonObj((Map<String, Object>)o);
			} else if (o instanceof List) {
				o = toJsonArr((List<Object>)o);
			}
			obj.put(key, o);
		}
		return obj;
	}
	
	protected JSONArray toJsonArr(List<Object> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object obj : list) {
			if (obj instanceof Map) {
				obj = toJsonObj((Map<String, Object>)obj);
			} else if (obj instanceof List) {
				obj = toJsonArr((List<Object>)obj);
			}
			array.put(obj);
		}
		
		return array;
	}
	
	protected JSONObject toJson() throws JSONException {
		// nested maps and lists are replaced by their JSON forms in a copy, so the entity keeps its own
		Map<String, Object> out = new HashMap<String, Object>(this.map);
		Set<String> keys = out.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Object o = out.get(key);
			if (o instanceof Map) {
				o = toJsonObj((Map<String, Object>)o);
			} else if (o instanceof List) {
				o = toJsonArr((List<Object>)o);
			}
			out.put(key, o);
		}
		
		JSONObject object = new JSONObject(out);
		return object;
	}

	protected void writeEntityToDisk(File file)
			throws IOException {
		// Overwrites the file with the toJson text; a JSONException is rethrown as IOException,
		// and the stream is closed in every case.
		FileOutputStream fout = new FileOutputStream(file);
		BufferedOutputStream bout = new BufferedOutputStream(fout);
		try {
			bout.write(this.toJson().toString().getBytes());
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} finally {
			bout.close();
		}
	}

	public EntityDict(EntityDict entity) {
		this.name = entity.name;
		this.knvy = entity.knvy;
		this.rbfactory = entity.rbfactory;
		// Only the top level is copied; nested Maps and Lists stay shared with the source entity.
		this.map = new HashMap<String, Object>(entity.map);
	}
}
