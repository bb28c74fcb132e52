package com.bralelio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.bralelio.exception.BralelioException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.BralelioUserImpl;
import com.bralelio.persistence.UserCollection;
import com.bralelio.push.KCSPush;
import com.bralelio.push.KCSPushNotificationBuilder;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.NetworkTask;

/**
 * Process-wide client. Obtain it through getInstance. Several members read the static instance
 * rather than this.
 */
public class KCSClient {

  //Singleton
  private final static Object sLock = new Object();
  private volatile static KCSClient instance = null;

  //KCSPush object
  private volatile static KCSPush pushinstance = null;
  
  /**
   * Double-checked locking on sLock with a volatile field. Only the first call's settings are
   * used, and later calls get the existing client. The push singleton is initialized once,
   * together with it.
   */
  public static KCSClient getInstance(Context context, BralelioSettings settings) {
    if (instance == null) {
      synchronized (sLock) {
        if (instance == null) {
          // The application context is kept, not the caller's, so the client never holds an
          // Activity.
          KCSClient client = new KCSClient(context.getApplicationContext(), settings);
          pushinstance = KCSPush.getInstance();
          pushinstance.initialize(client);
          // published only once push is wired to it
          instance = client;
        }
      }
    }
    return instance;
  }
  
  private final Context context;
  
	private final BralelioSettings settings;
	/** Cached loggedin user. */
	private BralelioUser currentUser;

	/** Creates RequestBuilder objects. */
  private final RequestBuilderFactory rbfactory;
  
	private KCSClient(final Context context, final BralelioSettings settings) {
	  this(context, settings, null, new RequestBuilderFactory());
	}

	/** Constructor for Dependency Injection. */
	private KCSClient(Context context, final BralelioSettings settings,
	           final BralelioUser initialUser,
	           final RequestBuilderFactory rbfactory) {
	  this.settings = settings;
	  this.rbfactory = rbfactory;
    // Fails fast on null instead of storing it in the final field.
    if (context != null) {
      this.context = context;
    }
    else {
      throw new IllegalArgumentException("context may not be null");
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

	/**
	 * Returns an EntityCollection object specific to a particular app
	 * collection.
	 */
	public EntityCollection collection(final String name) {
		return new EntityCollection(this, name);
	}
	
	
	public boolean enablePush(Application application) {
	  // Always true once any client exists, since getInstance is the only creator.
	  if (instance == null) {
	    return false;
	  }
	  pushinstance.enablePush(application, settings);
	  return true;
	}

	/** Returns an EntityDict object specific to a particular app collection. */
	public EntityDict entity(final String name) {
		return new EntityDict(this, name);
	}
	
  public Context getApplicationContext() {
    return this.context;
  }
	
	public BralelioUser getCurrentUser() {
	  // Reads through the singleton, not this object. setCurrentUser writes to this object.
	  return instance.currentUser;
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

	/**
	 * Returns the HTTPS host and port URL from the settings.
	 */
	public String httpsHostPortUrl() {
		return this.settings.httpsHostPortUrl();
	}

  /** Returns a class that knows how to retrieve entities from a specific collection. */
  public MappedAppdata  mappeddata(final String collectionName) {
    return new MappedAppdata(this, collectionName);
  }
  
	/**
	 * 
	 * @return True if ping succeeded.
	 * @throws BralelioException
	 */
	public boolean pingService() throws BralelioException {
		// Pings the app's appdata root, host/appdata/appkey/. Only status 200 counts as success,
		// and any other status throws.
		String version = "appdata";
		String appkey = settings.getString(BralelioSettings.Option.APP_KEY);
		String path = String.format("%s/%s/%s/", settings.httpsHostPortUrl(), version, appkey);
		final RequestBuilder rbuilder = rbfactory.create(RequestBuilder.GET, this, path);
		Response r = rbuilder.makeRequest();
		if (r.getStatusCode() != 200) {
			throw new BralelioException("ping failed: " + r.getErrorText());
		}
		return true;
	}
	
	public void pingService(BralelioCallback<Boolean> callback) {
		// Runs the blocking ping off the calling thread. The result or error is delivered to
		// callback.
		new NetworkTask<Boolean>(callback) {
			public Boolean perform() throws BralelioException {
				return pingService();
			}
		}.execute();
	}
	
	public void setCurrentUser(BralelioUser user) {
	  this.currentUser = user;
	}
	
  public void setPushIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
    pushinstance.setIntentReceiver(receiver);
  }
  
  public void setPushNotificationBuilder(KCSPushNotificationBuilder builder) {
    pushinstance.setNotificationBuilder(builder);
  }

	/** Returns a BralelioSettings object containing the CTOR settings. */
	public BralelioSettings settings() {
		return settings;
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

	/**
	 * The returned user's login may still be in progress. It is started with no callback here.
	 */
	public BralelioUser loginWithUsername(final String username, final String password) {
	  final UserImpl user = new UserImpl(this, this.rbfactory);
	  user.loginWithUsername(username, password);
	  return user;
	}
	

	  public UserCollection userCollection() {
	    return new UserCollection(this);
	  }

  private static class UserImpl extends BralelioUserImpl {

    protected UserImpl(KCSClient client, RequestBuilderFactory rbfactory) {
      super(client, rbfactory);
    }

    protected static BralelioUser createBralelioUser(KCSClient client, RequestBuilderFactory rbfactory, String username, String password) throws BralelioException {
      return BralelioUserImpl.createBralelioUser(client, rbfactory, username, password);
    }
  }

}
