/*
 * Represents an application user as an entity dict whose username and password are properties, and
 * keeps one logged-in user per client, mirrored to a file under the app's files directory.
 * createBralelioUser and loginWithUsername both log out any existing current user, clear the cache
 * file and then call initializeCurrentUser. That method either reads the cached entity back or,
 * when no file exists and the user is not logged in, creates the user on the service with a POST
 * to the user base URL. The instance that finishes initialization becomes the client's current
 * user, and save proceeds only for that instance. The blocking methods have callback variants that
 * run them inside a NetworkTask.
 */
package com.bralelio.persistence;

import android.content.Context;
import android.util.Log;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.exception.BralelioException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BralelioUserImpl extends EntityDict implements BralelioUser {
	/**
	 * Both setters reject null or empty values, so this constructor throws
	 * IllegalArgumentException before any network or disk work.
	 */
	protected BralelioUserImpl(String username, String password) {
		super();
		setUsername(username);
		setPassword(password);
	}

	protected BralelioUserImpl(EntityDict obj) throws BralelioException {
		super(obj);
	}

	protected BralelioUserImpl(KCSClient knvy) {
		this(knvy, new RequestBuilderFactory());
	}

	/**
	 * Create a BralelioUser object for your application.
	 */
	protected BralelioUserImpl(KCSClient knvy, RequestBuilderFactory rbfactory) {
		super(knvy, null, rbfactory);
	}

	@Override
	protected String getBaseurl() {
		BralelioSettings settings = super.knvy.settings();

		String url = super.knvy.httpsHostPortUrl();
		String appKey = settings.getString(BralelioSettings.Option.APP_KEY);

		String baseurl = String.format("%s/user/%s", url, appKey);
		return baseurl;
	}

	// ---------------------------------------------------------------
	// BRALELIO USER file management
	// -------------------------------------------------------------------
	private static final String LOG_TAG = "BralelioUser";
	/**
	 * Set through setRootDir by enableDiskCache; every cache path is this directory plus
	 * getFileName.
	 */
	private String diskCacheDirectory;
	private boolean isDiskCacheEnabled;
	/**
	 * Set only by a successful loginWithUsername and cleared by logout; when true,
	 * initializeCurrentUser skips the create POST and only caches the entity.
	 */
	private boolean isLoggedIn;
	/**
	 * Static, so the guard in initializeCurrentUser spans every instance: while one call runs, any
	 * other call returns at once without loading, creating or caching anything.
	 */
	private static boolean isInitializing = false;
	private static BralelioUser currentUser;

	private void cacheToDisk() {
		// createNewFile leaves an existing file in place, so the write goes over the previous
		// cache; failures are only logged, so callers cannot tell whether the cache was written.
		File file = new File(this.diskCacheDirectory + "/" + this.getFileName());
        try {
		   file.createNewFile();
		   super.writeEntityToDisk(file);
		   // log a copy without the password
		   JSONObject cached = new JSONObject(this.toJson().toString());
		   cached.remove("password");
		   Log.d(LOG_TAG, "user entity cached: " + cached.toString());
       } catch (FileNotFoundException e) {
           Log.e(LOG_TAG, e.getMessage());
       } catch (IOException e) {
    	   Log.e(LOG_TAG, e.getMessage());
       } catch (JSONException e) {
           Log.e(LOG_TAG, e.getMessage());
       }
	}

	/**
	 * The path depends only on the files directory and a fixed name, so any instance can delete
	 * the file another instance wrote; loginWithUsername relies on this with its temporary user
	 * object.
	 */
	private void deleteCacheFile(){
		File file = new File(this.diskCacheDirectory + "/" + this.getFileName());
		if (file.exists()){
			file.delete();
		}
	}
	private boolean enableDiskCache(Context ctx) throws BralelioException {
		this.setRootDir(ctx.getFilesDir().getAbsolutePath());
		File root = new File(this.diskCacheDirectory);
		// mkdirs returns false when the directory already exists, so the .nomedia marker is
		// created only on first use; the exists check below decides success either way.
		if (root.mkdirs()) {
			File nomedia = new File(this.diskCacheDirectory, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed creating .nomedia file");
			}
		}

		this.isDiskCacheEnabled = root.exists();
		if (!this.isDiskCacheEnabled) {
			throw new BralelioException("Failed creating disk cache directory " + this.diskCacheDirectory);
		} else {
			Log.d(LOG_TAG, "enabled write through to " + root.getAbsolutePath());
		}
		return this.isDiskCacheEnabled;
	}

	private String getFileName() {
		return "KINVEYUSER";
	}

	@Override
	public String getPassword() {
		return (String) this.getAttribute(PASSWORD_ATTR);
	}

	@Override
	public String getUsername() {
		return (String) this.getAttribute(USERNAME_ATTR);
	}

	/**
	 * Logging out the old current user clears the client reference and the shared cache file; the
	 * explicit delete then ensures initializeCurrentUser finds no file and posts the new
	 * credentials to the service, expecting 201.
	 */
	protected static BralelioUser createBralelioUser(KCSClient knvy,
			RequestBuilderFactory rbfactory, String username, String password)
			throws BralelioException {
		BralelioUserImpl user = new BralelioUserImpl(knvy, rbfactory);

        if (knvy.getCurrentUser() != null) {
            knvy.getCurrentUser().logout();
        }
		if (!user.isDiskCacheEnabled) {
			user.enableDiskCache(knvy.getApplicationContext());
		}

		user.deleteCacheFile();

		user.setUsername(username);
		user.setPassword(password);
		user.initializeCurrentUser();
		return user;
	}
	protected void initializeCurrentUser() throws BralelioException{
		// The flag is tested and set inside the class lock but the work runs outside it, so a
		// concurrent call does not wait; it simply returns as if done.
		synchronized(BralelioUserImpl.class){
		    if (isInitializing) {
		    	return;
			} 
			isInitializing = true;
		}

		try {
	        if (!isDiskCacheEnabled) {
	            enableDiskCache(knvy.getApplicationContext());
	        }
			File file = new File(this.diskCacheDirectory + "/" + this.getFileName());
			// A cached file means a user was stored earlier, so its entity is read back instead of
			// calling the service, and the file is not rewritten.
			if (file.exists()){
				try {
					super.readEntityFromDisk(file);
				} catch (IOException e) {
					throw new BralelioException("initialize current user: " +
							         e.getClass() + " "+ e.getMessage());
				} 
			} else {
				// After a successful login isLoggedIn is already true, so only a user created
				// through createBralelioUser reaches this POST.
				if (!this.isLoggedIn){
					RequestBuilder rb = this.rbfactory.create(RequestBuilder.POST, this.knvy, this.getBaseurl());
					try {
						rb.setRequestData(this.toJson());
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					Response response = rb.makeRequest();
					// Only 201 counts as created; the response body is then merged into this
					// entity with refresh.
					if (response.getStatusCode() != 201){
						throw new BralelioException("initialize current user: " + response.getErrorText());
					} else {
						ScalarResponse sResponse = (ScalarResponse)response;
						JSONObject jsonObject = sResponse.getJsonObject();
						super.refresh(jsonObject);
					}
				}
				this.cacheToDisk();
			}
			// Reached only when no step above threw, so a failed create or read leaves the
			// client's current user as it was before this call.
			currentUser = this;
			this.knvy.setCurrentUser(this);
		} finally {
			// reset whether the body finished or threw, so that later calls are not turned away
			isInitializing = false;
		}
	}
	
	@Override
	public boolean isCurrentUser() {
		// whether this instance is the client's current user, which logout clears
		return this.knvy.getCurrentUser() == this;
	}

	@Override
	public void save() throws BralelioException {
		// Saves are skipped entirely unless this is the current user, and after a save the disk
		// cache is rewritten.
		if (this.isCurrentUser()){
			super.save();
		    this.cacheToDisk();
		}
	}
	
	@Override
	public void save(ScalarCallback<Void> callback){
		// If this instance is not the current user no task is created, so the callback is never
		// called.
		if (this.isCurrentUser()){
			// save() rewrites the cache once the service has saved the user
			new NetworkTask<Void>(callback) {
				@Override
				public Void perform() throws BralelioException {
					BralelioUserImpl.this.save();
					return null;
				}
			}.execute();
		}
	}

	private void setRootDir(String root) {
		this.diskCacheDirectory = root + "/" + "bralelio";
	}

	public void setPassword(String password) {
		// Empty strings are rejected the same as null.
		if (password == null || "".equals(password)){
    		throw new IllegalArgumentException("secret must not be null");
		}
		this.setAttribute(PASSWORD_ATTR, password);
	}

	public void setUsername(String username) {
		if (username == null || "".equals(username)){
	    		throw new IllegalArgumentException("username must not be null");
		}
		this.setAttribute(USERNAME_ATTR, username);
	}

	@Override
	public Object getAttribute(String attr) {
		return super.getProperty(attr);
	}

	@Override
	public void setAttribute(String attr, Object value) {
		super.putProperty(attr, value);
	}

	@Override
	public void loadUserAttributes(final ScalarCallback<Void> callback) {
		// The loaded entity is not handed on: success is reported as onSuccess(null) and failures
		// are forwarded unchanged.
		super.load(this.getId(), new ScalarCallback<EntityDict>(){
			@Override
			public void onFailure(Throwable e) {
				callback.onFailure(e);
			}
			@Override
			public void onSuccess(EntityDict result) {
				callback.onSuccess(null);
			}	
		});
	}

	@Override
	public void remove() throws BralelioException {
		super.delete(this.getId()); // remove the user
		this.logout();              // remove the cache file,  reset login state, 
		                            // reset current user on the knvy client
	}

	@Override
	public void remove(ScalarCallback<Void> callback) {
	        new NetworkTask<Void>(callback) {
	            @Override
	            public Void perform() throws BralelioException {
	                BralelioUserImpl.this.remove();
	                return null;
	            }
	        }.execute();
	   
	}

	@Override
	public void logout() {
		// The client's current user, which isCurrentUser reads, is cleared.
		this.knvy.setCurrentUser(null);
		// With the file gone, a later initializeCurrentUser cannot restore this user from disk.
		this.deleteCacheFile();
		this.isLoggedIn = false;
	}

	public Boolean loginWithUsername(String username, String password) {
		 BralelioSettings settings = this.knvy.settings();
		 String appKey = settings.getString(BralelioSettings.Option.APP_KEY);
		 String url;
		 url = String.format("%s/user/%s/_me", settings.httpsHostPortUrl(), appKey);
		 // The previous current user's logout deletes the shared cache file and clears the client
		 // reference before this instance claims it.
		 if (this.knvy.getCurrentUser() != null) {
		    this.knvy.getCurrentUser().logout();
		 }
		 this.setUsername(username);
		 this.setPassword(password);

		 // This instance is made current before the request is sent, and each failure path below
		 // undoes that through logout.
		 this.knvy.setCurrentUser(this);

		// The request body comes from a separate instance holding only the given credentials, not
		// from this entity's full state.
		BralelioUserImpl user = new BralelioUserImpl(username, password);
		RequestBuilder rb = this.rbfactory.create(RequestBuilder.GET, this.knvy, url);
		Response response = null;
		try {
			try {
				rb.setRequestData(user.toJson());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			response = rb.makeRequest();
		} catch (BralelioException e) {
			Log.e(LOG_TAG, "Exception detected during login: " + e.getMessage());
		}

		// A BralelioException during the request leaves response null; it is logged and treated as a
		// failed login.
		if (response == null) {
			Log.e(LOG_TAG, "Failed to login user");
			this.logout();
			return false;
		}
		if (response.getStatusCode() != 200) {
			Log.e(LOG_TAG, "Failed to login user");
			Log.e(LOG_TAG, response.getStatusText());
			this.logout();
			return false;
		}
		// From here the method returns true even if caching or initialization below fails, since
		// those BralelioExceptions are only logged.
		this.isLoggedIn = true;
		try {
			if (!user.isDiskCacheEnabled) {
				user.enableDiskCache(this.knvy.getApplicationContext());
			}

			// The temporary user shares the cache path, so this removes any stale cache;
			// initializeCurrentUser then takes the no-file branch, skips the POST because
			// isLoggedIn is true, and writes the refreshed entity to disk.
			user.deleteCacheFile();
			ScalarResponse sresponse = (ScalarResponse) response;
			JSONObject jsonObject = sresponse.getJsonObject();
			super.refresh(jsonObject);
			this.initializeCurrentUser();
		} catch (BralelioException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		return true;
	}

	@Override
	public void loginWithUsername(String username, String password,
			BralelioCallback<Boolean> callback) {
		// Final copies so the anonymous NetworkTask can capture the arguments.
		final String user = username;
		final String pass = password;
	        new NetworkTask<Boolean>(callback) {
	            @Override
	            public Boolean perform() throws BralelioException {
	            	 return BralelioUserImpl.this.loginWithUsername(user, pass);
	            }
	        }.execute();
	}

	@Override
	protected void refresh(JSONObject object) {
		super.refresh(object);
	}
}
