package com.bralelio.util;

import android.location.Location;
import android.util.Log;

import com.bralelio.persistence.mapping.MappedEntity;

import java.lang.reflect.Method;

import org.json.JSONArray;

/**
 * A small wrapper class that handles reflection, mainly for getters and setters.
 * <p/>
 * It's assumed that all getters are named get<propertyname>() and if this is the case,
 * this class will find those getters and setters.
 */
public class ReflectionHelper {

    private static final String TAG = "BralelioReflectionHelper";

    /**
     * Finds the getter on a class for the given propertyname.
     *
     * @param kclass       class to examine
     * @param propertyname property name to query
     * @return the getter method; throws ReflectionException if not found.
     */
    public static Method getDeclaredGetter(Class<?> kclass, String propertyname) {
        String methodname = "unknown";
        try {
            // Only public getters, inherited ones included, are found, because getMethod searches
            // public members only.
            methodname = "get" + StringUtils.capitalize(propertyname);
            return kclass.getMethod(methodname);
        } catch (Exception e) {
            Log.e(TAG, String.format("error finding %s on class %s", methodname, kclass.getName()), e);
            throw new ReflectionException(e);
        }
    }

    /**
     * Finds the getter on a class for the given propertyname, which must answer the given type.
     */
    public static Method getDeclaredGetter(Class<?> kclass, String propertyname, Class<?> returnType) {
        Method getter = getDeclaredGetter(kclass, propertyname);
        if (!returnType.isAssignableFrom(getter.getReturnType())) {
            throw new ReflectionException(new NoSuchMethodException(getter + " does not return " + returnType.getName()));
        }
        return getter;
    }

    /**
     * Finds the setter on a class for the given propertyname.
     *
     * @param kclass       class to examine
     * @param propertyname property name to query
     * @return the setter method; throws ReflectionException if not found.
     */
    public static Method getDeclaredSetter(Class<?> kclass, String propertyname) {
        String methodname = "unknown";
        try {
            methodname = "set" + StringUtils.capitalize(propertyname);
            //get method given name and type of setter method.
            Method[] methods = kclass.getMethods();
            Class<?> paramType = null;
            // The first public method with the setter name decides the parameter type, so with
            // overloads the result depends on the order getMethods returns.
            for (Method candidate : methods) {
                if (candidate.getName().equals(methodname)) {
                    Class<?>[] paramTypes = candidate.getParameterTypes();
                    if (paramTypes == null || paramTypes.length == 0 || paramTypes.length > 1) {
                        // This throw is caught just below and wrapped in ReflectionException like
                        // any other lookup failure.
                        throw new Exception("MappedEntity setters can only take 1 parameter");
                    }
                    paramType = paramTypes[0];
                    break;
                }
            }
            // If no method matched, paramType is null and getMethod fails, which also ends in
            // ReflectionException.
            return kclass.getMethod(methodname, paramType);
        } catch (Exception e) {
            Log.e(TAG, String.format("error finding %s on class %s", methodname, kclass.getName()), e);
            throw new ReflectionException(e);
        }
    }

    public static Object invokeGetter(Object mapEntity, Method method) {
        try {
            // A null argument array calls the getter with no arguments.
            return method.invoke(mapEntity, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, String.format("error invoking %s on class %s", method.getName(), mapEntity.getClass().getName()), e);
            throw new ReflectionException(e);
        }
    }

    public static void invokeSetter(Object mapEntity, Method method, Object value) {
        // A null value leaves the current property unchanged instead of clearing it.
        if (null == value) {
            return;
        }
        try {
            // a [longitude, latitude] array is converted for Location setters
            if (method.getParameterTypes()[0] == Location.class && value instanceof JSONArray) {
                Location location = new Location("bralelio");
                location.setLongitude(((JSONArray) value).getDouble(0));
                location.setLatitude(((JSONArray) value).getDouble(1));
                method.invoke(mapEntity, location);
                return;
            }
            // Parsed numbers come boxed as Integer, Long or Double; a primitive parameter takes the
            // value in its own type, which invoke unboxes.
            Class<?> type = method.getParameterTypes()[0];
            if (type.isPrimitive() && value instanceof Number) {
                Number number = (Number) value;
                if (type == int.class) value = number.intValue();
                else if (type == long.class) value = number.longValue();
                else if (type == double.class) value = number.doubleValue();
                else if (type == float.class) value = number.floatValue();
                else if (type == short.class) value = number.shortValue();
                else if (type == byte.class) value = number.byteValue();
            }
            if (method.getParameterTypes()[0] == value.getClass()) {
                method.invoke(mapEntity, value);
            }
            else if (method.getParameterTypes()[0].isAssignableFrom(value.getClass())) {
                method.invoke(mapEntity, value);
            }
            else if (type.isPrimitive()) {
                method.invoke(mapEntity, value);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("error setting %s with value %s on class %s", method.getName(), value, mapEntity.getClass().getName()), e);
            throw new ReflectionException(e);
        }
    }

    public static class ReflectionException extends RuntimeException {
        public ReflectionException(Throwable throwable) {
            super(throwable);
        }
    }
}
