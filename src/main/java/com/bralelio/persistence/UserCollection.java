/*
 * Lists the service's user collection and wraps each returned entity as a user object. The
 * synchronous methods convert the inherited all and fetch results, and the callback variants run
 * those same methods inside a NetworkTask and pass the list on.
 */
package com.bralelio.persistence;

import com.bralelio.KCSClient;
import com.bralelio.BralelioUser;
import com.bralelio.exception.BralelioException;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.persistence.query.SimpleQuery;
import com.bralelio.util.ListCallback;
import com.bralelio.util.NetworkTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the BralelioUser collection.
 */
public class UserCollection extends EntityCollection {

  /**
   * 取得したエンティティからBralelioUserImplを生成するためのサブクラス．
   */
  private static class SourcedBralelioUser extends BralelioUserImpl {
    /**
     * Builds a user from an already fetched entity through BralelioUserImpl's copying constructor.
     * These objects are not the client's current user, so save on them sends nothing unless one is
     * later made current.
     */
    protected SourcedBralelioUser(EntityDict original) throws BralelioException {
      super(original);
    }
  }
  
  public UserCollection(KCSClient knvy) {
    // Binds to the collection named "user" with an empty SimpleQuery and a fresh request builder
    // factory.
    super(knvy, "user", "", new SimpleQuery(), new RequestBuilderFactory());
  }

  public List<BralelioUser> allUsers() throws BralelioException {
    return convertToBralelioUsers(super.all());
  }

  public void allUsers(ListCallback<BralelioUser> callback) {
    new NetworkTask<List<BralelioUser>>(callback) {
      @Override
      public List<BralelioUser> perform() throws BralelioException {
        return allUsers();
      }
    }.execute();
  }

 
  /**
   * @throws BralelioException
   */
  public List<BralelioUser> fetchUsers() throws BralelioException {
    return convertToBralelioUsers(super.fetch());
  }

  public void fetchUsers(ListCallback<BralelioUser> callback) {
    new NetworkTask<List<BralelioUser>>(callback) {
      @Override
      public List<BralelioUser> perform() throws BralelioException {
        return fetchUsers();
      }
    }.execute();
  }


  /**
   * Produces one wrapper per entity in the same order, and an empty list for empty input. If any
   * wrapper's constructor throws, the whole conversion fails and no partial list is returned.
   */
  private List<BralelioUser> convertToBralelioUsers(List<EntityDict> original) throws BralelioException {
    final List<BralelioUser> users = new ArrayList<BralelioUser>();
    for( EntityDict entity : original ) {
      users.add(new SourcedBralelioUser(entity));
    }
    return users;
  }
  
}
