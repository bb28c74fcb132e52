/*
 * Keeps the app's single signed-in user and mirrors it to a private file, so a later start can
 * restore that user without a network request. The login paths (username and password, provider
 * token, creation) first log out any current user and clear the cached file. They then fill this
 * entity from the service's reply and call initializeCurrentUser, which writes the cache and
 * registers the user with the client. The static currentUser and isInitializing are shared by all
 * instances. The asynchronous variants wrap the synchronous ones in a NetworkTask.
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
import com.bralelio.util.JsonObjectWrapper;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *{@link BralelioUser}共通インタフェースの実装クラス．<br>
 * アプリケーション側ではこのクラスのインスタンスは取得しない．
 * 現在のユーザーを使う場合はKCSClientのgetCurrentUser()からの隠蔽された現在のユーザーを使う．
 */
public class BralelioUserImpl extends EntityDict implements BralelioUser {
  
  private static final String LOG_TAG = "BralelioUser";
  /**
   * Guard shared by all instances: a call to initializeCurrentUser made while another one is
   * running returns at once and does nothing.
   */
  private static boolean isInitializing = false;
  private static BralelioUser currentUser;

  /**
   * Kept beside the password attribute; refresh copies the attribute back into this field whenever
   * a reply carries one.
   */
  private String password; 

  /**
   * Set to true only after the service accepts a login; it tells initializeCurrentUser to skip the
   * create request. logout clears it.
   */
  private boolean isLoggedIn;
  private boolean isDiskCacheEnabled;
  /**
   * Null until enableDiskCache runs; after that it is the app's files directory plus "/bralelio".
   */
  private String  diskCacheDirectory;
  
  /**
   * Builds an instance that only carries credentials; both setters throw on null or empty input.
   */
  protected BralelioUserImpl(String username, String secret) {
    setUsername(username);
    setPassword(secret);
  }
  
  protected BralelioUserImpl(KCSClient knvy, RequestBuilderFactory rbFactory) {super(knvy, null, rbFactory);}
  /**
   * Wraps an entity that was already fetched, such as the results listed by the user collection.
   */
  protected BralelioUserImpl(EntityDict original) throws BralelioException {super(original);}
  
  protected BralelioUserImpl(KCSClient knvy) { this(knvy, new RequestBuilderFactory()); }
  
  /**
   * The file name is fixed, so there is a single cache slot. I/O errors are only printed, so the
   * caller goes on as though the user was cached.
   */
  private void cacheToDisk() {
    final File f = new File(diskCacheDirectory + "/" + getFileName());
    try {
      // createNewFile returns false when the file already exists; the write below runs either way.
      f.createNewFile();
      this.writeEntityToDisk(f);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Does nothing when the file is absent, and the result of delete is ignored.
   */
  private void deleteCacheFile() {
    final File f = new File(diskCacheDirectory + "/" + getFileName());
    if(f.exists()) {
      f.delete();
    }
  }
  
  /**
   * Points diskCacheDirectory at the app's files directory. A .nomedia marker is added only when
   * mkdirs actually created the directory, and a failure there is only logged. The method either
   * throws or returns true.
   */
  private boolean enableDiskCache(Context applicationContext) throws BralelioException {
    setRootDir(applicationContext.getFilesDir().getAbsolutePath());
    File f = new File(diskCacheDirectory);
    if ( f.mkdirs() ) {
      final File fNoMedia = new File(diskCacheDirectory, ".nomedia");
      try {
        fNoMedia.createNewFile();
      } catch (IOException e) {
        Log.e(LOG_TAG, "Failed creating .nomedia file");
      }
    }
    // Checking exists also covers a directory that was already there, for which mkdirs returns
    // false.
    isDiskCacheEnabled = f.exists();
    if ( !isDiskCacheEnabled ) {
      throw new BralelioException("Failed creating disk cache directory " + diskCacheDirectory);
    } else {
      Log.d(LOG_TAG, "enabled write through to " + diskCacheDirectory);
    }
    return isDiskCacheEnabled;
  }

  @Override
  protected String getBaseurl() {
    // Yields "<https host URL>/user/<app key>"; it is used both to create users and to post
    // identity tokens.
    return String.format("%s/user/%s", knvy.httpsHostPortUrl(), knvy.settings().getString(BralelioSettings.Option.APP_KEY));
  }
  
  private String getFileName() {
    return ".currentUser";
  }

  @Override
  @Deprecated
  public String getSecret() {
    return getPassword();
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public String getUsername() {
    return (String)getAttribute(USERNAME_ATTR);
  }

  /**
   * The order matters. Logging out the old user clears the client and the cache file. The cache is
   * then deleted again for this instance, because initializeCurrentUser reads any cache file it
   * finds instead of creating the user. Since isLoggedIn is false, initialization POSTs the new
   * user.
   */
  protected static BralelioUser createBralelioUser(KCSClient knvy, RequestBuilderFactory rbFactory, String username, String secret) throws BralelioException {
    BralelioUserImpl bralelioUser = new BralelioUserImpl(knvy, rbFactory);
    if( knvy.getCurrentUser() != null ) knvy.getCurrentUser().logout();
    // A newly built instance never has the cache enabled, so this always runs; it also sets the
    // directory that deleteCacheFile needs.
    if( !bralelioUser.isDiskCacheEnabled ) bralelioUser.enableDiskCache(knvy.getApplicationContext());
    bralelioUser.deleteCacheFile();
    bralelioUser.setUsername(username);
    bralelioUser.setPassword(secret);
    bralelioUser.initializeCurrentUser();
    return bralelioUser;
  }

  protected static BralelioUser loginWithFacebook(String accessToken, KCSClient knvy, RequestBuilderFactory rbFactory) throws BralelioException {
    return loginWithIdentity("facebook", accessToken, knvy, rbFactory);
  }

  protected static BralelioUser loginWithGoogle(String authToken, KCSClient knvy, RequestBuilderFactory rbFactory) throws BralelioException {
    return loginWithIdentity("google", authToken, knvy, rbFactory);
  }

  /**
   * Hands the sign-in service's token to the service, which answers the user tied to it, and makes
   * that user the current one.
   */
  private static BralelioUser loginWithIdentity(String provider, String token, KCSClient knvy, RequestBuilderFactory rbFactory) throws BralelioException {
    BralelioUserImpl bralelioUser = new BralelioUserImpl(knvy, rbFactory);
    if( knvy.getCurrentUser() != null ) knvy.getCurrentUser().logout();
    if( !bralelioUser.isDiskCacheEnabled ) bralelioUser.enableDiskCache(knvy.getApplicationContext());
    bralelioUser.deleteCacheFile();
    final JsonObjectWrapper identity = new JsonObjectWrapper();
    identity.put(provider, new JsonObjectWrapper().put("access_token", token));
    // The body is {"_identity": {<provider>: {"access_token": <token>}}}, posted to the user base
    // URL.
    final RequestBuilder rb = rbFactory.create(RequestBuilder.POST, knvy, bralelioUser.getBaseurl());
    rb.setRequestData(new JsonObjectWrapper().put("_identity", identity));
    final Response resp = rb.makeRequest();
    // Both 200 and 201 count as success here, unlike the create request, which accepts only 201.
    if( resp.getStatusCode() != 200 && resp.getStatusCode() != 201 ) {
      throw new BralelioException(provider + " login: " + resp.getErrorText());
    }
    bralelioUser.refresh(((ScalarResponse)resp).getJsonObject());
    // Marking the user as logged in makes initializeCurrentUser skip the create POST and only
    // write the cache.
    bralelioUser.isLoggedIn = true;
    bralelioUser.initializeCurrentUser();
    return bralelioUser;
  }

  protected void initializeCurrentUser() throws BralelioException {
    initializeCurrentUser(false);
  }

  /**
   * Makes this user the current one: from the disk cache when it holds a user, otherwise from the
   * service, which creates the user unless it has just logged in. An implicit user is one made on
   * a first request while nobody is logged in; it has neither name nor password until the service
   * gives it both.
   */
  protected void initializeCurrentUser(boolean implicitUser) throws BralelioException {
    // Only the check-and-set of the flag runs under the class lock; the rest of the method runs
    // outside it.
    synchronized (BralelioUserImpl.class) {
      if(isInitializing) return;
      isInitializing = true;
    }
    try {
      if( !isDiskCacheEnabled ) enableDiskCache(knvy.getApplicationContext());
      final File cachedUserFile = new File(diskCacheDirectory + "/" + getFileName());
      if ( !cachedUserFile.exists() ) {
        // A user that is not logged in is created on the service from its own attributes, and only
        // a 201 reply is accepted.
        if ( !isLoggedIn ) {
          final RequestBuilder rb = rbfactory.create(RequestBuilder.POST, knvy, getBaseurl());
          try {
            rb.setRequestData(toJson());
          } catch (JSONException e) {
            throw new RuntimeException(e);
          }
          final Response resp = rb.makeRequest();
          if( resp.getStatusCode() != 201 ) {
            throw new BralelioException("initialize current user: " + resp.getErrorText());
          }
          // Calling super.refresh bypasses this class's override, so the password field keeps the
          // value set earlier instead of the one in the reply.
          super.refresh(((ScalarResponse)resp).getJsonObject());
        }
        // The cache is written both after creation and after a login, so the next start takes the
        // branch that reads from disk.
        this.cacheToDisk();
      } else {
        try {
          // With a cache file present no request is made, and the user's attributes come entirely
          // from the file.
          this.readEntityFromDisk(cachedUserFile);
        } catch (IOException e) {
          throw new BralelioException("initialize current user: "+e.getClass() +" " + e.getMessage());
        }
      }
      currentUser = this;
      knvy.setCurrentUser(this);
    } finally {
      // The flag is reset even when a step above throws, so a later call can retry.
      isInitializing = false;
    }
  }
  
  @Override
  public boolean isCurrentUser() {
    // Compares identity, so an equal but separate copy of the current user does not count.
    return knvy.getCurrentUser() == this;
  }
  
  @Override
  public EntityDict save() throws BralelioException {
    // On any user that is not current, save sends nothing and still returns this.
    if( isCurrentUser() ) 
      super.save();
    return this;
  }

  @Override
  public void save( ScalarCallback<EntityDict> cb ) {
    // When this is not the current user, the callback is never invoked.
    if( isCurrentUser() ) 
      super.save(cb);
  }

  @Override
  public void saveUser(final ScalarCallback<BralelioUser> cb) {
    new NetworkTask<BralelioUser>(cb) {
      @Override
      public BralelioUser perform() throws BralelioException {
        save();
        return BralelioUserImpl.this;
      }
    }.execute();
  }

  @Override
  public void setGivenName(String givenName) { setAttribute(GIVENNAME_ATTR, givenName); }

  @Override
  public String getGivenName() { return (String) getAttribute(GIVENNAME_ATTR); }

  @Override
  public void setSurName(String surname) { setAttribute(SURNAME_ATTR, surname); }

  @Override
  public String getSurName() { return (String) getAttribute(SURNAME_ATTR); }

  @Override
  public void setEmail(String email) { setAttribute(EMAIL_ATTR, email); }

  @Override
  public String getEmail() { return (String) getAttribute(EMAIL_ATTR); }
  
  private void setRootDir(String rootDir) {
    diskCacheDirectory = rootDir + "/bralelio";
  }

  @Override
  public void setPassword(String secret) {
    // A null or empty value is rejected. The value is stored both in the field and as an
    // attribute, so toJson sends it to the service.
    if ( secret == null || "".equals(secret) ) {
      throw new IllegalArgumentException("secret must not be null");
    }
    this.password = secret;
    setAttribute(PASSWORD_ATTR, secret);
  }

  @Override
  public void setUsername(String username) {
    if (username==null || "".equals(username)) {
      throw new IllegalArgumentException("username must not be null");
    }
    setAttribute(USERNAME_ATTR, username);
  }
  
  @Override
  public Object getAttribute(String name) {
    return super.getProperty(name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    super.putProperty(name, value);
  }
  
  @Override
  public void loadUserAttributes(final ScalarCallback<Void> callback) {
    // Loads this user's record by its own id into this entity; on success the caller gets null,
    // because the data now sits in this object.
    super.load(getId(), new ScalarCallback<EntityDict>() {
      @Override
      public void onFailure(Throwable t) {
        callback.onFailure(t);
      }
      @Override
      public void onSuccess(EntityDict result) {
        callback.onSuccess(null);
      }
    });
  }


  @Override
  public void remove() throws BralelioException {
    // The delete goes to the service first; if it throws, logout is not reached and the local
    // state stays as it was.
    this.delete(getId());
    logout();
  }

  @Override
  public void remove( ScalarCallback<Void> cb ) {
    new NetworkTask<Void>(cb) {
      @Override
      public Void perform() throws BralelioException {
        BralelioUserImpl.this.remove();
        return null;
      }
    }.execute();
  }

  @Override
  public void logout() {
    // Purely local: it clears the client's current user, the cache file and the login flag without
    // contacting the service.
    knvy.setCurrentUser(null);
    deleteCacheFile();
    isLoggedIn = false;
  }

  /**
   * loginする際のユーザー名やパスワードの実装．
   * 
   * @param username
   * @param secret
   * @return 成功したかどうか
   */
  public Boolean loginWithUsername(String username, String secret) {
    // Makes this instance current and sends a GET to "_me" with the credentials. If there is no
    // response, or the status is anything but 200, it logs out and returns FALSE. On 200 it fills
    // itself from the reply and caches itself through initializeCurrentUser. Errors after the 200
    // are only logged, and the result is still TRUE.
    BralelioSettings settings = knvy.settings();
    String appkey = settings.getString(BralelioSettings.Option.APP_KEY);
    // For example "<https host URL>/user/<app key>/_me".
    String meUrl = String.format("%s/user/%s/_me", settings.httpsHostPortUrl(), appkey);
    if( knvy.getCurrentUser() != null ) 
      knvy.getCurrentUser().logout();
    setUsername(username);
    setPassword(secret);
    knvy.setCurrentUser(this);
    
    // A separate instance that holds only the credentials; its JSON becomes the request body.
    final BralelioUserImpl user = new BralelioUserImpl(username, secret);
    RequestBuilder loginRequest = rbfactory.create(RequestBuilder.GET, knvy, meUrl);
    Response response = null;
    try {
      try {
        loginRequest.setRequestData(user.toJson());
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
      response = loginRequest.makeRequest();
    } catch (BralelioException e) {
      Log.e(LOG_TAG, "Exception detected during login: " + e.getMessage());
    }
    // The response is null when makeRequest threw; that exception was already logged above.
    if ( response == null ) {
      logout();
      return Boolean.FALSE;
    }
    if ( response.getStatusCode() != 200 ) {
      Log.e(LOG_TAG, "Failed to login user");
      Log.e(LOG_TAG, response.getStatusText());
      logout();
      return Boolean.FALSE;
    } else {
      isLoggedIn = true;
    }
    try {
      // The helper instance resolves the same files directory, so this deletes the same
      // ".currentUser" file. initializeCurrentUser then writes a fresh cache instead of reading an
      // old one.
      if( !user.isDiskCacheEnabled ) 
        user.enableDiskCache(knvy.getApplicationContext());
      user.deleteCacheFile();
      // super.refresh leaves the password field as set by setPassword above.
      super.refresh(((ScalarResponse)response).getJsonObject());
      this.initializeCurrentUser();
    } catch (BralelioException e) {
      Log.e(LOG_TAG, e.getMessage());
    }
    return Boolean.TRUE;
  }
  
  @Override
  public void loginWithUsername(final String username, final String secret, final BralelioCallback<BralelioUser> callback) {
    new NetworkTask<BralelioUser>(callback) {
      @Override
      public BralelioUser perform() throws BralelioException {
        // Turns a FALSE result into an exception, so the callback sees a failure instead of a user
        // that is not logged in.
        if ( !loginWithUsername(username, secret) ) {
          throw new BralelioException("login failed for user " + username);
        }
        return BralelioUserImpl.this;
      }
    }.execute();
  }

  @Override
  protected void refresh(JSONObject json) {
    super.refresh(json);
    // The password field is replaced only when the reply includes a password attribute; otherwise
    // it keeps its value.
    if ( getAttribute(PASSWORD_ATTR) != null ) password = (String)getAttribute(PASSWORD_ATTR);
  }
  
}
