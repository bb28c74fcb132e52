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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An {@link EntityDict} is just a map of key-value pairs.  As such, the type of the key must
 * be {@link String}.  However corresponding values may be any of the basic primitive 
 * {@link java.lang.Object} types including {@link java.lang.String}, {@link java.lang.Boolean}, 
 * {@link java.lang.Character}, {@link java.lang.Double}, {@link java.lang.Float},
 * {@link java.lang.Long}, {@link java.util.Date}.
 *  
 * 
 */
public class EntityDict implements Persistable<EntityDict>, Entity<EntityDict> {
	protected final KCSClient knvy;
	protected final RequestBuilderFactory rbfactory;

	protected static EntityDict deserialize(KCSClient kclient, JSONObject rec,
			String collName) {
		final EntityDict dict = new EntityDict(kclient, collName);
		// Values are copied as returned by the JSON library, so nested objects and arrays stay
		// JSONObject and JSONArray rather than the Map and List that refresh produces.
		final Iterator<String> keys = rec.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			try {
				dict.putProperty(key, rec.get(key));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return dict;
	}

	protected String getBaseurl()
	{
		final String appkey = knvy.settings().getString(BralelioSettings.Option.APP_KEY);
		final String scheme = knvy.httpsHostPortUrl();
		return String.format("%s/appdata/%s/%s", scheme, appkey, name);
	}

	private Map<String, Object> map = new HashMap<String, Object>();
	private String name;

	/**
	 * Leaves the client and factory null, so network methods on an instance made this way fail.
	 */
	protected EntityDict() {
		this.knvy = null;
		this.rbfactory = null;
	}

	/**
	 * Constructs and {@link EntityDict} instance with a copy of the specified instance's properties
	 * 
	 * @param other instance to copy
	 */
	public EntityDict(EntityDict other) {
		this.name = other.name;
		this.knvy = other.knvy;
		this.rbfactory = other.rbfactory;
		// The map copy is shallow; nested maps and lists are shared with the original.
		this.map = new HashMap<String, Object>(other.map);
	}

	/**
	 * Constructs an {@link EntityDict} instance for the provided collection
	 * 
	 * @param kclient {@link KCSClient} to which the instance is associated
	 * @param collName name of the collection to access
	 */
	public EntityDict(KCSClient kclient, String collName) {
		this(kclient, collName, new RequestBuilderFactory());
	}

	protected EntityDict(KCSClient kclient, String collName, RequestBuilderFactory rbfactory) {
		this.knvy = kclient;
		this.name = collName;
		this.rbfactory = rbfactory;
	}

	/**
	 * Removes the entity having the corresponding id from the backend store
	 * 
	 * @param id entity id
	 */
	public void delete(String id) throws BralelioException {
		final String deleteUrl = String.format("%s/%s", getBaseurl(), id); 
		final RequestBuilder rb = rbfactory.create(RequestBuilder.DELETE, knvy, deleteUrl);
		final Response rsp = rb.makeRequest();
		// Deletion succeeds only on 204; any other status, including 200, raises an error.
		if (rsp.getStatusCode() != 204) {
			throw new BralelioException("bralelio service error: failed to delete " + id);
		}
	}

	/**
	 * Removes the entity having the corresponding id from the backend store, asynchronously
	 * 
	 * @param id entity id
	 * @param callback completion callback
	 */
	public void delete(final String id, ScalarCallback<Void> callback) {
		new NetworkTask<Void>(callback) {
			@Override
			public Void perform() throws BralelioException {
				delete(id);
				return null;
			}
		}.execute();
	}

	/**
	 * Deletes all data in the underlying backend collection; use caution: data is permanently lost.
	 */
	public void deleteAll() throws BralelioException {
		// One delete request is sent per record returned by all(); an error part way leaves the
		// remaining records in place.
		for (EntityDict doc : this.knvy.collection(name).all()) {
			this.delete(doc.getId());
		}
	}

	/**
	 * Fetches a single entity from the backend that matches the specified key-value pairs.
	 * 
	 * @param query the raw data key-value matching filters to apply
	 */
	public void fetchOne(EntityDict query, ScalarCallback<EntityDict> callback) {
		final JSONObject json = new JSONObject(query.map);
		fetchOne(json, callback);
	}

	protected EntityDict fetchOne(JSONObject query) throws BralelioException {
		final String readUrl = getBaseurl();
		final RequestBuilder rb = rbfactory.create(RequestBuilder.GET, knvy, readUrl);
		rb.addParam("query", query.toString());
		final ScalarResponse rsp = (ScalarResponse) rb.makeRequest();
		throwIfNotOkResponse(rsp);
		// The service answers the list of matching entities; the first of them is the one fetched.
		JSONObject json = rsp.getJsonArray().optJSONObject(0);
		if (json == null) {
			throw new BralelioException("bralelio service error: no entity matches " + query);
		}
		// The response replaces this instance's properties, so the method returns this rather than
		// a new entity.
		refresh(json);
		return this;
	}

	protected void fetchOne(final JSONObject query,
			ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				return fetchOne(query);
			}
		}.execute();
	}

	/**
	 * Fetches the single {@link EntityDict} from the backend, asynchronously, having the corresponding
	 * field name and value.
	 * 
	 * @param fieldName name of the criteria parameter
	 * @param fieldVal value of the criteria parameter
	 */
	public void findBy(String fieldName, boolean fieldVal,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper wrap = new JsonObjectWrapper();
		wrap.put(fieldName, fieldVal);
		fetchOne(wrap, callback);
	}

	/**
	 * Fetches the single {@link EntityDict} from the backend, asynchronously, having the corresponding
	 * field name and value.
	 * 
	 * @param fieldName name of the criteria parameter
	 * @param fieldVal value of the criteria parameter
	 */
	public void findBy(String fieldName, char fieldVal,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper wrap = new JsonObjectWrapper();
		// a char is stored as a one-character string, not as its code
		wrap.put(fieldName, String.valueOf(fieldVal));
		fetchOne(wrap, callback);
	}

	/**
	 * Fetches the single {@link EntityDict} from the backend, asynchronously, having the corresponding
	 * field name and value.
	 * 
	 * @param fieldName name of the criteria parameter
	 * @param fieldVal value of the criteria parameter
	 */
	public void findBy(String fieldName, Date fieldVal,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper wrap = new JsonObjectWrapper();
		wrap.put(fieldName, fieldVal);
		fetchOne(wrap, callback);
	}

	/**
	 * Fetches the single {@link EntityDict} from the backend, asynchronously, having the corresponding
	 * field name and value.
	 * 
	 * @param fieldName name of the criteria parameter
	 * @param fieldVal value of the criteria parameter
	 */
	public void findBy(String fieldName, double fieldVal,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper wrap = new JsonObjectWrapper();
		wrap.put(fieldName, fieldVal);
		fetchOne(wrap, callback);
	}

	/**
	 * Fetches the single {@link EntityDict} from the backend, asynchronously, having the corresponding
	 * field name and value.
	 * 
	 * @param fieldName name of the criteria parameter
	 * @param fieldVal value of the criteria parameter
	 */
	public void findBy(String fieldName, int fieldVal,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper wrap = new JsonObjectWrapper();
		wrap.put(fieldName, fieldVal);
		fetchOne(wrap, callback);
	}

	/**
	 * Fetches the single {@link EntityDict} from the backend, asynchronously, having the corresponding
	 * field name and value.
	 * 
	 * @param fieldName name of the criteria parameter
	 * @param fieldVal value of the criteria parameter
	 */
	public void findBy(String fieldName, String fieldVal,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper wrap = new JsonObjectWrapper();
		wrap.put(fieldName, fieldVal);
		fetchOne(wrap, callback);
	}

	/**
	 * Gets the associated entity id
	 * 
	 * @return String representing the id
	 */
	public String getId() {
		// The cast assumes "_id" holds a String; another type would throw ClassCastException.
		if (this.map.containsKey("_id")) {
			return (String) getProperty("_id");
		}
		return null;
	}

	/**
	 * Gets the value for the specified key, null otherwise
	 * 
	 * @param key property name
	 * @return value
	 */
	public Object getProperty(String key) {
		return this.map.get(key);
	}

	/**
	 * Loads an entity from the backend having the specified id
	 * 
	 * @param id entity id
	 * @return this instance
	 */
	public EntityDict load(String id) throws BralelioException {
		final String readUrl = String.format("%s/%s", getBaseurl(), id);
		final RequestBuilder rb = rbfactory.create(RequestBuilder.GET, knvy, readUrl);
		final ScalarResponse rsp = (ScalarResponse) rb.makeRequest();
		throwIfNotOkResponse(rsp);
		JSONObject json = rsp.getJsonObject();
		refresh(json);
		return this;
	}

	/**
	 * Loads an entity from the backend having the specified id
	 * 
	 * @param id entity id
	 * @param callback completion callback
	 */
	public void load(final String id, ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				return load(id);
			}
		}.execute();
	}

	/**
	 * Sets the value for the specified key on this entity
	 * @param key property name
	 * @param value property value
	 */
	@Override
	public void putProperty(String key, Object value) {
		this.map.put(key, value);
	}

	/**
	 * Reads an entity object from the provided file
	 * 
	 * @param f file to read
	 * @return object read from file
	 */
	protected EntityDict readEntityFromDisk(final File f) throws BralelioException, IOException {
		final FileInputStream fis = new FileInputStream(f);
		// The buffer is sized from the file length, and one read call fills it, which may read
		// fewer bytes than that.
		byte[] data = new byte[(int) f.length()];
		final BufferedInputStream bis = new BufferedInputStream(fis);
		try {
			bis.read(data);
		} finally {
			bis.close();
		}
		// An empty file leaves the current properties untouched instead of clearing them.
		if (data.length == 0) {
			return this;
		}
		try {
			final JSONObject rec = (JSONObject) new JSONTokener(new String(data)).nextValue();
			refresh(rec);
		} catch (JSONException je) {
			final String message = "bad json cached: " + je.getClass() + " "
					+ je.getMessage();
			throw new BralelioException(message);
		}
		return this;
	}

	/**
	 * Refreshes the state of this entity object from the provided json object
	 * 
	 * @param rec json object representing the entity
	 */
	protected void refresh(JSONObject rec)
	{
		// Clearing first drops every key absent from the new JSON, so the backend response fully
		// replaces local state.
		this.map.clear();
		try {
			// "_geoloc" becomes a Location, as JsonUtils reads it
			this.map.putAll(JsonUtils.mapFromJsonObject(rec));
		} catch (JSONException je) {
			throw new RuntimeException(je);
		}
	}

	protected List<Object> fromJsonArray(JSONArray arr) throws JSONException {
		final List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < arr.length(); i++) {
			Object obj = arr.get(i);
			// Nested objects and arrays are converted recursively into Map and List so callers
			// never see JSON library types.
			if (arr.optJSONObject(i) != null) {
				final JSONObject jsonObj = arr.optJSONObject(i);
				obj = fromJsonObject(jsonObj);
			} else if (arr.optJSONArray(i) != null) {
				final JSONArray jsonArr = arr.optJSONArray(i);
				obj = fromJsonArray(jsonArr);
			}
			out.add(obj);
		}
		return out;
	}

	protected Map<String, Object> fromJsonObject(JSONObject rec)
			throws JSONException {
		final Map<String, Object> out = new HashMap<String, Object>();
		for (Iterator<String> iter = rec.keys(); iter.hasNext();) {
			final String key = iter.next();
			Object obj = rec.get(key);
			if (rec.optJSONObject(key) != null) {
				final JSONObject jsonObj = rec.optJSONObject(key);
				obj = fromJsonObject(jsonObj);
			} else if (rec.optJSONArray(key) != null) {
				final JSONArray jsonArr = rec.optJSONArray(key);
				obj = fromJsonArray(jsonArr);
			}
			out.put(key, obj);
		}
		return out;
	}

	/**
	 * Saves this entity to the backend, synchronously; creates it if it has no id, otherwise updates it
	 * 
	 * @return this instance
	 */
	public EntityDict save() throws BralelioException {
		final RequestBuilder rb;
		// No id or an empty id means a new record, created with POST; otherwise the record is
		// updated with PUT at its id.
		if ((getId() == null) || (getId().equals(""))) {
			rb = rbfactory.create(RequestBuilder.POST, knvy, getBaseurl());
		} else {
			final String saveurl = String.format("%s/%s", getBaseurl(), getId());
			rb = rbfactory.create(RequestBuilder.PUT, knvy, saveurl);
		}
		try {
			rb.setRequestData(toJson());
		} catch (JSONException je) {
			throw new BralelioException(je.getMessage());
		}
		final ScalarResponse rsp = (ScalarResponse) rb.makeRequest();
		throwIfNotOkResponse(rsp);
		final JSONObject json = rsp.getJsonObject();
		// The server's reply replaces local state, which picks up fields such as a newly assigned
		// "_id".
		refresh(json);
		return this;
	}

	/**
	 * Saves this entity to the backend, asynchronously
	 * 
	 * @param callback completion callback
	 */
	public void save(ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				return save();
			}
		}.execute();
	}

	private void throwIfNotOkResponse(Response rsp) throws BralelioException {
		if (rsp.getStatusCode() == 401) {
			// without an active user the request went out with the app key and secret
			final String message = (knvy.getActiveUser() == null ? "app"
					: "user " + knvy.getActiveUser().getUsername())
					+ " not authorized, check secret password";
			throw new NotAuthorizedException(message);
		}
		// Both 200 and 201 are accepted so that POST creations and PUT updates pass the same
		// check.
		if ((rsp.getStatusCode() != 200) && (rsp.getStatusCode() != 201)) {
			final String message = "bralelio service error: "
					+ rsp.getErrorText();
			throw new BralelioException(message);
		}
	}

	protected JSONObject toJsonObj(Map<String, Object> map) throws JSONException {
		final JsonObjectWrapper out = new JsonObjectWrapper();
		for (String s : map.keySet()) {
			Object obj = map.get(s);
			// Nested Map and List values are converted recursively so the result is pure JSON
			// structure.
			if (obj instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> realMap = (Map<String, Object>) obj;
				obj = toJsonObj(realMap);
			} else if (obj instanceof List<?>) {
				@SuppressWarnings("unchecked")
				final List<Object> realList = (List<Object>) obj;
				obj = toJsonArr(realList);
			}
			out.put(s, obj);
		}
		return out;
	}

	protected JSONArray toJsonArr(List<Object> list) throws JSONException {
		final JSONArray arr = new JSONArray();
		for (Object obj : list) {
			if (obj instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> realMap = (Map<String, Object>) obj;
				obj = toJsonObj(realMap);
			} else if (obj instanceof List<?>) {
				@SuppressWarnings("unchecked")
				final List<Object> realList = (List<Object>) obj;
				obj = toJsonArr(realList);
			}
			arr.put(obj);
		}
		return arr;
	}

	protected JSONObject toJson() throws JSONException {
		// Converted values go into a copy, so the entity keeps its own Map and List values.
		final Map<String, Object> out = new HashMap<String, Object>(this.map);
		for (String s : out.keySet()) {
			Object obj = out.get(s);
			if (obj instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> realMap = (Map<String, Object>) obj;
				obj = toJsonObj(realMap);
			} else if (obj instanceof List<?>) {
				@SuppressWarnings("unchecked")
				final List<Object> realList = (List<Object>) obj;
				obj = toJsonArr(realList);
			}
			out.put(s, obj);
		}
		// a Location goes out as its [longitude, latitude] pair
		return JsonUtils.toJson(out);
	}

	/**
	 * Updates a serialized copy of this entity object to the provided file
	 * 
	 * @param f file to write
	 */
	protected void writeEntityToDisk(File f) throws IOException {
		final FileOutputStream fos = new FileOutputStream(f);
		final BufferedOutputStream bos = new BufferedOutputStream(fos);
		try {
			// getBytes uses the platform default charset, which must match the one new String uses
			// in readEntityFromDisk.
			bos.write(toJson().toString().getBytes());
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} finally {
			// The stream is closed in all cases, including when toJson throws.
			bos.close();
		}
	}
}
