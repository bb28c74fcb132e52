/*
 * Declares the operations on a backend user account: logging in and out, saving and removing it in
 * callback or blocking form, reading and setting credentials and free-form attributes, loading
 * those attributes, and checking whether it is the current user.
 */
package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.ScalarCallback;

public interface BralelioUser {
  
  public static final String PUSH_ID_PROP_KEY = "_apids";

  void loginWithUsername(String username, String password, BralelioCallback<Boolean> callback);

  void logout();

  void save(ScalarCallback<Void> callback);

  String getUsername();

  String getPassword();

  void setUsername(String username);

  void setPassword(String password);

  Object getAttribute(String key);

  void setAttribute(String key, Object value);

  /**
   * @return True if the user is the current user.
   */
  boolean isCurrentUser();

  /**
   * Removes the user.
   * 
   * @param callback completion handling
   */
  void remove(ScalarCallback<Void> callback);

  /**
   * Blocking form of remove(ScalarCallback): a failure surfaces as a thrown BralelioException
   * rather than through a callback.
   */
  void remove() throws BralelioException;

  void loadUserAttributes(ScalarCallback<Void> callback);

  public String getSecret();

}
