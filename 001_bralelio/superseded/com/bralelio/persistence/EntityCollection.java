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

/**
 * Represents a push-down query on a collection in bralelio service.
 */
public class EntityCollection 
implements CollectionFetch<EntityDict>
{
    /**
     * Kept for the lifetime of the object; every request goes through this client's settings and
     * active user.
     */
    private final KCSClient knvy;
    /**
     * Built once in the constructor from host, namespace, app key and collection name, so later
     * changes to the client settings are not seen by this instance.
     */
    private final String baseurl;
    private final String collName;
    /**
     * Only fetch() sends this query; all() and count() request the whole collection.
     */
    private Query query;
    private final RequestBuilderFactory rbfactory;
    
    /**
     * Constructor delegate to other constructor using a simple query.
     * @param knvy client session
     * @param collectionName collection name
     */
    public EntityCollection( final KCSClient knvy , final String collectionName )
    {
        // Starts with an empty SimpleQuery, so fetch() sends no filter until criteria are added.
        this( knvy , collectionName, new SimpleQuery() );
    }

    /**
     * Creates a new query.  To specify filter criteria use the
     * add filter criteria methods.
     * @param knvy client session
     * @param collectionName collection name
     * @param builtQuery query criteria
     */
    public EntityCollection( final KCSClient knvy, final String collectionName, final SimpleQuery builtQuery ) 
    {
        this( knvy, collectionName, builtQuery, new RequestBuilderFactory() );
    }

    /**
     * Creates a new query in the "appdata" namespace, using the given
     * request builder factory.
     * @param knvy client session
     * @param collectionName collection name
     * @param builtQuery query criteria
     * @param rbfactory request builder factory
     */
    protected EntityCollection( final KCSClient knvy, final String collectionName, final SimpleQuery builtQuery, final RequestBuilderFactory rbfactory ) 
    {
        // Entity collections live under the "appdata" namespace; the five-argument constructor
        // lets other namespaces reuse this class.
        this(knvy, "appdata", collectionName, builtQuery, rbfactory);
    }

    
    
    /**
     * Creates a new query in the given namespace, using the given
     * request builder factory.
     * @param knvy client session
     * @param namespace url namespace of the collection
     * @param collectionName collection name
     * @param builtQuery query criteria
     * @param rbfactory request builder factory
     */
    protected EntityCollection( final KCSClient knvy, final String namespace,
            final String collectionName, final SimpleQuery builtQuery, final RequestBuilderFactory rbfactory ) 
    {
        this.knvy = knvy;
        this.collName = collectionName;
        final String appkey = this.knvy.settings().getString( BralelioSettings.Option.APP_KEY );
        
        final String httpsUrl = this.knvy.httpsHostPortUrl();
        
        this.baseurl = String.format( "%s/%s/%s/%s" , httpsUrl , namespace , appkey , collectionName );

        this.query = builtQuery;
        this.rbfactory = rbfactory;
    }

    /**
     * Each filter overload only hands the criterion to the current query; nothing is sent until
     * fetch() runs.
     */
    @Override
    public void addFilterCriteria( final String key, final String queryConditional,
            final boolean value )
    {
        this.query.addCriteria( key , queryConditional , value );
    }

    @Override
    public void addFilterCriteria( final String key, final String queryConditional,
            final char value )
    {
        this.query.addCriteria( key , queryConditional , value );
    }

    @Override
    public void addFilterCriteria( final String key, final String queryConditional,
            Date value )
    {
        this.query.addCriteria( key , queryConditional , value );
    }

    @Override
    public void addFilterCriteria( final String key, final String queryConditional,
            final double value )
    {
        this.query.addCriteria( key , queryConditional , value );
    }

    @Override
    public void addFilterCriteria( final String key, final String queryConditional,
            final int value )
    {
        this.query.addCriteria( key , queryConditional , value );
    }

    @Override
    public void addFilterCriteria( final String key, final String queryConditional,
            final String value )
    {
        this.query.addCriteria( key , queryConditional , value );
    }

    /**
     * Returns every entity in the collection and ignores the filter criteria.
     */
    @Override
    public ArrayList<EntityDict> all() throws BralelioException
    {

        // Each call fills a new list, so a list from an earlier call stays as it was.
        final ArrayList<EntityDict> list = new ArrayList<EntityDict>();

        final RequestBuilder builder = this.rbfactory.create( RequestBuilder.GET , this.knvy , this.baseurl );
        
        final ScalarResponse response = (ScalarResponse) builder.makeRequest();
        
        // A 401 raises NotAuthorizedException and any other non-200 status raises BralelioException,
        // so parsing below only runs on a 200 response.
        this.throwIfNotOK( response );

        if( null == response ) 
        {
            return list;
        }
        else try
        {
            // The response body is expected to be a JSON array of entity objects; any other shape
            // ends in a JSONException.
            final JSONArray result = response.getJsonArray();

            for ( int i = 0; i < result.length() ; i++ )
            {
                JSONObject value = result.getJSONObject( i );
                // Each element is tied to this client and collection name, so it can be saved or
                // deleted on its own.
                final EntityDict element = JsonUtils.entityFromJSONObject( this.knvy , value , this.collName );
                list.add( element );
            }
        }
        catch( JSONException jsone )
        {
            // JSON errors are rethrown as BralelioException so callers handle a single checked type.
            throw new BralelioException( "io exception: " + jsone.getClass().getName() + ": " + jsone.getMessage() );
        }
        
        
        return list;
    }
    
    /**
     * Runs all() through a NetworkTask, which delivers the list or the error to the callback.
     */
    @Override
    public void all( final ListCallback<EntityDict> callback )
    {
        final NetworkTask<List<EntityDict>> task = new NetworkTask<List<EntityDict>>( callback )
        {
            @Override
            public List<EntityDict> perform() throws BralelioException
            {
                return EntityCollection.this.all();
            }
        };
        task.execute();
    }

    /**
     * Posts the target's group spec to the collection's "_group" endpoint and passes the returned
     * JSON object to the callback.
     */
    public void avg(  final GroupBy target , final ScalarCallback<JSONObject> callback )
    {

      final NetworkTask<JSONObject> task = new NetworkTask<JSONObject>( callback )
      {
      
          @Override
          public JSONObject perform() throws BralelioException
          {
              // Appends "_group" to the base url, e.g. ".../appdata/k/book/_group".
              final String groupUrl = String.format( "%s/%s" , baseurl , "_group" );
              final  RequestBuilder builder = rbfactory.create( RequestBuilder.POST , knvy , groupUrl );
              builder.setRequestData( target.toString() );
              final  ScalarResponse response = (ScalarResponse) builder.makeRequest();
              // Status is checked before the body is read, so the callback gets an error, not a
              // partial result.
              throwIfNotOK( response );
              return response.getJsonObject();
          }
          
      };
      task.execute();
   }
    
    @Override
    public void clearFilterCriteria()
    {
        // Removes all criteria from the current query; later fetch() calls then return the whole
        // collection.
        this.query.clear();
    }

    @Override
    public Integer count() throws BralelioException
    {

        // Uses the "_count" endpoint; the filter criteria are not sent.
        final String countUrl = String.format( "%s/%s" , this.baseurl , "_count" );
        final RequestBuilder builder             = this.rbfactory.create( RequestBuilder.GET , this.knvy , countUrl );
        final Response responseFut = builder.makeRequest();
        this.throwIfNotOK( responseFut );
        final JSONObject result = ((ScalarResponse) responseFut).getJsonObject();
        
        try
        {
            // Reads the "count" field from the response object; a missing or non-integer field
            // ends in a BralelioException.
            return result.getInt( "count" );
        }
        catch( JSONException jsone )
        {
            throw new BralelioException( "io exception: " + jsone.getClass().getName() + ": " + jsone.getMessage() );
        }
        
    }

    @Override
    public void count( final ScalarCallback<Integer> callback )
    {
        final NetworkTask<Integer> task = new NetworkTask<Integer>(callback)
        {

            @Override
            public Integer perform() throws BralelioException 
            {
                return EntityCollection.this.count();
            }
            
        };
        task.execute();
        
    }

    @Override
    public List<EntityDict> fetch() throws BralelioException
    {
        final ArrayList<EntityDict> list = new ArrayList<EntityDict>();
        final RequestBuilder builder = this.rbfactory.create( RequestBuilder.GET , this.knvy , this.baseurl );
        // The query's parameters are added here, the only place filter criteria reach the server.
        builder.addParams( this.query.getParams() );  
        
        final ScalarResponse response = (ScalarResponse) builder.makeRequest();
        
        this.throwIfNotOK( response );
        try
        {
            final JSONArray result = response.getJsonArray();

            for ( int i = 0; i < result.length() ; i++ )
            {
                JSONObject value = result.getJSONObject( i );
                final EntityDict element = JsonUtils.entityFromJSONObject( this.knvy , value , this.collName );
                list.add( element );
            }
        }
        catch( JSONException jsone )
        {
            throw new BralelioException( "io exception: " + jsone.getClass().getName() + ": " + jsone.getMessage() );
        }
        
        
        return list;
    }

    @Override
    public void fetch( final ListCallback<EntityDict> callback )
    {

        final NetworkTask<List<EntityDict>> task = new NetworkTask<List<EntityDict>>( callback )
        {
            @Override
            public List<EntityDict> perform() throws BralelioException
            {
                return EntityCollection.this.fetch();
            }
        };
        task.execute();
    }
    
    /**
     * Shared status check; only 200 counts as success for collection reads.
     */
    private void throwIfNotOK( final Response response ) throws BralelioException
    {
        if ( response.getStatusCode() == 401 )
        {
            // Without an active user the request went out with the app key and secret.
            throw new NotAuthorizedException( ( this.knvy.getActiveUser() == null ? "app" : "user " + this.knvy.getActiveUser().getUsername() ) + " not authorized, check secret password" );
        }
        else if ( response.getStatusCode() != 200 )
        {
            throw new BralelioException( "bralelio service error: " + response.getErrorText() );
        }
    }
    
    /**
     * Replaces the query used by fetch(); criteria added to the previous query are dropped.
     */
    public void setQuery( final Query query )
    {
        if( null == query) 
        {
            // Rejected here because fetch() and the filter methods use the query without a null
            // check.
            throw new NullPointerException( "query must not be null" );
        }
        this.query = query;
    }
}
