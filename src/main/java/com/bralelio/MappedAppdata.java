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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A variant of the appdata assistant that maps objects onto fields and vice versa.
 */
@SuppressWarnings("unchecked")
public class MappedAppdata {

    private final KCSClient client;
    private final String collectionName;
    private final EntityCollection collDelegate;
    private Class<? extends MappedEntity> clazz;

    /**
     * Instantiates a new mapped appdata.
     *
     * @param client           the client
     * @param collectionName   the collection name
     */
    public MappedAppdata(KCSClient client, String collectionName) {
        // The public constructors leave the mapped class null. The overloads of all and
        // fetchByFilterCriteria that take no class then fail.
        this(client, collectionName, new EntityCollection(client, collectionName));
    }

    /**
     * Instantiates a new mapped appdata. Package visible.
     *
     * @param client           the client
     * @param collectionName   the collection name
     * @param collDelegate     the collection delegate
     */
    MappedAppdata(KCSClient client, String collectionName, EntityCollection collDelegate) {
        this.collectionName = collectionName;
        this.client = client;
        this.collDelegate = collDelegate;
    }

    /**
     * Instantiates a new mapped appdata.
     *
     * @param client           the client
     * @param collectionName   the collection name
     * @param clazz            the clazz mapped entity
     */
    MappedAppdata(KCSClient client, String collectionName, Class<? extends MappedEntity> clazz){
        // The mapped class is assigned after delegation, because the delegated constructor creates
        // the collection delegate and the other final fields.
        this(client, collectionName);
        this.clazz = clazz;
    }

    public void addFilterCriteria(String fieldName, String operator, boolean value) {
        // Filters are forwarded to the single collection delegate that fetch and
        // fetchByFilterCriteria read from, so they apply to later fetches on this object.
        collDelegate.addFilterCriteria(fieldName, operator, value);
    }

    public void addFilterCriteria(String fieldName, String operator, char value) {
        collDelegate.addFilterCriteria(fieldName, operator, value);
    }

    public void addFilterCriteria(String fieldName, String operator, Date value) {
        collDelegate.addFilterCriteria(fieldName, operator, value);
    }

    public void addFilterCriteria(String fieldName, String operator, double value) {
        collDelegate.addFilterCriteria(fieldName, operator, value);
    }


    public void addFilterCriteria(String fieldName, String operator, int value) {
        collDelegate.addFilterCriteria(fieldName, operator, value);
    }

    public void addFilterCriteria(String fieldName, String operator, String value) {
        collDelegate.addFilterCriteria(fieldName, operator, value);
    }

    /**
     * All.
     * This method returns all entities from the mapped collection.
     *
     * WARNING. YOUR GENERATED CODE SHOULD USE <T> WITH THE SAME TYPE as the mapped class
     *
     * Example:
     *
     * List<Task> allTasks = kcsPlayground.mappeddata(Task.class, "tasks").all(Task.class)
     *
     * @param <T> the generic type for return types
     * @param clazz the mapped clazz that derives from MappedEntityClass
     * @return an iterable for the mapped result
     * @throws BralelioException the bralelio exception
     */
    public <T> List<T> all(Class<? extends MappedEntity> clazz) throws BralelioException {
       // The cast to List<T> is unchecked. T must match the class passed in, or a
       // ClassCastException appears only when an element is read.
       return (List<T>) fromEntityDict(collDelegate.all(), clazz);
    }

    /**
     * All.
     * This method returns all entities from the mapped collection.
     *
     * The mapped class must have been set through KCSClient.mappeddata(Class, String).
     *
     * WARNING. YOUR GENERATED CODE SHOULD USE <T> WITH THE SAME TYPE as the mapped class
     *
     * @param <T> the generic type for return types
     * @return an iterable for the mapped result
     * @throws BralelioException the bralelio exception
     */
    public <T> List<T> all() throws BralelioException {
        return (List<T>) fromEntityDict(collDelegate.all(), clazz);
    }

    /**
     * All async.
     *
     * This method will retrieve all the MappedEntity
     * WARNING. YOUR GENERATED CODE SHOULD USE <T> WITH THE SAME TYPE as the mapped class
     *
     * @param mappedClass      the mapped class
     * @param listCallback     the list callback
     */
    @SuppressWarnings("rawtypes")
    public <T> void all(final Class<? extends MappedEntity> mappedClass, final ListCallback<? extends MappedEntity> listCallback) {
        collDelegate.all(new DefaultCollectionCallback(mappedClass, listCallback));
    }

    /**
     * All async.
     *
     * This method will retrieve all the MappedEntity
     *  WARNING. YOUR GENERATED CODE SHOULD USE <T> WITH THE SAME TYPE as the mapped class
     *
     * @param listCallback     the list callback
     */
    @SuppressWarnings("rawtypes")
    public <T> void all(final ListCallback<? extends MappedEntity> listCallback) {

        // The synchronous all() does no such check. With a null class it fails only once at least
        // one entity comes back.
        if(clazz == null){
            throw new IllegalStateException("you must set the mapped class before calling this method. See KCSClient.mappeddata(Class<? extends MappedEntity>, String)");
        }

        collDelegate.all(new DefaultCollectionCallback(clazz, listCallback));
    }


    /**
     * Fetch.
     *
     * Use this method to fetch a list of entities by passing some filter criteria
     * before calling this method you must apply your filter using addFilterCriteria
     * WARNING. YOUR GENERATED CODE SHOULD USE <T> WITH THE SAME TYPE as the mapped class
     *
     * @param mappedClass      the mapped class
     * @return the list of entities found
     * @throws BralelioException the error
     */
    public <T> List<T> fetchByFilterCriteria(Class<? extends MappedEntity> mappedClass) throws BralelioException {
        return (List<T>) fromEntityDict(collDelegate.fetch(), mappedClass);
    }

    /**
     * Fetch.
     *
     * Use this method to fetch a list of entities by passing some filter criteria
     * before calling this method you must apply your filter using addFilterCriteria
     * WARNING. YOUR GENERATED CODE SHOULD USE <T> WITH THE SAME TYPE as the mapped class
     *
     * @param mappedClass      the mapped class
     * @param listCallback     the {@link ListCallback<? extends MappedEntity>}
     */
    public <T> void fetchByFilterCriteria(Class<? extends MappedEntity> mappedClass, final ListCallback<? extends MappedEntity> listCallback) {
        // Errors thrown while the request is being started are routed to the callback, so the
        // caller sees every failure in one place instead of as an exception.
        try {
            collDelegate.fetch(new DefaultCollectionCallback(mappedClass, listCallback));
        }catch(RuntimeException ex){
            listCallback.onFailure(ex);
        }
    }

    /**
     * Fetch.
     *
     * Use this method to fetch a list of entities by passing some filter criteria
     * before calling this method you must apply your filter using addFilterCriteria
     * WARNING. YOUR GENERATED CODE SHOULD USE <T> WITH THE SAME TYPE as the mapped class
     *
     * The mapped class must have been set through KCSClient.mappeddata(Class, String).
     *
     * @param listCallback     the {@link ListCallback<? extends MappedEntity>}
     */
    public <T> void fetchByFilterCriteria(final ListCallback<? extends MappedEntity> listCallback) {
        try {
            // Here a missing mapped class is reported through the callback as an
            // IllegalArgumentException. The asynchronous all() throws IllegalStateException
            // instead.
            if(clazz == null){
                listCallback.onFailure(new IllegalArgumentException("you must set the mapped class before calling this method. See KCSClient.mappeddata(Class<? extends MappedEntity>, String)"));
                return;
            }
            collDelegate.fetch(new DefaultCollectionCallback(clazz, listCallback));
        }catch(RuntimeException ex){
            listCallback.onFailure(ex);
        }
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
        return (List<T>) fromEntityDict(collDelegate.fetch(), clazz);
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
     *  Same as {@link #fetchByFilterCriteria(Class)}.
     */
    public <T> List<T> fetch(Class<? extends MappedEntity> mappedClass) throws BralelioException {
        return fetchByFilterCriteria(mappedClass);
    }

    /**
     *  Same as {@link #fetchByFilterCriteria(Class, ListCallback)}.
     */
    public <T> void fetch(Class<? extends MappedEntity> mappedClass, final ListCallback<? extends MappedEntity> listCallback) {
        fetchByFilterCriteria(mappedClass, listCallback);
    }

    public void setQuery(Query query) {
        collDelegate.setQuery(query);
    }

    /**
     * This resets the filters on the shared delegate before a new set of criteria is built for the
     * next fetch.
     */
    public void clearFilterCriteria() {
        collDelegate.clearFilterCriteria();
    }

    /**
     * Delete.
     *
     * @param id the id of the entity to delete
     * @throws BralelioException the error
     */
    public void delete(final String id) throws BralelioException {
        new EntityDict(client, collectionName).delete(id);
    }

    /**
     * Delete async.
     *
     * @param id           the id of the entity to delete
     * @param callback     the callback
     */
    public void delete(final String id, final ScalarCallback<Void> callback) {
        new EntityDict(client, collectionName).delete(id, callback);
    }

    /**
     * Finds by boolean.
     * This method finds one
     *
     * @param type         the mapped entity {@link MappedEntity} or derivative type
     * @param fieldName    the field name
     * @param value        the boolean value to match
     * @param callback     receives the found MappedEntity
     */
    public <T> void findBy(final MappedEntity type, final String fieldName, final boolean value, final ScalarCallback<T> callback) {
        // Only the callback result is mapped. The match itself runs on the persisted field name
        // given here, not on a Java field name.
        new EntityDict(client, collectionName).findBy(fieldName, value, new DefaultScalarCallback(type, callback));
    }

    /**
     * Finds by char.
     * This method finds one
     *
     * @param type         the mapped entity {@link MappedEntity} or derivative type
     * @param fieldName    the field name
     * @param value        the char value to match
     * @param callback     receives the found MappedEntity
     */
    public <T> void findBy(final MappedEntity type, final String fieldName, final char value, final ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(fieldName, value, new DefaultScalarCallback(type, callback));
    }


    /**
     * Finds by date.
     * This method finds one
     *
     * @param type         the mapped entity {@link MappedEntity} or derivative type
     * @param fieldName    the field name
     * @param value        the date value to match
     * @param callback     receives the found MappedEntity
     */
    public <T> void findBy(final MappedEntity type, final String fieldName, final Date value, final ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(fieldName, value, new DefaultScalarCallback(type, callback));
    }


    /**
     * Finds by double.
     * This method finds one
     *
     * @param type         the mapped entity {@link MappedEntity} or derivative type
     * @param fieldName    the field name
     * @param value        the double value to match
     * @param callback     receives the found MappedEntity
     */
    public <T> void findBy(final MappedEntity type, final String fieldName, final double value, final ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(fieldName, value, new DefaultScalarCallback(type, callback));
    }


    /**
     * Finds by integer.
     * This method finds one
     *
     * @param type         the mapped entity {@link MappedEntity} or derivative type
     * @param fieldName    the field name
     * @param value        the int value to match
     * @param callback     receives the found MappedEntity
     */
    public <T> void findBy(final MappedEntity type, final String fieldName, final int value, final ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(fieldName, value, new DefaultScalarCallback(type, callback));
    }


    /**
     * Finds by string.
     * This method finds one
     *
     * @param type         the mapped entity {@link MappedEntity} or derivative type
     * @param fieldName    the field name
     * @param value        the string value to match
     * @param callback     receives the found MappedEntity
     */
    public <T> void findBy(final MappedEntity type, final String fieldName, final String value, final ScalarCallback<T> callback) {
        new EntityDict(client, collectionName).findBy(fieldName, value, new DefaultScalarCallback(type, callback));
    }

    /**
     * Load.
     *
     * @param <T> the return type, which is the class of MappedEntity
     * @param entity the entity instance which is used to fill the instance
     * @param id the id of the {@link MappedEntity} to retrieve
     * @return the loaded MappedEntity
     */
    public <T> T load(final MappedEntity entity, final String id) throws BralelioException {
        // Load and delete each use a fresh EntityDict, so filter criteria and the query set on
        // this object have no effect on them.
        EntityDict dict = new EntityDict(client, collectionName);
        dict.load(id);
        return (T) fromEntityDict(dict, entity);
    }

    /**
     * async Load.
     *
     * @param entity   the  entity to use to inflate the object
     * @param id       the id of the entity to load
     * @param callback the callback for the instance load
     */
    public <T> void load(final MappedEntity entity, final String id, final ScalarCallback<T> callback) {
        // On success, the passed entity is filled in place and handed to the callback. The same
        // entity instance must not be reused for another pending load.
        new EntityDict(client, collectionName).load(id, new DefaultScalarCallback(entity, callback));
    }

    /**
     * Save.
     *
     * @param <T> the return type, which is the class of MappedEntity
     * @param mc the MappedEntity to save
     * @throws BralelioException the error
     */
    public <T> T save(final MappedEntity mc) throws BralelioException {
        // save() returns the new instance built by fromEntityDict. The mc passed in also receives
        // the saved values, including any server-assigned metadata.
        EntityDict dict = toEntityDict(mc);
        dict = dict.save();
        return (T)fromEntityDict(dict, mc);
    }

    /**
     * Save async.
     *
     * @param  mc        the mappable entity
     * @param callback   the callback
     */
    public <T> void save(final MappedEntity mc, final ScalarCallback<T> callback) {
        // Throwable is caught so that mapping errors from toEntityDict, such as a missing "_id"
        // mapping, reach the callback rather than the caller's thread.
        try{
            EntityDict dict = toEntityDict(mc);
            dict.save(new DefaultScalarCallback(mc, callback));
        }catch (Throwable ex) {
            callback.onFailure(ex);
        }
    }

    /**
     * This builds a map keyed by persist field name, with each value taken from the getter of the
     * matching Java field. If two entries share a persist name, the later one in the mapping wins.
     */
    private HashMap<String, Object> toMap(final Object model) throws MappingException {

        if (model instanceof MappedEntity) {
            /* Extract javaField and persistField name from the mapping */
            HashMap<String, Object> inflated = new HashMap<String, Object>();

            List<MappedField> mapping = ((MappedEntity) model).getMapping();
            if (mapping == null || mapping.isEmpty()) {
                throw new MappingException("getMapping() must not return null or empty list on MappedEntity " + model.getClass());
            }


            String javaFieldName;
            String persistFieldName;
            Object value;

            Class<?> clazz = model.getClass();

            for (MappedField mappedField : mapping) {
                javaFieldName = mappedField.getJavaFieldName();
                persistFieldName = mappedField.getPersistFieldName();

                Method getter = ReflectionHelper.getDeclaredGetter(clazz, javaFieldName);
                value = ReflectionHelper.invokeGetter(model, getter);
                inflated.put(persistFieldName, value);
            }

            return inflated;
        } else {
            throw new MappingException("Cannot convert non-MappedEntity classes");
        }
    }

    private Object fromMap(HashMap<String, Object> metadata, Class<?> clazz) throws MappingException {
        MappedEntity obj = null;
        // Failures are collected here and rethrown from the finally block as one MappingException
        // carrying only the original message; the stack trace is printed first because the cause
        // is not chained.
        boolean throwMappingError = false;
        String exceptionMessage = "";

        try {
            if (MappedEntity.class.isAssignableFrom(clazz)) {
                // The mapped class needs a public no-argument constructor. Without one,
                // NoSuchMethodException becomes a MappingException.
                Constructor<?> cc = clazz.getConstructor();
                obj = (MappedEntity) cc.newInstance();

                List<MappedField> mapping = obj.getMapping();

                String javaFieldName;
                String persistFieldName;
                Object value;

                for (MappedField mappedField : mapping) {
                    javaFieldName = mappedField.getJavaFieldName();
                    persistFieldName = mappedField.getPersistFieldName();
                    value = null;

                    // Both "_kmd" and "_acl" are filled with a BralelioMetadata built from the whole
                    // metadata map, not from the single stored value. So a class that maps either
                    // name must accept BralelioMetadata in that setter.
                    if (persistFieldName.equals("_kmd") || persistFieldName.equals("_acl")) {
                        value = new BralelioMetadata(client, metadata);
                    } else {
                        value = metadata.get(persistFieldName);
                    }

                    Method setter = ReflectionHelper.getDeclaredSetter(clazz, javaFieldName);
                    ReflectionHelper.invokeSetter(obj, setter, value);
                }
            } else {
                // This is a RuntimeException thrown inside the try, so the catch below turns it
                // into a MappingException as well.
                throw new ClassCastException("Can only inflate MappedEntity and derived classes");
            }
        } catch (InstantiationException e) {
            throwMappingError = true;
            e.printStackTrace();
            exceptionMessage = e.getMessage();
        } catch (IllegalAccessException e) {
            throwMappingError = true;
            e.printStackTrace();
            exceptionMessage = e.getMessage();
        } catch (NoSuchMethodException e) {
            throwMappingError = true;
            e.printStackTrace();
            exceptionMessage = e.getMessage();
        } catch (IllegalArgumentException e) {
            throwMappingError = true;
            e.printStackTrace();
            exceptionMessage = e.getMessage();
        } catch (InvocationTargetException e) {
            throwMappingError = true;
            e.printStackTrace();
            exceptionMessage = e.getMessage();
        } catch (RuntimeException e) {
            throwMappingError = true;
            e.printStackTrace();
            exceptionMessage = e.getMessage();
        } finally {
            if (throwMappingError) {
                throw new MappingException(exceptionMessage);
            }
        }

        return obj;
    }

    /**
     * This converts the entity into a new EntityDict for this collection. The "_id" field must be
     * mapped to a non-empty Java field name, or a MappingException is thrown.
     */
    private EntityDict toEntityDict(MappedEntity model) throws MappingException {
        /* Extract javaField and persistField name from the mapping */
        List<MappedField> mapping = model.getMapping();
        if (mapping == null || mapping.isEmpty()) {
            throw new MappingException("getMapping() must not return null or empty list on MappedEntity " + model.getClass());
        }

        Class<?> clazz = model.getClass();
        EntityDict dict = new EntityDict(client, collectionName);
        // toMap checks the mapping again and reads every mapped getter once. The loop below then
        // re-reads only the id and metadata getters.
        HashMap<String, Object> basicMap = toMap(model);

        String idField = "";
        String kmdField = "";
        String javaFieldName;
        String persistFieldName;
        boolean idMapped = false;

        for (MappedField mappedField : mapping) {
            javaFieldName = mappedField.getJavaFieldName();
            persistFieldName = mappedField.getPersistFieldName();

            if (persistFieldName.equals("_id")) {
                idMapped = true;
                idField = javaFieldName;
            } else if (persistFieldName.equals("_kmd")) {
                kmdField = javaFieldName;
            }
        }

        // The idField check also guards against a mapping entry whose Java field name is empty.
        if (idMapped && !idField.equals("")) {
            Method getter = ReflectionHelper.getDeclaredGetter(clazz, idField);
            Object id = ReflectionHelper.invokeGetter(model, getter);

            // The id is put first. If the map also holds "_id", it is written again with the same
            // getter value.
            dict.putProperty("_id", id);

            for (String key : basicMap.keySet()) {
                // The mapped metadata is never sent under "_kmd". Its serializable JSON goes out
                // under "_acl" instead. When the metadata field is null, neither key is sent for
                // it.
                if (key.equals("_kmd")) {
                    Method kmdGetter = ReflectionHelper.getDeclaredGetter(clazz, kmdField);
                    BralelioMetadata kmd = (BralelioMetadata) ReflectionHelper.invokeGetter(model, kmdGetter);

                    // the metadata is sent back as the ACL
                    if (kmd != null) {
                        dict.putProperty("_acl", kmd.getSerializableJson());
                    }

                } else {
                    dict.putProperty(key, basicMap.get(key));
                }
            }
        } else {
            throw new MappingException("The '_id' field must be mapped on MappedEntity " + model.getClass());
        }

        return dict;
    }

    /* Inflates a new instance from the dict, copies its mapped fields into obj and returns the new instance */
    private MappedEntity fromEntityDict(EntityDict dict, MappedEntity obj) throws MappingException {
        List<MappedField> mapping = obj.getMapping();
        Class<?> clazz = obj.getClass();
        boolean idMapped = false;

        HashMap<String, Object> basic = new HashMap<String, Object>();
        // "_kmd" and "_acl" are always put into the map, even when unmapped, so fromMap has them
        // available. A mapped field of the same persist name then replaces them with the same dict
        // value.
        basic.put("_kmd", dict.getProperty("_kmd"));
        basic.put("_acl", dict.getProperty("_acl"));

        /* Walk through mapping building persistField-based map */
        String javaFieldName;
        String persistFieldName;

        for (MappedField mappedField : mapping) {
            persistFieldName = mappedField.getPersistFieldName();

            if (persistFieldName.equals("_id")) {
                idMapped = true;
            }

            basic.put(persistFieldName, dict.getProperty(persistFieldName));
        }

        // An entity with no "_id" mapping is rejected before any reflection work is done.
        if (idMapped) {
            Object inflated = fromMap(basic, clazz);

            // The getter and setter are looked up on obj's runtime class, and the inflated
            // instance is of that same class, so a subclass's own accessors are used in both
            // directions.
            for (MappedField mappedField : mapping) {
                javaFieldName = mappedField.getJavaFieldName();
                Method setter = ReflectionHelper.getDeclaredSetter(clazz, javaFieldName);
                Method getter = ReflectionHelper.getDeclaredGetter(clazz, javaFieldName);

                ReflectionHelper.invokeSetter(obj, setter, ReflectionHelper.invokeGetter(inflated, getter));
            }

            return (MappedEntity) inflated;
        } else {
            throw new MappingException("The '_id' field must be mapped on MappedEntity " + obj.getClass());
        }
    }

    /**
     * Each dict gets a new instance from clazz.newInstance(), so the class needs an accessible
     * no-argument constructor. Any failure, including a null clazz, is wrapped in a
     * MappingException that names the exception class. An empty dict list returns an empty list
     * without touching clazz.
     */
    private <T> List<T> fromEntityDict(List<EntityDict> dicts, Class<? extends MappedEntity> clazz) throws MappingException {
        List<T> entities = new ArrayList<T>();

        try {
            for (EntityDict dict : dicts) {
                entities.add((T) fromEntityDict(dict, clazz.newInstance()));
            }
        } catch (Exception e) {
            throw new MappingException("cannot instantiate MappedEntity: " + e.getClass() + " " + e.getMessage());
        }

        return entities;
    }

    /**
     * Mapped client callback.
     * will return a MappedEntity
     */
    private final class DefaultScalarCallback<T> extends ScalarCallback<EntityDict> {

        private final MappedEntity mc;
        private final ScalarCallback<T> callback;

        private DefaultScalarCallback(MappedEntity mc, ScalarCallback<T> callback) {
            super();
            this.mc = mc;
            this.callback = callback;
        }

        @Override
        public void onFailure(Throwable t) {
            callback.onFailure(t);

        }

        /**
         * The caller's mc is filled in place and passed on cast to T. Any mapping failure is
         * reported through onFailure as a BralelioException that holds the original class and
         * message, not the original throwable; what the caller's onSuccess throws is its own.
         */
        @Override
        public void onSuccess(EntityDict dict) {
            try{
                fromEntityDict(dict, mc);
            }catch(Throwable t){
                callback.onFailure(new BralelioException("mapping error: " + t.getClass() + " " + t.getMessage()));
                return;
            }
            callback.onSuccess((T)mc);
        }

    }

    private final class DefaultCollectionCallback extends ListCallback<EntityDict> {

        private final ListCallback<? extends MappedEntity> delegate;
        private final Class<? extends MappedEntity> clazz;

        public DefaultCollectionCallback(Class<? extends MappedEntity> clazz, ListCallback<? extends MappedEntity> listCallback) {
            super();
            this.delegate = listCallback;
            this.clazz = clazz;
        }

        @Override
        public void onFailure(Throwable t) {
            delegate.onFailure(t);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void onSuccess(List<EntityDict> list) {
            List mappedEntities = new ArrayList<MappedEntity>();
            try {
                if (null != list) {
                    MappedEntity mappedEntity;
                    for (EntityDict dict : list) {
                        // Every dict gets its own new instance, so the entities in the list never
                        // share state.
                        mappedEntity = clazz.newInstance();
                        fromEntityDict(dict, mappedEntity);
                        mappedEntities.add(mappedEntity);
                    }
                }
            } catch (MappingException e) {
                delegate.onFailure(e);
                return;
            } catch (Exception e) {
                delegate.onFailure(e);
                return;
            }
            delegate.onSuccess(mappedEntities);
        }

    }

}
