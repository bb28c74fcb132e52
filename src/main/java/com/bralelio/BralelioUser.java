package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.ScalarCallback;

/** Utility object for storing information about the current bralelio user */
public interface BralelioUser {
	
    /**
     * Attribute keys used with getAttribute and setAttribute; ID_ATTR is the key hasWriteAccess
     * reads to find the user's id.
     */
    public static final String USERNAME_ATTR = "username";
    public static final String PASSWORD_ATTR = "password";
    public static final String GIVENNAME_ATTR = "givenname";
    public static final String SURNAME_ATTR = "surname";
    public static final String EMAIL_ATTR = "email";
    public static final String ID_ATTR = "_id";
	/**
	 * Key under which push ids linked to this user are stored.
	 */
	public static final String PUSH_ID_ATTR = "_apids";

  /**
   * Attribute key under which push ids are stored on a user.
   */
  public static final String PUSH_ID_PROP_KEY = "_apids";

  void loginWithUsername(String username, String password, BralelioCallback<BralelioUser> callback);

  void setUsername(String username);

  void setPassword(String password);

  /**
   * Secret of this user. KCSClient.getSecret returns it for the current user.
   */
  public String getSecret();

	/**
	 * Gets the id of the user
	 * @return
	 */
	public String getId();
	
	/**
	 * Gets the password associated with the user
	 * @return
	 */
	public String getPassword();
	
	/**
	 * Gets the username of the user
	 * @return
	 */
	public String getUsername();
	
	/**
	 * Gets an arbitrary attribute
	 * @param key
	 * @return
	 */
	public Object getAttribute(String key);


	/**
	 * sets the users given name
	 * @param givenName
	 */
	public void setGivenName(String givenName);

	/**
	 * gets the users given name
	 * @return
	 */
	public String getGivenName();

	/**
	 * sets the users sur name
	 * @param surname
	 */
	public void setSurName(String surname);

	/**
	 * gets the users sur name
	 * @return
	 */
	public String getSurName();

	/**
	 * sets the users email address
	 * @param email
	 */
	public void setEmail(String email);

    /**
     * gets the users email address
     * @return
     */
    public String getEmail();

	/**
	 * add arbitrary attributes to user
	 * @param key
	 * @param value
	 */
	public void setAttribute(String key, Object value);

    /**
     * True when this user is the one the client treats as active.
     */
    public boolean isCurrentUser();
    
    /**
     * Load user attributes from service
     * @param cb
     */
    public void loadUserAttributes(ScalarCallback<Void> cb);


	/**
	 * Saves the user info down to the service
	 * @param cb
	 */
	public void saveUser(final ScalarCallback<BralelioUser> cb);
	
 	/**
 	 * Remove the current user. this will remove permanently the user from the store
 	 * @throws BralelioException
 	 */
 	public void remove() throws BralelioException;

    /**
     * Remove the current user as an AsyncTask. this will remove permanently the user from the store.
     *
     * @param callback callback that is called on success or failure
     */
 	public void remove(ScalarCallback<Void> callback);
    /**
     * Logs the user out. this does not remove the user from the store
     */
    public void logout();

    
}
