package com.bralelio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.bralelio.exception.BralelioException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.persistence.CachedStore;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.BralelioUserImpl;
import com.bralelio.persistence.UserCollection;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.push.KCSPush;
import com.bralelio.push.KCSPushNotificationBuilder;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.NetworkTask;

/**
 * Holds one process-wide client, created on first getInstance call; the active user and the push
 * flag are static, so every path through this class shares them.
 */
public class KCSClient {

    private final RequestBuilderFactory rbfactory;
    private static BralelioUser currentUser;
    private final Context context;
    private final BralelioSettings settings;
    private static boolean isPushEnabled = false;

    private static Object sLock = new Object();
    private static volatile KCSClient instance = null;
    private static volatile KCSPush pushinstance = null;

    /**
     * Double-checked locking on a volatile field: the first caller's context and settings win, and
     * later calls return the same client even if they pass different settings.
     */
    public static KCSClient getInstance(Context context, BralelioSettings settings) {
        if (instance == null) {
            synchronized (sLock) {
                if (instance == null) {
                    // The application context is stored instead of the caller's context, so the
                    // client never holds on to an Activity that outlives its screen.
                    KCSClient client = new KCSClient(context.getApplicationContext(), settings);
                    // The push singleton is wired to the client before the client is published,
                    // so any caller that sees a non-null instance also finds pushinstance already
                    // initialized.
                    pushinstance = KCSPush.getInstance();
                    pushinstance.initialize(client);
                    instance = client;
                }
            }
        }
        return instance;
    }

    private KCSClient(Context context, BralelioSettings settings){
        this(context, settings, null, new RequestBuilderFactory());
    }

    /**
     * A null user is accepted and ignored; the active user lives only in the static currentUser
     * field.
     */
    private KCSClient(Context context, BralelioSettings settings, BralelioUser user,
                     RequestBuilderFactory rbfactory){

        this.settings = settings;
        this.rbfactory = rbfactory;
        // Settings and the factory are assigned before this check, but the throw still keeps the
        // object from being built with a null context.
        if(context == null){
            throw new IllegalArgumentException("context may not be null");
        }else{
            this.context = context;
        }
    }

	/** Returns an Appdata object specific to a particular app collection. */
	@Deprecated
	public Appdata appdata(final String name) {
		return new Appdata(this, name);
	}

	/**
	 * Returns an helper object to help getting file assets from Blob system.
	 */
	public BralelioResource asset(final String resourceId) {
		return new BralelioResource(this, resourceId);
	}

	@Deprecated
	public String getSecret() {
	  // Throws NullPointerException when no user has been set.
	  return currentUser.getSecret();
	}

  /**
   * @return Username string for current user.
   */
  @Deprecated
	public String getUser() {
    return currentUser.getUsername();
	}

	/** Returns handle to User object. Used primarily for login/logout. */
	public BralelioUser user() {
	  return new UserImpl(this, this.rbfactory);
	}

	public BralelioUser userWithUsername(final String username,
	                                   final String password)
	                                   		throws BralelioException {
	  return UserImpl.createBralelioUser(this, rbfactory, username, password);
	}

    /** Get a new instance of a BralelioResource.
     * A resource is used to manage files in the blob storage service.
     * 
     * @param filename
     * @return a new resource connected to this client instance
     */
    @SuppressWarnings("deprecation")
    public BralelioResource resource(String filename){
        return new BralelioResource(this, filename);
    }
    
    /** Get a new instance of an EntityCollection.
     * A collection is used to manage user-defined fields in the entity storage service.
     * 
     * @param collectionName
     * @return a new entityCollection connected to this client instance
     */
    @SuppressWarnings("deprecation")
    public EntityCollection collection(String collectionName){
        return new EntityCollection(this, collectionName);
    }

    /**
     *
     * @param application
     * @return true if push was enabled, false otherwise
     */
    public boolean enablePush(Application application){
        // Returns false until getInstance has created the singleton, since pushinstance is null
        // before then.
        if(instance == null) return false;

        BralelioUser currentUser = getActiveUser();

        //user present, link hardware id to user and then proceed with push
        if (currentUser != null){
            pushinstance.enablePushDeferPushIdLinking(application,this.settings);
            KCSPush.linkPushIdToCurrentUser();
        }

        //user not present just enable push
        else {
            pushinstance.enablePushDeferPushIdLinking(application, this.settings);
        }

        // Static flag, so once any client enables push, isPushEnabled reports true for the rest of
        // the process.
        KCSClient.isPushEnabled = true;
        return true;
    }

    /** Get a new instance of an EntityDict.
     * An EntityDict is used to manipulate JSON: it can store any and all data, but only fields
     * designated as "queryable" or "sortable" will be inspected when performing queries.
     *
     * @param collectionName
     * @return a new EntityDict connected to this client instance
     */
    public EntityDict entity(String collectionName){
        return new EntityDict(this, collectionName);
    }

    public Context getApplicationContext(){
        return context;
    }

    /**
     * Returns the same static field as getCurrentUser, so the two accessors always agree.
     */
    public BralelioUser getActiveUser() {
        return currentUser;
    }

    public BralelioUser getCurrentUser() {
        return currentUser;
    }

    public String httpsHostPortUrl(){
        return settings.httpsHostPortUrl();
    }

    public MappedAppdata mappeddata(String collectionName) {
        return new MappedAppdata(this, collectionName);
    }

    public MappedAppdata mappeddata(Class<? extends MappedEntity> entityType, String collectionName) {
        return new MappedAppdata(this, collectionName, entityType);
    }

    public CachedStore cacheddata(MappedAppdata store, Class<? extends MappedEntity> entityType) {
        return new CachedStore(store, entityType);
    }

    /** Ping the Bralelio network.
     *
     * @return true if successful
     * @throws BralelioException if the ping was unsuccessful
     */
    public boolean isBralelioReachable() throws BralelioException{
        String url = String.format("%s/%s/", settings.httpsHostPortUrl(), "appdata");
        Response response = rbfactory.create(RequestBuilder.GET, this, url).makeRequest();
        if (response.getStatusCode() != 200){
            throw new BralelioException("ping: " + response.getErrorText());
        }
        return true;
    }

    /** Ping the Bralelio network, as an AsyncTask.
     *
     * @param cb callback to receive the result when the ping is complete
     */
    public void isBralelioReachable(BralelioCallback<Boolean> cb){
    	// Runs the blocking ping off the calling thread; the result or the BralelioException is
    	// handed to cb.
    	new NetworkTask<Boolean>(cb) {
			@Override
			public Boolean perform() throws BralelioException {
				return KCSClient.this.isBralelioReachable();
			}
		}.execute();
    }


    /** Ping the Bralelio service for this application.
     *
     * @return true if successful
     * @throws BralelioException if the ping was unsuccessful
     */
    public boolean pingService() throws BralelioException{
        String key = settings.getString(BralelioSettings.Option.APP_KEY);
        // Unlike isBralelioReachable, this adds the app key to the path, so it checks this
        // application's service and not just the host.
        String url = String.format("%s/%s/%s/", settings.httpsHostPortUrl(), "appdata",key);
        Response response = rbfactory.create(RequestBuilder.GET, this, url).makeRequest();
        if (response.getStatusCode() != 200){
            throw new BralelioException("ping: " + response.getErrorText());
        }
        return true;
    }

    /** Ping the Bralelio service for this application as an AsyncTask.
     *
     * @param cb callback to receive the result when the ping is complete
     */
    public void pingService(BralelioCallback<Boolean> cb){
    	new NetworkTask<Boolean>(cb) {
			@Override
			public Boolean perform() throws BralelioException {
				return KCSClient.this.pingService();
			}
    	}.execute();
    }
    
    /**
     * Replaces the user for every client in the process, because the field is static.
     */
    public void setCurrentUser(BralelioUser user) {
        KCSClient.currentUser = user;
    }

    /**
     * sets the receiver that is called when a notification is received by the application
     * this method should be called every time the client restarts (after killing the process or rebooting)
     * @param clazz
     */
	public void setPushIntentReceiver(Class<? extends BroadcastReceiver> clazz) {
        // Needs getInstance to have run first; pushinstance is null until then.
        pushinstance.setIntentReceiver(clazz);
    }

    /**
     * Allows provision of a custom notification builder.
     * Call this if you want to customize your notification
     * @param builder
     */
    public void setPushNotificationBuilder(KCSPushNotificationBuilder builder) {
        pushinstance.setNotificationBuilder(builder);
    }

    public BralelioSettings settings() {
        return settings;
    }

    /** Create a new user with the given username and password.
     * 
     * @param username
     * @param password
     * @param cb callback that is called on success or failure
     */
    public void createUserWithUsername(String username, String password, BralelioCallback<BralelioUser> cb) {
    	UserImpl.createBralelioUser(this, rbfactory, username, password, cb);
    }

    public void loginWithFacebookAccessToken(String accessToken, BralelioCallback<BralelioUser> cb) {
    	UserImpl.loginWithFacebookAccessToken(accessToken, this, rbfactory, cb);
    }

    public void loginWithGoogleAuthToken(String authToken, BralelioCallback<BralelioUser> cb) {
    	UserImpl.loginWithGoogleAuthToken(authToken, this, rbfactory, cb);
    }

    /** Login as a user with the given username and password.  Because this
     * method blocks, network calls cannot take place on the UI or main thread.
     * Instead, AsyncTask should be used.
     *
     * @param username
     * @param password
     */
    public BralelioUser loginWithUsername(String username, String password) {
    	UserImpl user = new UserImpl(this, rbfactory);
        user.loginWithUsername(username, password);
        return user;
    }

    /** Login as a user with the given username and password.  This method
     * makes all network calls in an AsyncTask.
     * 
     * @param username
     * @param password
     * @param cb callback that is called on success or failure
     */
    public void loginWithUsername(String username, String password, BralelioCallback<BralelioUser> cb) {
        new UserImpl(this, rbfactory)
        	.loginWithUsername(username, password, cb);
    }
    
    /**
     * Exists so KCSClient can use the protected static login and create helpers of BralelioUserImpl
     * and wrap each in a NetworkTask.
     */
    private static class UserImpl extends BralelioUserImpl {
    	
    	private UserImpl(KCSClient client, RequestBuilderFactory rbfactory) {
    		super(client, rbfactory);
    	}
    	
    	protected static void loginWithFacebookAccessToken(final String validAccessToken, final KCSClient client, final RequestBuilderFactory rbfactory, BralelioCallback<BralelioUser> cb) {
        	new NetworkTask<BralelioUser>(cb) {
    			@Override
    			public BralelioUser perform() throws BralelioException {
    				return UserImpl.loginWithFacebook(validAccessToken, client, rbfactory);
    			}
        	}.execute();
    	}

        protected static void loginWithGoogleAuthToken(final String authToken, final KCSClient client, final RequestBuilderFactory rbfactory, BralelioCallback<BralelioUser> cb) {
        	new NetworkTask<BralelioUser>(cb) {
    			@Override
    			public BralelioUser perform() throws BralelioException {
    				return UserImpl.loginWithGoogle(authToken, client, rbfactory);
    			}
        	}.execute();
    	}

    	
    protected static BralelioUser createBralelioUser(KCSClient client, RequestBuilderFactory rbfactory, String username, String password) throws BralelioException {
      return BralelioUserImpl.createBralelioUser(client, rbfactory, username, password);
    }

    	protected static void createBralelioUser(final KCSClient client, final RequestBuilderFactory rbfactory, final String username,  final String password, BralelioCallback<BralelioUser> cb) {
    		new NetworkTask<BralelioUser>(cb) {
    			@Override
    			public BralelioUser perform() throws BralelioException {
    				return UserImpl.createBralelioUser(client, rbfactory, username, password);
    			}
    		}.execute();
    	}
    	
    }
    
    public UserCollection userCollection(){
        return new UserCollection(this);
    }

    public boolean isPushEnabled(){
        return isPushEnabled;
    }
}
