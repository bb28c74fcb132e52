/*
 * Holds one schema-less entity as a string-keyed map and keeps it in step with a collection under
 * the appdata namespace of the bralelio service. load and fetchOne send a GET and replace the map
 * with the returned object; save sends a POST when there is no "_id" and a PUT to that id
 * otherwise; delete sends a DELETE. Each blocking call has a callback twin that runs it inside a
 * NetworkTask. Every successful read or save clears and refills the shared map through
 * fromJSONObject, so unsaved local edits are lost. The map can also be written to a local file as
 * JSON and read back.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class representing an entity persisted in appdata, a schema-less class built
 * using a dictionary.
 */
public class EntityDict 
    implements Persistable<EntityDict>, Entity<EntityDict>
{
    protected final KCSClient knvy;
    protected Map<String , Object> map = new HashMap<String , Object>();
    private       String       name;
    protected final RequestBuilderFactory rbfactory;
    /**
     * Leaves the client and factory null, so getBaseurl and every network method would dereference
     * null; such an instance can only use the map, property and disk methods.
     */
    protected EntityDict(){
        this.knvy      = null;
        this.rbfactory = null;
    }
    /**
     * Copy constructor.
     * @param that object to copy
     */
    public EntityDict( final EntityDict that ) {
        this.name       = that.name;
        this.knvy       = that.knvy;
        this.rbfactory  = that.rbfactory;
        // The new HashMap means putProperty on the copy does not change the original, but the
        // values themselves are shared between both objects.
        this.map        = new HashMap<String, Object>( that.map );
    }
    /**
     * Return the base url.
     * @return baseurl
     */
    protected String getBaseurl() {
        
        // The URL is rebuilt on each call from the current settings; for collection "book" it ends
        // in "/appdata/<app key>/book".
        final String appkey = this.knvy.settings().getString( BralelioSettings.Option.APP_KEY );

        final String httpsUrl = this.knvy.httpsHostPortUrl();
        final String baseurl = String.format( "%s/appdata/%s/%s" , httpsUrl , appkey , this.name );

        return baseurl;
    }
    /**
     * Constructor delegated to other constructor.
     * @param kclient the {@link KCSClient} the entity belongs to
     * @param name the name of the collection (e.g., "book")
     */
    public EntityDict( final KCSClient kclient, final String name ) {
        this( kclient ,name , new RequestBuilderFactory( ) );
    }
    
    /**
     *  Constructor allowing for a injection of request builder factory.
     * @param kclient the {@link KCSClient} the entity belongs to
     * @param collectionName    the name of the collection (e.g., "book")
     * @param rbfactory  a request builder factory.
     */
    protected EntityDict( final KCSClient kclient, final String collectionName , 
            final RequestBuilderFactory rbfactory     ) 
    {       
        this.knvy      = kclient;
        this.name      = collectionName;
        this.rbfactory = rbfactory;
    }
    
    
    public void delete( final String id ) throws BralelioException
    {
        
        final String url = String.format( "%s/%s" , this.getBaseurl() , id );
        final RequestBuilder builder  = this.rbfactory.create( RequestBuilder.DELETE , this.knvy , url );
        final Response response = builder.makeRequest();

        // Only 204 counts as success here, so a 200 reply still throws, and a 401 gives a plain
        // BralelioException rather than NotAuthorizedException.
        if ( response.getStatusCode() != 204 )
        {
            throw new BralelioException( "bralelio service error: failed to delete " + id );
        }
    }
    
    public void delete( final String id , final ScalarCallback<Void> callback )
    {
        final NetworkTask<Void> task = new NetworkTask<Void>( callback )
        {
            @Override
            public Void perform() throws BralelioException
            {
                EntityDict.this.delete( id  );
                return null;
            }
        };
        task.execute();
    }
    
    public void deleteAll() throws BralelioException
    {
        
        // Fetches every entity of the collection with no filter, then deletes them one request at
        // a time; if one delete throws, the entities after it are not deleted.
        final List<EntityDict> entities = this.knvy.collection( this.name ).all();
        for ( EntityDict entity : entities )
        {
            final String id = entity.getId();
            this.delete( id );
        }
    }
    
    public void fetchOne (final EntityDict that , final ScalarCallback<EntityDict> callback) 
    {
        // Every property of the other entity becomes a field of the query object sent to the
        // service.
        JSONObject obj = new JSONObject(that.map);
        fetchOne(obj, callback);
    }

    protected EntityDict fetchOne( final JSONObject query  ) throws BralelioException
    {
        final RequestBuilder builder = this.rbfactory.create( RequestBuilder.GET , this.knvy , this.getBaseurl() );
        // The query goes out as a JSON string in the "query" parameter; the reply must be a single
        // JSON object, which then replaces this entity's map.
        builder.addParam( "query", query.toString() );
        final ScalarResponse response = (ScalarResponse) builder.makeRequest();
        this.throwIfNotOkResponse( response );
        final JSONObject result = response.getJsonObject();
        fromJSONObject( result );
        return this;
    }
    
    protected void fetchOne( final JSONObject query  , final ScalarCallback<EntityDict> callback)
    {
        
        final NetworkTask<EntityDict> task = new NetworkTask<EntityDict>( callback )
        {
        
            @Override
            public EntityDict perform() throws BralelioException
            {
                // Runs the blocking fetchOne, so the callback receives this same instance,
                // refilled.
                return EntityDict.this.fetchOne( query );
            }
            
        };
        
        task.execute();
        
        
    }

    public void findBy(final String fieldId, final boolean value, ScalarCallback<EntityDict> callback) {
        // Builds a one-field query object and runs fetchOne in the background; the result refills
        // this entity.
        JsonObjectWrapper json = new JsonObjectWrapper().put(fieldId,value);
        this.fetchOne(json, callback);
    }

    public void findBy(final String fieldId, final char value, ScalarCallback<EntityDict> callback) {
        JsonObjectWrapper json = new JsonObjectWrapper().put(fieldId,value);
        this.fetchOne(json , callback);
    }

    public void findBy(final String fieldId, final Date value, ScalarCallback<EntityDict> callback) {
        JsonObjectWrapper json = new JsonObjectWrapper().put(fieldId,value);
        this.fetchOne(json, callback);
    }

    public void findBy(final String fieldId, final double value, ScalarCallback<EntityDict> callback) {
        JsonObjectWrapper json = new JsonObjectWrapper().put(fieldId,value);
        this.fetchOne(json, callback);
    }

    public void findBy(final String fieldId, final int value, ScalarCallback<EntityDict> callback) {
        JsonObjectWrapper json = new JsonObjectWrapper().put(fieldId,value);
        this.fetchOne(json, callback);
    }

    public void findBy(final String fieldId, final String value, ScalarCallback<EntityDict> callback) {
        JsonObjectWrapper json = new JsonObjectWrapper().put(fieldId,value);
        this.fetchOne(json, callback);
    }

    @Override
    public String getId() {
        // Returns null when there is no "_id" key; a stored "_id" that is not a String makes the
        // cast throw ClassCastException.
        return this.map.containsKey( "_id" ) ? (String)( getProperty( "_id" ) ) : null;
    }
    
    public Object getProperty(final String name)
    {
        return this.map.get( name );
    }
    
    public EntityDict load(final String id) throws BralelioException {
        
        final String url  = String.format( "%s/%s" , this.getBaseurl() , id );
        final RequestBuilder builder = this.rbfactory.create( RequestBuilder.GET , this.knvy , url );
        final ScalarResponse response = (ScalarResponse) builder.makeRequest();
        this.throwIfNotOkResponse( response );
        final JSONObject result = response.getJsonObject();
        this.fromJSONObject( result );
        return this;
        
    }

    @Override
    public void load( final String id , final ScalarCallback<EntityDict> callback )
    {
        final NetworkTask<EntityDict> task = new NetworkTask<EntityDict>( callback )
        {

            @Override
            public EntityDict perform() throws BralelioException
            {
                // The callback receives this instance after its map has been replaced by the
                // loaded record.
                return EntityDict.this.load( id  );
            }
        };
        task.execute();
    }
    
    public void putProperty(final String name, final Object value) {
        map.put(name,value);
    }

    protected EntityDict readEntityFromDisk( final File file ) throws BralelioException, IOException
    {
        final InputStream fis = new FileInputStream( file );
        // The buffer is sized from the file length, so an empty file gives a zero-length array.
        final byte[] array = new byte[ (int) file.length() ];
        
        final BufferedInputStream is = new BufferedInputStream( fis );
        
        try
        {
            is.read( array );
            
        }
        finally
        {
            is.close();
        }
        // With an empty file the map is left unchanged and the entity is returned with whatever it
        // held before.
        if( array.length == 0 ) {
            // no cached value
        } else try 
        {
            fromJSONObject( (JSONObject) new JSONTokener( new String( array ) ).nextValue() );
        }
        catch( JSONException jsone ) 
        {
            throw new BralelioException( "bad json cached: " + jsone.getClass() + " " + jsone.getMessage() );
        }

        return this;
        
    }
    
    protected void fromJSONObject(JSONObject json) {
        // Cleared before parsing, so if mapFromJsonObject throws, the entity is left empty rather
        // than half-filled.
        this.map.clear();
        try {
            final Map<String,Object> imap = 
                    JsonUtils.mapFromJsonObject(json);

            this.map.putAll(imap);
        }
        catch (JSONException je) {
            // Wrapped unchecked because callers such as load() and save() only declare
            // BralelioException.
            throw new RuntimeException( je );
        }
    }
    @Override
    public EntityDict save( ) throws BralelioException
    {
        
        RequestBuilder builder = null;
        // An id of "" is treated like a missing id, so the entity is created with a POST instead
        // of updated with a PUT.
        if ( getId() == null || getId().equals( "" ) )
        {
            // POST - create a new entity
            builder = this.rbfactory.create( RequestBuilder.POST , this.knvy , this.getBaseurl() );
        }
        else
        {
            // PUT - update a existing entity
            builder = this.rbfactory.create( RequestBuilder.PUT  , this.knvy , String.format( "%s/%s" , this.getBaseurl() , this.getId() ) );
        }
        
        try
        {
            builder.setRequestData( JsonUtils.toJson( this.map ) );
        }
        catch ( JSONException e )
        {
            // A map that cannot be turned into JSON stops save before any request is sent.
            throw new BralelioException( e.getMessage() );
        }
      
        final ScalarResponse response = (ScalarResponse) builder.makeRequest();

        this.throwIfNotOkResponse( response );
        final JSONObject result = response.getJsonObject();
        // The reply replaces the map; if it carries the new "_id", the next save on this instance
        // takes the PUT branch.
        this.fromJSONObject( result );
        return this;

    }
    
    public void save( final ScalarCallback<EntityDict> callback )
    {
        final NetworkTask<EntityDict> task = new NetworkTask<EntityDict>( callback )
        {
            @Override
            public EntityDict perform() throws BralelioException
            {
                return EntityDict.this.save();
            }
        };
        task.execute();
        
    }
    
    private void throwIfNotOkResponse( final Response response ) throws BralelioException
    {
        if ( response.getStatusCode() == 401 )
        {
            // Without an active user the request went out with the app key and secret.
            throw new NotAuthorizedException( ( this.knvy.getActiveUser() == null ? "app" : "user " + this.knvy.getActiveUser().getUsername() ) + " not authorized, check secret password" );
        }
        else if ( response.getStatusCode() != 200 && response.getStatusCode() != 201 ) 
        {
            throw new BralelioException( "bralelio service error: " + response.getErrorText() );
        }
    }

    protected void writeEntityToDisk( final File file ) throws IOException
    {
        final OutputStream fos = new FileOutputStream( file );
        final BufferedOutputStream obs = new BufferedOutputStream( fos );

        try
        {
            // The JSON text is turned into bytes with the platform default charset, which
            // readEntityFromDisk also uses when it rebuilds the String.
            obs.write( JsonUtils.toJson(this.map).toString().getBytes() );
        }
        catch ( JSONException jsone )
        {
            throw new IOException( jsone.getMessage() );
        }
        finally
        {
            // Closing in finally flushes the buffer on success and releases the file on failure;
            // the file was already truncated when it was opened, so a failed write can leave it
            // empty.
            obs.close();
        }
    }
}
