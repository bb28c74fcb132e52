/*
 * Converts MappedClass objects to and from EntityDict entities through reflection. For each
 * persistent field it calls the getter or setter found by the Java field name, and stores the
 * value under the persist name; the id field is carried as the "_id" property. Filter criteria are
 * passed straight to one EntityCollection, which keeps them between calls. Single-entity
 * operations build a fresh EntityDict for each call. Asynchronous calls wrap the caller's callback
 * in one of the two inner adapters, which map the received entities before passing them on.
 */
package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.exception.MappingException;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.mapping.IdField;
import com.bralelio.persistence.mapping.MappedClass;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ReflectionHelper;
import com.bralelio.util.ScalarCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Maps MappedClass objects to and from the entities of one app collection.
 * 
 * @deprecated
 */
@Deprecated
public class Appdata {
  
  private final KCSClient client;
	private final String collectionName;

  /**
   * Filter criteria live on this delegate, not on Appdata, so they stay in force across calls
   * until clearFilterCriteria is called.
   */
  private final EntityCollection collDelegate;
  
  /**
   * Adapts an EntityDict list to the caller's MappedClass list by building one new clazz instance
   * per entity with its no-argument constructor and filling it through fromEntityDict.
   */
  private final class DefaultCollectionCallback extends ListCallback<EntityDict> {
    private final ListCallback<? extends MappedClass> delegate; 
    private final Class<? extends MappedClass> clazz;
    public DefaultCollectionCallback(Class<? extends MappedClass> clazz, ListCallback<? extends MappedClass> delegate) {
      this.delegate = delegate;
      this.clazz = clazz;
    }
    public void onFailure(Throwable t) {
      delegate.onFailure(t);
    }

    public void onSuccess(List<EntityDict> result) {
        // Raw List, because the delegate's wildcard element type cannot be named here, so a typed
        // list could not be passed to its onSuccess.
        List converted = new ArrayList<MappedClass>();
        try {
          // A null result is reported as a successful empty list, not as a failure.
          if ( null != result) {
            for (final EntityDict dict : result) {
              final MappedClass mc = clazz.newInstance();
              fromEntityDict(dict, mc);
              converted.add(mc);
            }
          }
        } catch (Exception ex) {
          // One bad entity fails the whole batch: the delegate gets onFailure, the partly built
          // list is dropped, and onSuccess is never called.
          delegate.onFailure(ex);
          return;
        }
        delegate.onSuccess(converted);
      }
    }
  
  /**
   * Fills the caller-supplied mc in place from the received entity, then hands that same object to
   * the caller as T.
   */
  private final class DefaultScalarCallback<T> extends ScalarCallback<EntityDict> {
    private final MappedClass mc;
    private final ScalarCallback<T> callback;

    private DefaultScalarCallback(final MappedClass mc,
                          final ScalarCallback<T> callback) {
      this.mc = mc;
      this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(EntityDict receivedent) {
      try {
        // Any throwable from mapping, including errors, is caught so the caller always gets
        // exactly one of onSuccess or onFailure.
        fromEntityDict(receivedent, mc);
      }
      catch (Throwable t) {
        // Mapping failures reach the caller as a BralelioException carrying the original class and
        // message. The original throwable is not kept as the cause.
        callback.onFailure(new BralelioException("mapping error: " + t.getClass() + " " + t.getMessage()));
        return;
      }
      // The cast to T is unchecked, so a T that does not match mc's class only fails where the
      // caller uses the result.
      callback.onSuccess((T)mc);
      }

    @Override
    public void onFailure(Throwable t) {
      callback.onFailure(t);
    }

  }
  
    
  /** main constructor */
  public Appdata(KCSClient client, String collectionName) {
    // Builds its own EntityCollection for the same collection name, so filters set here do not
    // affect any other Appdata.
    this(client, collectionName, new EntityCollection(client, collectionName));
  }
  
  /** DI constructor. */
  Appdata(KCSClient client, String collectionName, EntityCollection collDelegate) {
		this.collectionName = collectionName;
		this.client = client;
		this.collDelegate = collDelegate;
  }

  public void addFilterCriteria(String key, String condition, boolean value) {
    collDelegate.addFilterCriteria(key, condition, value);
  }

  public void addFilterCriteria(String key, String condition, char value) {
    collDelegate.addFilterCriteria(key, condition, value);
  }

  public void addFilterCriteria(String key, String condition, Date value) {
    collDelegate.addFilterCriteria(key, condition, value);
  }

  public void addFilterCriteria(String key, String condition, double value) {
    collDelegate.addFilterCriteria(key, condition, value);
  }

  public void addFilterCriteria(String key, String condition, int value) {
    collDelegate.addFilterCriteria(key, condition, value);
  }

  public void addFilterCriteria(String key, String condition, String value) {
    collDelegate.addFilterCriteria(key, condition, value);
  }

  /**
   * Blocking counterpart of the callback form: it fetches every entity and maps each one into a
   * new model instance. Exceptions from collDelegate.all propagate unchanged, while any
   * instantiation or mapping exception becomes a MappingException that keeps only the class and
   * message.
   */
  public <T> List<T> all(Class<? extends MappedClass> model) throws BralelioException {
    List<EntityDict> allents = collDelegate.all();
    
    List<T> result = new ArrayList<T>();
    try {
      for (final EntityDict e: allents) {
        final MappedClass mc = model.newInstance();
        result.add((T)fromEntityDict(e, mc));
      }
    }
    catch (Exception ex) {
      throw new MappingException("cannot instantiate MappedClass: " + ex.getClass() + " " + ex.getMessage());
    }

    return result;
  }

  public <T> void all(Class<? extends MappedClass> model, ListCallback<? extends MappedClass> callback) {
    collDelegate.all(new DefaultCollectionCallback(model, callback));
  }

	public void clearFilterCriteria() {
	  collDelegate.clearFilterCriteria();
	}

	/**
	 * A new EntityDict for each call keeps deletes from sharing state with other operations on
	 * this object.
	 */
	public void delete(final String mappedBralelioID) throws BralelioException {
		EntityDict dict = new EntityDict(client, collectionName);
		dict.delete(mappedBralelioID);
	}

	/** Delete entity from collection. */
  public void delete(final String mappedBralelioID, ScalarCallback<Void> callback) {
		EntityDict dict = new EntityDict(client, collectionName);
		dict.delete(mappedBralelioID, callback);
	}
	
  /**
   * Runs the fetch with whatever criteria collDelegate currently holds. A RuntimeException thrown
   * while the fetch is being started goes to callback.onFailure instead of reaching the caller.
   */
  public <T> void fetchByFilterCriteria(Class<? extends MappedClass> clazz, ListCallback<? extends MappedClass> callback) {
    try {
      collDelegate.fetch(new DefaultCollectionCallback(clazz, callback));
    }
    catch (RuntimeException ex) {
      callback.onFailure(ex);
    }
  }
  
  /**
   * Each findBy overload fills the passed mc with the matched entity instead of creating a new
   * instance; only the type of value differs between them.
   */
  public <T> void findBy(final MappedClass mc, final String fieldName, final boolean value, final ScalarCallback<T> callback) {
    EntityDict dict = new EntityDict(client, collectionName);
    dict.findBy(fieldName, value, new DefaultScalarCallback<T>(mc, callback));
  }

  public <T> void findBy(final MappedClass mc, final String fieldName, final char value, final ScalarCallback<T> callback) {
    EntityDict dict = new EntityDict(client, collectionName);
    dict.findBy(fieldName, value, new DefaultScalarCallback<T>(mc, callback));
  }

  public <T> void findBy(final MappedClass mc, final String fieldName, final Date value, final ScalarCallback<T> callback) {
    EntityDict dict = new EntityDict(client, collectionName);
    dict.findBy(fieldName, value, new DefaultScalarCallback<T>(mc, callback));
  }

  public <T> void findBy(final MappedClass mc, final String fieldName, final double value, final ScalarCallback<T> callback) {
    EntityDict dict = new EntityDict(client, collectionName);
    dict.findBy(fieldName, value, new DefaultScalarCallback<T>(mc, callback));
  }
  
  public <T> void findBy(final MappedClass mc, final String fieldName, final int value, final ScalarCallback<T> callback) {
    EntityDict dict = new EntityDict(client, collectionName);
    dict.findBy(fieldName, value, new DefaultScalarCallback<T>(mc, callback));
  }

  public <T> void findBy(final MappedClass mc, final String fieldName, final String value, final ScalarCallback<T> callback) {
    EntityDict dict = new EntityDict(client, collectionName);
    dict.findBy(fieldName, value, new DefaultScalarCallback<T>(mc, callback));
  }

  /**
   * Setters are looked up on the runtime class of mappedEnt. For example, a field with Java name
   * "title" and persist name "t" gets receivedent.getProperty("t") passed to the setter for title.
   * The value is handed over as returned, with no type conversion.
   */
  private MappedClass fromEntityDict(final EntityDict receivedent,
                                     final MappedClass mappedEnt)  {
    
    List<MappedField> fields = mappedEnt.getPersistentFields();
    Class<? extends MappedClass> clazz = mappedEnt.getClass();

    for (MappedField field : fields) {
      String propname = field.getJavaFieldName();
      String fieldname = field.getPersistFieldName();
      Method setter = ReflectionHelper.getDeclaredSetter(clazz, propname);
      Object value = receivedent.getProperty(fieldname);
      ReflectionHelper.invokeSetter(mappedEnt, setter, value);
      }

    // The id is written after the persistent fields, so the "_id" value wins if a persistent field
    // shares the id's setter.
    Method setter = ReflectionHelper.getDeclaredSetter(clazz,
                                         mappedEnt.getIdField().getJavaFieldName());
    
    ReflectionHelper.invokeSetter(mappedEnt, setter,
                     receivedent.getProperty("_id"));
    
    return mappedEnt;
  }

	/**
	 * Loads synchronously into a fresh EntityDict, then maps it into the caller's mappedEnt and
	 * returns that same object cast to T.
	 */
	public <T> T load(MappedClass mappedEnt, String mappedBralelioID) throws BralelioException {
		EntityDict dict = new EntityDict(client, collectionName);
		dict.load(mappedBralelioID);
		return (T) fromEntityDict(dict, mappedEnt);
	}
  
	public <T> void load(final MappedClass mc, final String mappedBralelioID, final ScalarCallback<T> callback) {
		final EntityDict dict = new EntityDict(client, collectionName);
    dict.load(mappedBralelioID, new DefaultScalarCallback<T>(mc, callback));
	}

	/** Save entity to backend. */
  public void save(MappedClass mappedEntity) throws BralelioException {
		// Mapping happens before any request, so a MappingException here means nothing was sent.
		EntityDict dict = toEntityDict(mappedEntity);
		dict.save();
	}
  
	@Deprecated
	public void save(MappedClass mappedEntity, final ScalarCallback<Void> callback) {
	  // The try also covers toEntityDict and the start of dict.save, so mapping errors and
	  // anything thrown synchronously reach callback.onFailure rather than the caller.
	  try {
	    EntityDict dict = toEntityDict(mappedEntity);
			dict.save(new ScalarCallback<EntityDict>() {
				@Override
				public void onSuccess(EntityDict saved) {
					// The saved entity is not mapped back, so mappedEntity keeps its values from
					// before the save.
					callback.onSuccess(null);
				}

				@Override
				public void onFailure(Throwable t) {
					callback.onFailure(t);
				}
			});
		} 
	  catch (Throwable e) {
	    callback.onFailure(e);
		}
	}
  
	/**
	 * Reverse of fromEntityDict. It rejects a class with no persistent fields, copies each
	 * getter's value under its persist name, then adds the id as "_id".
	 */
	private EntityDict toEntityDict(MappedClass mappedEnt) throws MappingException {

		/* traverse object and transfer data */
	  final List<MappedField> fields = mappedEnt.getPersistentFields();
	  
	  if (null == fields || fields.isEmpty()) {
	    throw new MappingException("persistentFields() must not return null or empty list on MappedClass " + mappedEnt.getClass());
	  }

	  final Class<? extends MappedClass> clazz = mappedEnt.getClass();
	  EntityDict dict = new EntityDict(client, collectionName);

		for (MappedField field : fields) {
		  String propname = field.getJavaFieldName();
		  String fieldname = field.getPersistFieldName();
		  // Getters are resolved on the runtime class by Java field name, just as fromEntityDict
		  // resolves setters.
		  Method getter = ReflectionHelper.getDeclaredGetter(clazz, propname);
		  Object value = ReflectionHelper.invokeGetter(mappedEnt, getter);
		  dict.putProperty(fieldname, value);
		}
		
		IdField idField = mappedEnt.getIdField();
    if (null == idField || idField.equals("")) {
      throw new MappingException("getIdField() must not return null or empty string on MappedClass " + mappedEnt.getClass());
    }
    
		// Unlike the field getters, the id getter is looked up with String.class as an extra
		// argument.
		final Method idGetter = 
		    ReflectionHelper.getDeclaredGetter(clazz, idField.getJavaFieldName(), String.class);
		final Object idvalue = ReflectionHelper.invokeGetter(mappedEnt, idGetter);
    // Written after the fields, so "_id" overwrites any persistent field that also maps to "_id".
    dict.putProperty("_id", idvalue);

		return dict;
	}
}
