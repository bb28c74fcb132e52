/*
 * Persists MappedEntity objects in one named collection by translating them to and from EntityDict
 * records through reflection. Each entity's getMapping() list pairs a Java property, reached
 * through its declared getter and setter, with a persisted field name, and one pair must persist
 * as "_id". Writes go entity to toMap to toEntityDict to save. Reads go EntityDict to
 * fromEntityDict to fromMap, which inflates a fresh instance and then copies its values back onto
 * the caller's entity. Filter criteria are held by the EntityCollection delegate, while
 * single-record calls build a new EntityDict each time; asynchronous variants wrap the caller's
 * callback in adapters that map before reporting.
 */
package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.exception.MappingException;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ReflectionHelper;
import com.bralelio.util.ScalarCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Enables arbitrary data collection persistence using MappedEntity
 */
public class MappedAppdata {
    
    /**
     * Together with collectionName, used to build a new EntityDict for every single-record call,
     * so no record state carries over between calls.
     */
    private final KCSClient client;
    private final String collectionName;
    /**
     * Holds the filter criteria that the addFilterCriteria overloads set and that
     * fetchByFilterCriteria then queries with.
     */
    private final EntityCollection collDelegate;

    public MappedAppdata(KCSClient client, String collection) {
        this(client, collection, new EntityCollection(client, collection));
    }
    
    /**
     * Lets code in the same package supply the EntityCollection instead of having one built from
     * client and collection.
     */
    MappedAppdata(KCSClient client, String collection, EntityCollection entityDelegate) {
        this.collectionName = collection;
        this.client = client;
        this.collDelegate = entityDelegate;
    }
    
    public void addFilterCriteria(String fieldName, String operator, boolean targetValue) {
        collDelegate.addFilterCriteria( fieldName, operator, targetValue );
    }

    public void addFilterCriteria(String fieldName, String operator, char targetValue) {
        collDelegate.addFilterCriteria( fieldName, operator, targetValue );
    }

    public void addFilterCriteria(String fieldName, String operator, Date targetValue) {
        collDelegate.addFilterCriteria( fieldName, operator, targetValue );
    }

    public void addFilterCriteria(String fieldName, String operator, double targetValue) {
        collDelegate.addFilterCriteria( fieldName, operator, targetValue );
    }

    public void addFilterCriteria(String fieldName, String operator, int targetValue) {
        collDelegate.addFilterCriteria( fieldName, operator, targetValue );
    }

    public void addFilterCriteria(String fieldName, String operator, String targetValue) {
        collDelegate.addFilterCriteria( fieldName, operator, targetValue );
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> all(Class<? extends MappedEntity> clazz) throws BralelioException {
        // Loads every record synchronously before any mapping starts, so a mapping failure
        // discards the whole batch.
        List<EntityDict> allDicts = this.collDelegate.all();
        List<T> allEntities = new ArrayList<T>();
        try {
            for ( EntityDict dict : allDicts ) {
                // Needs a no-argument constructor accessible to newInstance; the instance only
                // supplies the mapping and receives copied values, while the list gets the fresh
                // instance that fromEntityDict returns.
                MappedEntity me = clazz.newInstance();
                allEntities.add( (T)fromEntityDict( dict, me ) );
            }
        } catch (Exception e ) {
            // Instantiation and mapping failures alike end up here and keep only the class name
            // and message of the cause.
            throw new MappingException("cannot instantiate MappedEntity: " + e.getClass() + " " + e.getMessage());
        }
        
        return allEntities;
    }

    /**
     * Adapts an EntityDict list callback to an entity list callback: it builds one clazz instance
     * per record, maps into it, and hands the whole list to the caller's delegate.
     */
    private final class DefaultCollectionCallback extends ListCallback<EntityDict> {
        
        private final ListCallback<? extends MappedEntity> delegate;
        private final Class<? extends MappedEntity> clazz;

        public DefaultCollectionCallback(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> delegate) {
            this.delegate = delegate;
            this.clazz = clazz;
        }

        @Override
        public void onFailure(Throwable e) {
            this.delegate.onFailure(e);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(List<EntityDict> entityDicts) {
            List<MappedEntity> entities = new ArrayList<MappedEntity>();
            try {
                // A null result is reported as success with an empty list rather than as a
                // failure.
                if (null != entityDicts) {
                    for (EntityDict dict : entityDicts) {
                        MappedEntity entity = (MappedEntity) clazz.newInstance();
                        fromEntityDict(dict, entity);
                        // Adds the caller-side instance that fromEntityDict filled, not the fresh
                        // instance it returns.
                        entities.add(entity);
                    }
                }
            } catch (MappingException e) {
                this.delegate.onFailure(e);
                // Returning here keeps onSuccess from also being called after a failure was
                // reported.
                return;
            } catch (Exception e) {
                this.delegate.onFailure(e);
                return;
            } 
            ((ListCallback<MappedEntity>) this.delegate).onSuccess( entities );
        }
    }

    public <T> void all(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> callback) {
        this.collDelegate.all( new DefaultCollectionCallback(clazz, callback) );
    }

    public void clearFilterCriteria() {
        collDelegate.clearFilterCriteria();
    }

    public void delete(String id) throws BralelioException {
        // Throws on failure instead of reporting through a callback.
        new EntityDict(client, collectionName).delete(id);
    }

    public void delete(String id, ScalarCallback<Void> callback) {
        new EntityDict(client, collectionName).delete(id, callback);
    }

    public <T> void fetchByFilterCriteria(Class<? extends MappedEntity> clazz,
            ListCallback<? extends MappedEntity> callback) {
        try {
            // A RuntimeException thrown while starting the fetch is routed to the callback, so
            // callers see every failure in one place.
            collDelegate.fetch( new DefaultCollectionCallback(clazz, callback) );
        } catch ( RuntimeException e ) {
            callback.onFailure(e);
        }
    }
    
    /**
     * Adapts an EntityDict scalar callback: on success it maps the record into the entity given at
     * construction and passes that same object on, cast to T.
     */
    private final class DefaultScalarCallback<T> extends ScalarCallback<EntityDict> {
        
        private final ScalarCallback<T> callback;
        private final MappedEntity entity;

        private DefaultScalarCallback(MappedEntity entity, ScalarCallback<T> callback ) {
            this.entity = entity;
            this.callback = callback;
        }

        @Override
        public void onFailure(Throwable e) {
            this.callback.onFailure(e);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(EntityDict response) {
            try {
                fromEntityDict(response, entity);
            } catch (Throwable e) {
                // Any mapping Throwable, including Errors, is wrapped in a BralelioException for the
                // callback, so the original stack trace is lost.
                this.callback.onFailure( new BralelioException("mapping error: " + e.getClass() + " " + e.getMessage()));
                return;
            }
            // Reached only when mapping succeeded; T must match the entity's runtime type or the
            // caller's cast fails later.
            this.callback.onSuccess((T) entity);
        }
    }

    /**
     * Each findBy overload differs only in the value type; the match is written into the given
     * entity, which the callback then receives.
     */
    public <T> void findBy(MappedEntity entity, String property, boolean value, ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(property, value, new DefaultScalarCallback<T>(entity, callback));
    }

    public <T> void findBy(MappedEntity entity, String property, char value, ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(property, value, new DefaultScalarCallback<T>(entity, callback));
    }

    public <T> void findBy(MappedEntity entity, String property, Date value, ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(property, value, new DefaultScalarCallback<T>(entity, callback));
    }

    public <T> void findBy(MappedEntity entity, String property, double value, ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(property, value, new DefaultScalarCallback<T>(entity, callback));
    }

    public <T> void findBy(MappedEntity entity, String property, int value, ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(property, value, new DefaultScalarCallback<T>(entity, callback));
    }

    public <T> void findBy(MappedEntity entity, String property, String value, ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(property, value, new DefaultScalarCallback<T>(entity, callback));
    }

    @SuppressWarnings("unchecked")
    public <T> T load(MappedEntity entity, String id) throws BralelioException {
        EntityDict dict =  new EntityDict(client, collectionName);
        // Fills the fresh dict from the stored record before any mapping runs.
        dict.load(id);
        
        // Returns the newly inflated instance; the given entity also receives the same mapped
        // values as a side effect.
        return (T) (fromEntityDict(dict, entity));
    }

    public <T> void load(MappedEntity entity, String id, ScalarCallback<T> callback) {
        EntityDict dict =  new EntityDict(client, collectionName);
        dict.load(id, new DefaultScalarCallback<T>(entity, callback));
    }

    public void save(MappedEntity entity) throws BralelioException {
        // Mapping errors propagate as MappingException before anything is sent.
        EntityDict dict = toEntityDict(entity);
        dict.save();
    }

    public void save(MappedEntity entity, ScalarCallback<Void> callback) {
        try {
            EntityDict dict = toEntityDict(entity);
            dict.save(callback);
        } catch ( Throwable e) {
            callback.onFailure(e);
        }
    }

    /**
     * Builds a persisted-name to value map by calling each mapped getter. For example, a mapping
     * of id to "_id" and name to "title" with getters returning "a1" and "x" yields {_id=a1,
     * title=x}. Two fields mapped to the same persisted name leave only the later value.
     */
    private HashMap<String, Object> toMap(Object entity) throws MappingException {
        
        // Rejects any object that is not a MappedEntity before getMapping can be reached.
        if (! (entity instanceof MappedEntity) )
            throw new MappingException("Cannot convert non-MappedEntity classes");

        HashMap<String, Object> map = new HashMap<String, Object>();
        List<MappedField> mapping = ((MappedEntity)entity).getMapping();
        if (null == mapping || ( mapping.isEmpty() ) )
            throw new MappingException("getMapping() must not return null or empty list on MappedEntity " + entity.getClass());
        Class<? extends Object> entityClass = entity.getClass();
        
        new EntityDict(client, collectionName);
        
        String idJavaField = "";
        for (MappedField field : mapping) {
            String javaFieldName = field.getJavaFieldName();
            String persistFieldName = field.getPersistFieldName();
            if(persistFieldName.equals("_id")) {
                idJavaField = javaFieldName;
            }
            Method method = ReflectionHelper.getDeclaredGetter(entityClass, javaFieldName);
            Object value = ReflectionHelper.invokeGetter(entity, method );
            // A null getter result is stored as a null value under the persisted name.
            map.put(persistFieldName, value);
        }
        return map;
    }

    /**
     * Creates a new instance of clazz through its public no-argument constructor and feeds each
     * mapped setter the value stored under that field's persisted name. A persisted name missing
     * from the map passes null to the setter.
     */
    private Object fromMap(HashMap<String, Object> map, Class<?> clazz) throws MappingException {
        Object entity = null;
        // cannot inflate any classes but MappedEntity and extenders
        try {
            // The ClassCastException thrown here is a RuntimeException, so the last catch turns it
            // into a MappingException as well.
            if ( ! MappedEntity.class.isAssignableFrom(clazz) )
                throw new ClassCastException( "Can only inflate MappedEntity and derived classes" );
            entity = clazz.getConstructor().newInstance();
            // Uses the mapping of the new instance, so the result depends only on clazz and not on
            // any caller object.
            List<MappedField> mapping = ((MappedEntity)entity).getMapping();
            for (MappedField mappedField : mapping) {
              String key = mappedField.getJavaFieldName();
              Object value = map.get( mappedField.getPersistFieldName() );
              Method setter = ReflectionHelper.getDeclaredSetter(clazz, key);
                ReflectionHelper.invokeSetter(entity, setter, value);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new MappingException(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new MappingException(e.getMessage());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new MappingException(e.getMessage());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new MappingException(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new MappingException(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new MappingException(e.getMessage());
        }
        return entity;
    }
    
    /**
     * 
     * @param entity a POJO extending MappedEntity that defines a mapping from persisted fields to Java members
     * @return an EntityDict with mapped names
     * @throws MappingException
     */
    private EntityDict toEntityDict(MappedEntity entity) throws MappingException {
        // Validates the mapping before toMap runs, so an empty or null mapping fails with the same
        // message either way.
        List<MappedField> mapping = ((MappedEntity)entity).getMapping();
        if (null == mapping || ( mapping.isEmpty() ) )
            throw new MappingException("getMapping() must not return null or empty list on MappedEntity " + entity.getClass());
        Class<? extends Object> entityClass = entity.getClass();
        EntityDict dict = new EntityDict(client, collectionName);
        HashMap<String, Object> map = toMap(entity);
        
        String idJavaField = "";
        boolean foundIdField = false;
        // If several fields persist as "_id", the last one in the mapping supplies the id.
        for ( MappedField field : mapping ) {
            String javaFieldName = field.getJavaFieldName();
            String persistFieldName = field.getPersistFieldName();
            if(persistFieldName.equals("_id")) {
                foundIdField = true;
                idJavaField = javaFieldName;
            }
        }
        
        // Refuses to save unless some field persists as "_id" and that field has a non-empty Java
        // name.
        if (! foundIdField || idJavaField.equals("") )
            throw new MappingException("The '_id' field must be mapped on MappedEntity " + entity.getClass());
        
        Object id = ReflectionHelper.invokeGetter(entity, ReflectionHelper.getDeclaredGetter(entityClass, idJavaField));
        // Puts the id first; the loop below writes the same value again under "_id", since toMap
        // also includes it. In the {_id=a1, title=x} example the dict ends as _id=a1 and title=x.
        dict.putProperty( "_id", id );
        
        for ( String key : map.keySet() )
            dict.putProperty( key, map.get( key ) );
        
        return dict;
    }
    
    
    /**
     * Inflates a new entity from the mapped properties of the dict and copies
     * its mapped values onto the given entity as well
     * @param entityDict the persisted properties
     * @param entity the entity that receives the mapped values
     * @return the newly inflated entity
     * @throws MappingException 
     */
    private MappedEntity fromEntityDict(EntityDict entityDict, MappedEntity entity) throws MappingException {
        // The caller's entity supplies both the mapping and the class to inflate, so the two
        // always agree.
        List<MappedField> mapping = ((MappedEntity)entity).getMapping();
        Class<? extends MappedEntity> entityClass = entity.getClass();
        HashMap<String, Object> persistedNamedMap = new HashMap<String, Object>();
        boolean foundIdField = false;
        for ( MappedField field : mapping ) {
            String javaFieldName = field.getJavaFieldName();
            String persistFieldName = field.getPersistFieldName();
            
            if(persistFieldName.equals("_id")) {
                foundIdField = true;
            }
            
            // Only mapped persisted names are read; any other properties of the record are
            // ignored.
            Object o = entityDict.getProperty(persistFieldName);
            persistedNamedMap.put(persistFieldName, o);
        }
        // Checked after all properties were read, but before anything is inflated or copied.
        if (! foundIdField )
            throw new MappingException("The '_id' field must be mapped on MappedEntity " + entity.getClass());
        // Inflation goes through a fresh instance, so a setter failure there leaves the caller's
        // entity untouched.
        Object mapped = fromMap(persistedNamedMap, entityClass);
        
        for ( MappedField field : mapping ) {
            String javaFieldName = field.getJavaFieldName();
            String persistFieldName = field.getPersistFieldName();
            Method setter = ReflectionHelper.getDeclaredSetter(entityClass, javaFieldName);
            Method getter = ReflectionHelper.getDeclaredGetter(entityClass, javaFieldName);
            // Copies each value getter-to-setter from the fresh instance, which both fills the
            // caller's entity and applies any conversion the setters and getters perform.
            ReflectionHelper.invokeSetter(entity, setter, ReflectionHelper.invokeGetter(mapped, getter));
        }
        return (MappedEntity) mapped;
    }
}
