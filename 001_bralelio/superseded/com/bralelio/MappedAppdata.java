package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.exception.MappingException;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ReflectionHelper;
import com.bralelio.util.ScalarCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A wrapper class that is a convenience wrapper for simplifying using POJOs to pass around data, and to support simple
 * mapping/conversion to and from the data that is stored on the server as JSON.
 */
public class MappedAppdata {

    private final KCSClient client;

    private final String collectionName;

    private final EntityCollection collDelegate;

    private final Class<? extends MappedEntity> clazz;

    /**
     * Instantiates a new mapped appdata for the given collection.
     */
    public MappedAppdata(KCSClient client, String collectionName, Class<? extends MappedEntity> clazz) {
        // The delegate holds the filter state, so criteria added through this wrapper persist
        // across later fetch calls until cleared or replaced.
        this(client, collectionName, new EntityCollection(client, collectionName), clazz);
    }

    /* Package-private constructor taking an explicit collection delegate */
    MappedAppdata(KCSClient client, String collectionName, EntityCollection delegate, Class<? extends MappedEntity> clazz) {

        this.collectionName = collectionName;
        this.client = client;
        this.collDelegate = delegate;
        this.clazz = clazz;
    }

    // /////////////////// Public Methods / Public API ///////////////////

    // <editor-fold desc="query filter fluent methods" >
    /**
     * Convenience method that adds a filter criterion to the query of the underlying collection.
     */
    public void addFilterCriteria(String field, String criteria, boolean value) {
        // Every overload only forwards to the delegate, so each criterion changes the query that
        // later fetch and fetchByFilterCriteria calls send.
        this.collDelegate.addFilterCriteria(field, criteria, value);
    }

    /**
     * Convenience method that adds a filter criterion to the query of the underlying collection.
     */
    public void addFilterCriteria(String field, String criteria, char value) {
        this.collDelegate.addFilterCriteria(field, criteria, value);
    }

    /**
     * Convenience method that adds a filter criterion to the query of the underlying collection.
     */
    public void addFilterCriteria(String field, String criteria, Date value) {
        this.collDelegate.addFilterCriteria(field, criteria, value);
    }

    /**
     * Convenience method that adds a filter criterion to the query of the underlying collection.
     */
    public void addFilterCriteria(String field, String criteria, double value) {
        this.collDelegate.addFilterCriteria(field, criteria, value);
    }

    /**
     * Convenience method that adds a filter criterion to the query of the underlying collection.
     */
    public void addFilterCriteria(String field, String criteria, int value) {
        this.collDelegate.addFilterCriteria(field, criteria, value);
    }

    /**
     * Convenience method that adds a filter criterion to the query of the underlying collection.
     */
    public void addFilterCriteria(String field, String criteria, String value) {
        this.collDelegate.addFilterCriteria(field, criteria, value);
    }

    // </editor-fold>

    /**
     * Returns the appdata as POJOs/PlainOldJavaObjects based on a mapping defined on the POJO implementation of
     * {@link MappedEntity}
     * <p/>
     * Blocks the current thread until a response is received.
     * <p/>
     * If no filter/criteria/query has been applied to this object with, for example,
     * {@link #addFilterCriteria(String, String, String)} prior to calling this method, no filter criteria (WHERE clause)
     * will be applied.
     *
     * @param <T>
     *            the MappedEntity subclass (POJO) parameterized type
     * @throws MappingException
     *             if mapping cannot be performed
     * @return a list of mapped entities
     */
    public <T> List<T> all() throws BralelioException {
        // Mapping goes through the stored class, which needs a public no-argument constructor for
        // each returned dictionary.
        return fromEntityDict(this.collDelegate.all());
    }

    /**
     * The type parameter T is unused here; the callback's element type is what matters.
     */
    public <T> void all(final ListCallback<? extends MappedEntity> callback) {

        // This check throws before any request starts, while the filtered variant reports the same
        // problem through the callback.
        if (this.clazz == null) {
            throw new IllegalStateException(
                    "you must set the mapped class before calling this method. See KCSClient.mappeddata(Class<? extends MappedEntity>, String)");
        }

        // The callback turns each returned dictionary into a new instance of the stored class
        // before handing the list on.
        this.collDelegate.all(new DefaultCollectionCallback(this.clazz, callback));
    }

    /**
     * Synchronously fetches the entities matching the current filter criteria.
     * <p/>
     * If no filter/criteria/query has been applied prior to calling this method, it is the same as querying for
     * everything.
     *
     * @param <T>
     *            the MappedEntity subclass (POJO) parameterized type
     */
    public <T> List<T> fetchByFilterCriteria() throws BralelioException {
        return fromEntityDict(this.collDelegate.fetch());
    }

    /**
     * Asynchronously fetches the entities matching the current filter criteria and passes the mapped entities to the
     * callback.
     *
     * @param callback
     *            the callback receiving the mapped entities or the error
     */
    public <T> void fetchByFilterCriteria(ListCallback<? extends MappedEntity> callback) {
        // Every failure ends up in the callback, including a missing mapped class and runtime
        // errors raised while starting the request, so the caller never sees an exception from
        // this call.
        try {
            if (this.clazz == null) {
                callback.onFailure(new IllegalArgumentException(
                        "you must set the mapped class before calling this method. See KCSClient.mappeddata(Class<? extends MappedEntity>, String)"));
                return;
            }
            this.collDelegate.fetch(new DefaultCollectionCallback(this.clazz, callback));
        } catch (RuntimeException e) {
            callback.onFailure(e);
        }
    }

    /**
     * Synonym for {@link #fetchByFilterCriteria()}, this retains a NetworkAPI coherence with a likewise method in
     * AppData and EntityCollection
     *
     * @return the list of <T extends MappedEntity>
     * @throws BralelioException
     */
    public <T> List<T> fetch() throws BralelioException {
        return fetchByFilterCriteria();
    }

    /**
     * There is no benefit to using this vs {@link #fetchByFilterCriteria(ListCallback)}, i.e., so don't use it, or use
     * it to which ever convention you prefer.
     *
     * @param callback
     * @see {@link #fetchByFilterCriteria(ListCallback)}
     */
    public <T> void fetch(ListCallback<? extends MappedEntity> callback) {
        fetchByFilterCriteria(callback);
    }

    /**
     * Sets the query, overwriting anything already filtered (e.g. if you've applied a few calls to
     * {@link #addFilterCriteria(String, String, String)}).
     * <p/>
     * THis is an alternative way to query your datastore rather than calls to {@link #all()} or {@link #fetch()}.
     * <p/>
     * Note that the API does NOT do any dangerous checking such as prohobiting calls to {@link #clearFilterCriteria()},
     * etc.
     *
     * @param query
     */
    public void setQuery(Query query) {
        // The query replaces any criteria added earlier rather than merging with them.
        this.collDelegate.setQuery(query);
    }

    /**
     * Clears any and all filter criteria.
     */
    public void clearFilterCriteria() {
        this.collDelegate.clearFilterCriteria();
    }

    /**
     * Synchronously delete a mapped entity from the network.
     *
     * @param id
     *            the id of the entity to delete
     * @throws BralelioException
     *             any error related to making a request
     */
    public void delete(String id) throws BralelioException {
        // A new dictionary is used for each delete, so the filter state on the delegate plays no
        // part in it.
        new EntityDict(this.client, this.collectionName).delete(id);
    }

    /**
     * Asynchronously delete the entity from the network.
     *
     * @param id
     *            the id of the entity to delete
     * @param callback
     *            the call to call when a request finishes or errors out.
     */
    public void delete(String id, ScalarCallback<Void> callback) {
        new EntityDict(this.client, this.collectionName).delete(id, callback);
    }

    /**
     * Loads the entity with the ID and populates the mapped fields of the passed in POJO.
     * <p/>
     * The passed in instance is populated, and a newly inflated instance with the same mapped values is returned.
     * <p/>
     * Blocks the current thread until the entity can be loaded and mapped.
     *
     * @param <T>
     *            the MappedEntity subclass (POJO) parameterized type
     * @param entity
     *            (used as a refence on which to populate fields)
     * @param id
     *            the id of the entity (app data text-based ID)
     * @throws MappingException
     *             if mapping cannot be performed
     * @throws BralelioException
     *             if an error is encountered when executing the request
     * @return the loaded entity
     *
     */
    public <T> T load(MappedEntity entity, String id) throws BralelioException {
        EntityDict dict = new EntityDict(this.client, this.collectionName);
        // The load blocks until the server answers, and the dictionary's properties are filled in
        // place.
        dict.load(id);
        // The returned object is a fresh instance; the passed-in entity also receives the mapped
        // values but is not the object returned.
        return (T) fromEntityDict(dict, entity);
    }

    /**
     * Asynchronously loads the entity with the given ID, mapping any meta data <strong>and</strong> POJO fields onto
     * the passed in entity.
     *
     * @param <T>
     *            the MappedEntity subclass (POJO) parameterized type
     * @param entity
     *            (used as a refence on which to populate fields)
     * @param id
     *            the id of the entity (app data text-based ID)
     * @param callback
     *            the callback which will be passed (T extends MappedEntity) <strong>by reference</strong>
     */
    public <T> void load(MappedEntity entity, String id, ScalarCallback<T> callback) {

        // The callback fills the passed-in entity and hands back that same instance, unlike the
        // blocking load, which returns a new one.
        new EntityDict(this.client, this.collectionName).load(id, new MappedAppdata.DefaultScalarCallback<T>(entity,
                callback));

    }

    /**
     * Saves the state to Bralelio by uploading it the entity dictionary; may also update the MappedEntity POJO with the
     * entity passed as a paramter to this function.
     * <p/>
     * This is a blocking method. If an error is encountered, an exception is thrown
     *
     * @param <T>
     *            the MappedEntity subclass (POJO) parameterized type
     * @param entity
     *            the POJO to upload to Bralelio
     * @throws BralelioException
     *             encountered when executing the request
     * @throws MappingException
     *             if mapping cannot be performed
     */
    public <T> T save(MappedEntity entity) throws BralelioException {
        // The server's response to the save is mapped back, so values the server assigns, such as
        // "_id" or metadata, reach both the passed entity and the returned fresh instance.
        return (T) fromEntityDict(toEntityDict(entity).save(), entity);
    }

    /**
     * Asynchronously uploads the new state of the entity to Bralelio.
     *
     * @param <T>
     *            the MappedEntity subclass (POJO) parameterized type
     * @param entity
     *            the POJO to upload to Bralelio
     * @param callback
     *            the call to call when a request finishes or errors out.
     */
    public <T> void save(MappedEntity entity, ScalarCallback<T> callback) {
        try {
            // A mapping failure while building the dictionary happens before any request, and the
            // catch reports it through the callback.
            toEntityDict(entity).save(new MappedAppdata.DefaultScalarCallback<T>(entity, callback));
        } catch (Throwable e) {
            callback.onFailure(e);
        }
    }

    /**
     * Returns a map of persisted field names to the values of the mapped getters.
     *
     * @throws MappingException
     *             if the object is not a MappedEntity or has no mapping
     */
    private HashMap<String, Object> toMap(Object obj) throws MappingException {

        // Only MappedEntity objects can be read, because their mapping lists which getters to
        // call.
        if (obj instanceof MappedEntity) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            MappedEntity entity = (MappedEntity) obj;
            List<MappedField> mapping = entity.getMapping();

            if (mapping == null || mapping.isEmpty()) {
                throw new MappingException("getMapping() must not return null or empty list on MappedEntity "
                        + obj.getClass());
            }

            Class<?> clazz = obj.getClass();

            for (MappedField field : mapping) {
                String javaField = field.getJavaFieldName();
                String dictField = field.getPersistFieldName();
                Method method = ReflectionHelper.getDeclaredGetter(clazz, javaField);
                Object value = ReflectionHelper.invokeGetter(obj, method);
                // Keys are persisted field names, not Java field names. For example, a mapping
                // from "name" to "n" stores the getter's value under "n".
                map.put(dictField, value);
            }

            return map;
        } else {
            throw new MappingException("Cannot convert non-MappedEntity classes");
        }

    }

    private Object fromMap(HashMap<String, Object> map) throws MappingException {

        MappedEntity entity = null;
        boolean throwMappingError = false;
        String msg = "";

        try {
            // The stored class must be a MappedEntity subtype, since its mapping drives which
            // setters are called.
            if (!MappedEntity.class.isAssignableFrom(clazz)) {
                throw new ClassCastException("Can only inflate MappedEntity and derived classes");
            }

            // This needs a public no-argument constructor; otherwise a NoSuchMethodException
            // becomes a MappingException.
            entity = clazz.getConstructor().newInstance();

            List<MappedField> mapping = entity.getMapping();

            for (MappedField field : mapping) {

                String javaField = field.getJavaFieldName();
                String dictField = field.getPersistFieldName();

                Object obj = null;

                // Special handling so metadata fields aren't lost.
                if (dictField.equals("_kmd") || dictField.equals("_acl")) {
                    // Both metadata names receive a BralelioMetadata built from the whole map, which
                    // is why the map must carry the raw "_kmd" and "_acl" values.
                    obj = new BralelioMetadata(this.client, map);
                } else {
                    obj = (Object) map.get(dictField);
                }

                // Each mapped Java field needs a declared setter on the stored class.
                Method method = ReflectionHelper.getDeclaredSetter(clazz, javaField);
                ReflectionHelper.invokeSetter(entity, method, obj);
            }

        } catch (InstantiationException e) {
            throwMappingError = true;
            msg = e.getMessage();
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            throwMappingError = true;
            msg = e.getMessage();
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            throwMappingError = true;
            msg = e.getMessage();
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            throwMappingError = true;
            msg = e.getMessage();
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            throwMappingError = true;
            msg = e.getMessage();
            e.printStackTrace();
        } catch (RuntimeException e) {
            throwMappingError = true;
            msg = e.getMessage();
            e.printStackTrace();
        } finally {
            // Every caught failure is rethrown here as a MappingException that carries only the
            // message, so the original exception type and stack trace appear only in the printed
            // output.
            if (throwMappingError) {
                throw new MappingException(msg);
            }
        }
        return entity;

    }

    private EntityDict toEntityDict(MappedEntity entity) throws MappingException {

        String  msgStart    = "getMapping() must not return null or empty list on MappedEntity ",
                msgIdField  = "The '_id' field must be mapped on MappedEntity ",
                emptyStr    = "";

        // If the mapping is missing or empty, we cannot convert.
        List<MappedField> mapping = entity.getMapping();
        // An empty mapping would produce a dictionary with nothing to save, so it is rejected
        // before any reflection.
        if (mapping == null || mapping.isEmpty()) {
            throw new MappingException(msgStart + entity.getClass());
        }

        Class<?> clazz = entity.getClass();
        EntityDict dict = new EntityDict(this.client, this.collectionName);
        // The map is keyed by persisted names, and its values are read once through the getters.
        HashMap<String, Object> map = toMap(entity);

        boolean id = false;
        String _idJavaField = emptyStr;
        String _kmdJavaField = emptyStr;

        // Hunt for these fields.
        for (MappedField field : mapping) {

            String javaField = field.getJavaFieldName();
            String dictField = field.getPersistFieldName();

            if (dictField.equals("_id")) {
                id = true;
                _idJavaField = javaField;
            } else if (dictField.equals("_kmd")) {
                _kmdJavaField = javaField;
            }
        }

        // Without the "_id" field, we bail immediately.
        if (!id || _idJavaField.equals("")) {
            throw new MappingException(msgIdField + entity.getClass());
        }

        // Put the "_id" value first, then every mapped field; the "_kmd"
        // metadata is written back as "_acl".
        Method method = ReflectionHelper.getDeclaredGetter(clazz, _idJavaField);
        Object value = ReflectionHelper.invokeGetter(entity, method);
        // "_id" is written explicitly, and because it is also a map key the loop writes the same
        // value again.
        dict.putProperty("_id", value);


        Set<String> javaFields = map.keySet();

        for (String javaField : javaFields) {

            // The loop keys are persisted names, so this branch fires only when some field is
            // mapped to "_kmd".
            if (javaField.equals("_kmd")) {


                // If the "_kmd" exists, we map it back to "_acl" in the dictionary.
                method = ReflectionHelper.getDeclaredGetter(clazz, _kmdJavaField);
                // The getter is expected to return a BralelioMetadata; any other type fails this
                // cast at runtime.
                BralelioMetadata metaData = (BralelioMetadata) ReflectionHelper.invokeGetter(entity, method);

                // When no metadata is set, neither "_kmd" nor "_acl" is written.
                if (metaData != null) {
                    // The metadata is sent under "_acl" in its serializable form, and the "_kmd"
                    // key itself is never written.
                    dict.putProperty("_acl", metaData.getSerializableJson());
                }
            } else {
                dict.putProperty(javaField, map.get(javaField));
            }
        }

        return dict;
    }

    private MappedEntity fromEntityDict(EntityDict source, MappedEntity target) throws MappingException {

        List<MappedField> mapping = target.getMapping();

        Class<?> clazz = target.getClass();
        HashMap<String, Object> map = new HashMap<String, Object>();

        // The metadata properties are copied even when they are not mapped, so fromMap can build
        // BralelioMetadata from them. A missing property gives a null value.
        map.put("_kmd", source.getProperty("_kmd"));
        map.put("_acl", source.getProperty("_acl"));

        boolean id = false;
        for (MappedField field : mapping) {
            String dictField = field.getPersistFieldName();
            if (dictField.equals("_id")) {
                id = true;
            }
            // An unmapped server property is left out of the map, and a mapped property the server
            // lacks becomes null.
            map.put(dictField, source.getProperty(dictField));
        }

        // CAN (and must) fail if "_id" is not there!
        if (!id) {
            // The check comes after the map is filled but before any instance is created or
            // changed, so a mapping without "_id" leaves the target untouched.
            throw new MappingException("The '_id' field must be mapped on MappedEntity " + target.getClass());
        }

        // The new instance is built from the map by the stored class, not by the target's class.
        MappedEntity result = (MappedEntity) fromMap(map);

        // Populates the target entity with only mapped fields, leaving
        // the non-mapped fields in the dictionary and not on the target.
        for (MappedField field : mapping) {
            String javaField = field.getJavaFieldName();
            Method setter = ReflectionHelper.getDeclaredSetter(clazz, javaField);
            Method getter = ReflectionHelper.getDeclaredGetter(clazz, javaField);
            // Values are copied through the getter and setter pairs, so the target gets exactly
            // the mapped fields and nothing else.
            ReflectionHelper.invokeSetter(target, setter, ReflectionHelper.invokeGetter(result, getter));
        }

        // The caller gets the fresh instance, not the target, although both hold the same mapped
        // values.
        return result;
    }

    private <T> List<T> fromEntityDict(List<EntityDict> list) throws MappingException {

        List<T> results = new ArrayList<T>();

        // Convert each dictionary into a fresh instance of the mapped class.
        try {
            // A failure on any element discards the whole list; no partial result is returned.
            for (EntityDict dict : list) {
                T entity = (T) clazz.newInstance();
                results.add((T) fromEntityDict(dict, (MappedEntity) entity));
            }
        } catch (Exception e) {
            // Every exception, including a MappingException from a single element, is rewrapped
            // with its class and message.
            throw new MappingException("cannot instantiate MappedEntity: " + e.getClass() + " " + e.getMessage());
        }

        return results;
    }

    /**
     * Adapts a dictionary callback into a mapped-entity callback that fills the entity supplied by
     * the caller.
     */
    private final class DefaultScalarCallback<T> extends ScalarCallback<EntityDict> {

        private final MappedEntity mappedEntity;
        private final ScalarCallback<T> callback;

        private DefaultScalarCallback(MappedEntity mappedEntity, ScalarCallback<T> callback) {
            super();
            this.mappedEntity = mappedEntity;
            this.callback = callback;
        }

        @Override
        public void onFailure(Throwable t) {
            this.callback.onFailure(t);
        }

        @Override
        public void onSuccess(EntityDict dictEntity) {
            try {
                // The fresh instance returned here is dropped; only the caller's entity is passed
                // on, after being filled.
                MappedAppdata.this.fromEntityDict(dictEntity, (MappedEntity) mappedEntity);
            } catch (Throwable e) {
                // Any mapping failure reaches the caller as a BralelioException, with the original
                // class and message in the text.
                this.callback.onFailure(new BralelioException("mapping error: " + e.getClass() + " " + e.getMessage()));
                return;
            }
            this.callback.onSuccess((T) mappedEntity);
        }

    }

    /**
     * Adapts a dictionary-list callback into a mapped-entity list callback, creating one new
     * instance per dictionary.
     */
    private final class DefaultCollectionCallback extends ListCallback<EntityDict> {

        private final ListCallback<? extends MappedEntity> delegate;
        private final Class<? extends MappedEntity> clazz;

        public DefaultCollectionCallback(Class<? extends MappedEntity> clazz,
                ListCallback<? extends MappedEntity> callback) {
            this.delegate = callback;
            this.clazz = clazz;
        }

        @Override
        public void onFailure(Throwable error) {
            this.delegate.onFailure(error);
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void onSuccess(List<EntityDict> returnValue) {
            // raw, since the delegate takes a list of the stored class, a subtype of MappedEntity
            List list = new ArrayList<MappedEntity>();
            try {
                // A null result from the delegate is delivered as an empty list rather than as a
                // failure.
                if (null != returnValue) {
                    for (EntityDict dict : returnValue) {
                        // Each element needs a public no-argument constructor on the stored class;
                        // a failure on any element ends in onFailure, with no partial list.
                        MappedEntity entity = this.clazz.newInstance();
                        MappedAppdata.this.fromEntityDict(dict, entity);
                        list.add(entity);
                    }
                }
            } catch (MappingException e) {
                this.delegate.onFailure(e);
                return;
            } catch (Exception e) {
                this.delegate.onFailure(e);
                return;
            }
            this.delegate.onSuccess(list);
        }
    }

}
