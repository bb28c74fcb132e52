package com.bralelio.persistence;

import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.query.GroupBy;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A CollectionFetch is just a growable colletion of {@link EntityDict} objects. 
 * 
 */
public interface CollectionFetch<T extends Entity<T>> {

	/**
	 * Add a query to this collection fetch instance.
	 * 
	 * @param query the query.
	 */
	void setQuery(Query query);
	/**
	 * Add boolean field-operator-{@code <boolean>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value boolean target value of the filter
	 */
	void addFilterCriteria(String field, String operator, boolean value);

	/**
	 * Add character field-operator-{@code <character>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value character target value of the filter
	 */
	void addFilterCriteria(String field, String operator, char value);

	/**
	 * Add Date field-operator-{@code <Date>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value Date target value of the filter
	 */
	void addFilterCriteria(String field, String operator, Date value);

	/**
	 * Add double-precision field-operator-{@code <double-precision>} filter criterion. Applies filter during 
	 * subsequent fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value double-precision target value of the filter
	 */
	void addFilterCriteria(String field, String operator, double value);

	/**
	 * Add integer field-operator-{@code <integer>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value integer target value of the filter
	 */
	void addFilterCriteria(String field, String operator, int value);

	/**
	 * Add field-operator-{@code <string>} filter criterion. Applies filter during subsequent
	 * fetch operations.
	 * 
	 * @param field field name.
	 * @param operator operation
	 * @param value string target value of the filter
	 */
	void addFilterCriteria(String field, String operator, String value);

	/**
	 * Clear current applied filters.
	 */
	void clearFilterCriteria();

	/**
	 * Fetch all data in the collection, possibly ignoring filter criteria.
	 * 
	 * @return all of the data in the collection.
	 */
	ArrayList<EntityDict> all() throws BralelioException;

	/**
	 * Fetch all data in the collection asynchronously, possibly ignoring filter criteria.  The callback
	 * will be invoked upon completion of the request.
	 * 
	 * @param callback progress/success/failure for the request
	 */
	void all(ListCallback<EntityDict> callback);

	/**
	 * Fetch all data in the collection using the defined filter criteria.
	 * 
	 * @return all of the data in the collection.
	 */
	List<EntityDict> fetch() throws BralelioException;

	/**
	 * Fetch all data in the collection asynchronously using the defined filter criteria.  The callback
	 * will be invoked upon completion of the request.
	 * 
	 * @param callback progress/success/failure for the request
	 */
	void fetch(ListCallback<EntityDict> callback);

	/**
	 * Computers the statistical average of the values for the provided parameters.  Results are
	 * asynchronously passed to the specified callback.
	 * 
	 * @param fields the group/aggregate parameters for the average computation
	 * @param callback callback to inform of progress/errors/results
	 */
	void avg(GroupBy fields, final ScalarCallback<JSONObject> callback);

	/**
	 * Determines the total number of records contained within the underlying collection.
	 * 
	 * @return the total number of records
	 */
	Integer count() throws BralelioException;

	/**
	 * Determines the total number of records contained within the underlying collection.
	 * Results are passed to the provided callback upon completion of the underlying request.
	 * 
	 * @param callback callback receiving the total number of records
	 */
	void count(ScalarCallback<Integer> callback);

}
