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

/**
 * Each call of all() and fetch() fills a new results list, so a list returned earlier stays as it
 * was.
 */
public class EntityCollection implements CollectionFetch<EntityDict> {

	private final KCSClient knvy;
	private final String baseurl;
	private final String collName;
	private Query query;
	private final RequestBuilderFactory rbfactory;

	/**
	 * Constructs an instance bound to the underlying collection
	 * 
	 * @param collName name of the collection to fetch data from
	 */
	public EntityCollection(KCSClient kclient, String collName) {
		this(kclient, collName, new SimpleQuery());
	}

	/**
	 * Constructs an instance initialized with a single filter criteria and bound to the underlying collection.
	 * 
	 * @param collName name of the underlying backend collection
	 * @param initialCriteria list of initial criteria to parameterize requests with
	 */
	public EntityCollection(KCSClient kclient, String collName, SimpleQuery initialCriteria) {
		this(kclient, collName, initialCriteria, new RequestBuilderFactory());
	}

	protected EntityCollection(KCSClient kclient, String collName,
			SimpleQuery initialCriteria, RequestBuilderFactory rbfactory) {
		// Regular collections live under the "appdata" namespace; the five-argument constructor
		// lets other namespaces reuse this class.
		this(kclient, "appdata", collName, initialCriteria, rbfactory);
	}

	protected EntityCollection(KCSClient kclient, String namespace, String collName,
			SimpleQuery initialCriteria, RequestBuilderFactory rbfactory) {
		this.knvy = kclient;
		this.collName = collName;
		final String appkey = kclient.settings().getString(BralelioSettings.Option.APP_KEY);
		final String scheme = kclient.httpsHostPortUrl();
		this.baseurl = String.format("%s/%s/%s/%s", scheme, namespace, appkey, collName);
		this.query = initialCriteria;
		this.rbfactory = rbfactory;
	}

	/**
	 * Add boolean field-operator-{@code <boolean>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value boolean target value of the filter
	 */
	@Override
	public void addFilterCriteria(String field, String operator, boolean value) {
		query.addCriteria(field, operator, value);
	}

	/**
	 * Add character field-operator-{@code <character>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value character target value of the filter
	 */
	@Override
	public void addFilterCriteria(String field, String operator, char value) {
		query.addCriteria(field, operator, value);
	}

	/**
	 * Add Date field-operator-{@code <Date>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value Date target value of the filter
	 */
	@Override
	public void addFilterCriteria(String field, String operator, Date value) {
		query.addCriteria(field, operator, value);
	}

	/**
	 * Add double-precision field-operator-{@code <double-precision>} filter criterion. Applies filter during 
	 * subsequent fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value double-precision target value of the filter
	 */
	@Override
	public void addFilterCriteria(String field, String operator, double value) {
		query.addCriteria(field, operator, value);
	}

	/**
	 * Add integer field-operator-{@code <integer>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value integer target value of the filter
	 */
	@Override
	public void addFilterCriteria(String field, String operator, int value) {
		query.addCriteria(field, operator, value);
	}

	/**
	 * Add field-operator-{@code <string>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value string target value of the filter
	 */
	@Override
	public void addFilterCriteria(String field, String operator, String value) {
		query.addCriteria(field, operator, value);
	}

	/**
	 * Fetch all data in the collection, possibly ignoring filter criteria.
	 * 
	 * @return all of the data in the collection.
	 */
	@Override
	public ArrayList<EntityDict> all() throws BralelioException {
		final ArrayList<EntityDict> list = new ArrayList<EntityDict>();
		final RequestBuilder rb = this.rbfactory.create(RequestBuilder.GET, knvy, baseurl);
		// all() adds no query parameters, so filter criteria are ignored here.
		final ScalarResponse rsp = (ScalarResponse) rb.makeRequest();
		throwIfNotOK(rsp);
		// This check is after throwIfNotOK, which already dereferences rsp, so a null response
		// fails there first.
		if (rsp == null) {
			return list;
		}
		try {
			final JSONArray data = rsp.getJsonArray();
			for (int i = 0; i < data.length(); i++) {
				final JSONObject rec = data.getJSONObject(i);
				final EntityDict dict = EntityDict.deserialize(knvy, rec, collName);
				list.add(dict);
			}
		} catch (JSONException je) {
			final String message = "io exception: " + je.getClass().getName()
					+ ": " + je.getMessage();
			throw new BralelioException(message);
		}
		return list;
	}

	/**
	 * Fetch all data in the collection asynchronously, possibly ignoring filter criteria.  The callback
	 * will be invoked upon completion of the request.
	 * 
	 * @param callback progress/success/failure for the request
	 */
	@Override
	public void all(ListCallback<EntityDict> callback) {
		new NetworkTask<List<EntityDict>>(callback) {
			@Override
			public List<EntityDict> perform() throws BralelioException {
				return all();
			}
		}.execute();
	}

	/**
	 * Computers the statistical average of the values for the provided parameters.  Results are
	 * asynchronously passed to the specified callback.
	 * 
	 * @param fields the group/aggregate parameters for the average computation
	 * @param callback callback to inform of progress/errors/results
	 */
	@Override
	public void avg(GroupBy fields, final ScalarCallback<JSONObject> callback) {
		postGroup(fields.toString(), callback);
	}

	/**
	 * Same as {@link #avg(GroupBy, ScalarCallback)}, for a spec built with JsonGroupBy.
	 */
	public void avg(JsonGroupBy group, ScalarCallback<JSONObject> callback) {
		postGroup(group.toString(), callback);
	}

	/**
	 * Posts the group spec to the "_group" path; the callback gets the service's result.
	 */
	private void postGroup(final String spec, final ScalarCallback<JSONObject> callback) {
		new NetworkTask<JSONObject>(callback) {
			@Override
			public JSONObject perform() throws BralelioException {
				final String groupUrl = String.format("%s/%s", baseurl, "_group");
				RequestBuilder rb = rbfactory.create(RequestBuilder.POST, knvy, groupUrl);
				rb.setRequestData(spec);
				final ScalarResponse resp = (ScalarResponse) rb.makeRequest();
				throwIfNotOK(resp);
				return resp.getJsonObject();
			}
		}.execute();
	}

	/**
	 * Clear current applied filters.
	 */
	@Override
	public void clearFilterCriteria() {
		query.clear();
	}

	/**
	 * Determines the total number of records contained within the underlying collection.
	 * 
	 * @return the total number of records
	 */
	@Override
	public Integer count() throws BralelioException {
		final String countUrl = String.format("%s/%s", baseurl, "_count");
		final RequestBuilder rb = this.rbfactory.create(RequestBuilder.GET, knvy, countUrl);
		final ScalarResponse rsp = (ScalarResponse) rb.makeRequest();
		throwIfNotOK(rsp);
		final JSONObject json = rsp.getJsonObject();
		try {
			return json.getInt("count");
		} catch (JSONException je) {
			final String message = "io exception: " + je.getClass().getName()
					+ ": " + je.getMessage();
			throw new BralelioException(message);
		}
	}

	/**
	 * Determines the total number of records contained within the underlying collection.
	 * Results are passed to the provided callback upon completion of the underlying request.
	 * 
	 * @param callback callback receiving the total number of records
	 */
	@Override
	public void count(final ScalarCallback<Integer> callback) {
		new NetworkTask<Integer>(callback) {
			@Override
			public Integer perform() throws BralelioException {
				return count();
			}
		}.execute();
	}

	/**
	 * Fetch all data in the collection using the defined filter criteria.
	 * 
	 * @return all of the data in the collection.
	 */
	@Override
	public List<EntityDict> fetch() throws BralelioException {
		final ArrayList<EntityDict> list = new ArrayList<EntityDict>();
		final RequestBuilder rb = this.rbfactory.create(RequestBuilder.GET, knvy, baseurl);
		// Only fetch() sends the current query's parameters, which is what separates it from
		// all().
		rb.addParams(query.getParams());
		final ScalarResponse rsp = (ScalarResponse) rb.makeRequest();
		throwIfNotOK(rsp);
		final JSONArray array;
		try {
			array = rsp.getJsonArray();
			for (int i = 0; i < array.length(); i++) {
				final JSONObject rec = array.getJSONObject(i);
				final EntityDict dict = EntityDict.deserialize(knvy, rec, collName);
				list.add(dict);
			}
		} catch (JSONException je) {
			final String message = "io exception: " + je.getClass().getName()
					+ ": " + je.getMessage();
			throw new BralelioException(message);
		}
		return list;
	}

	/**
	 * Fetch all data in the collection asynchronously using the defined filter criteria.  The callback
	 * will be invoked upon completion of the request.
	 * 
	 * @param callback progress/success/failure for the request
	 */
	@Override
	public void fetch(ListCallback<EntityDict> callback) {
		new NetworkTask<List<EntityDict>>(callback) {
			@Override
			public List<EntityDict> perform() throws BralelioException {
				return fetch();
			}
		}.execute();
	}

	private void throwIfNotOK(Response rsp) throws BralelioException {
		// 401 is checked first so authorization failures raise the more specific
		// NotAuthorizedException; any other status but 200 is a generic error.
		if (rsp.getStatusCode() == 401) {
			// without an active user the request went out with the app key and secret
			throw new NotAuthorizedException((knvy.getActiveUser() == null ? "app"
					: "user " + knvy.getActiveUser().getUsername())
					+ " not authorized, check secret password");
		}
		if (rsp.getStatusCode() != 200) {
			throw new BralelioException("bralelio service error: "
					+ rsp.getErrorText());
		}
	}

	@Override
	public void setQuery(Query query) {
		// Rejecting null here keeps addFilterCriteria, clearFilterCriteria and fetch from failing
		// later on a null query.
		if (query == null) {
			throw new NullPointerException("query must not be null");
		}
		this.query = query;
	}
}
