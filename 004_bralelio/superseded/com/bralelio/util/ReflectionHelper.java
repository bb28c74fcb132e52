/*
 * Looks up public getters and setters on a class from a field name and invokes them on
 * MappedEntity instances, converting numbers to a setter's primitive parameter type first. Each
 * lookup or invoke failure is logged under one tag and rethrown as the unchecked
 * ReflectionException.
 */
package com.bralelio.util;

import android.util.Log;

import com.bralelio.persistence.mapping.MappedEntity;

import java.lang.reflect.Method;

public class ReflectionHelper {

	/**
	 * Unchecked wrapper, so reflection errors propagate without checked-exception declarations.
	 */
	public static class ReflectionException extends RuntimeException {

		public ReflectionException(Throwable throwable) {
			super(throwable);
		}

	}

	private static final String TAG = "BralelioReflectionHelper";

	/**
	 * Resolves the public no-argument method named "get" plus StringUtils.capitalize of the field
	 * name; getMethod also finds inherited public methods.
	 */
	public static Method getDeclaredGetter(Class<?> parent, String fieldName) {
		Method method = null;
		// Stays "unknown" in the log message if building the name itself throws.
		String methodNameToCheck = "unknown";
		try {
			methodNameToCheck = "get" + StringUtils.capitalize(fieldName);
			method = parent.getMethod(methodNameToCheck);
		} catch (Exception e) {
			Log.e(TAG, String.format("error finding %s on class %s", methodNameToCheck, parent.getName()), e);
			throw new ReflectionException(e);
		}
		return method;
	}

	public static Method getDeclaredSetter(Class<?> parent, String fieldName) {
		Method method = null;
		String methodNameToCheck = "unknown";
		try {
			methodNameToCheck = "set" + StringUtils.capitalize(fieldName);
			Class<?> paramType = null;

			// Only the name is matched, so the first same-named method that getMethods returns
			// decides the parameter type; a match with zero or several parameters aborts the
			// lookup.
			for (Method m : parent.getMethods()) {
				if (m.getName().equals(methodNameToCheck)) {
					Class<?>[] params = m.getParameterTypes();
					if (params == null || params.length == 0 || params.length > 1) {
						throw new Exception("MappedEntity setters can only take 1 parameter");
					}
					paramType = params[0];
					break;
				}
			}

			method = parent.getMethod(methodNameToCheck, paramType);
		} catch (Exception e) {
			Log.e(TAG, String.format("error finding %s on class %s", methodNameToCheck, parent.getName()), e);
			throw new ReflectionException(e);
		}
		return method;
	}

	public static Object invokeGetter(MappedEntity entity, Method method) {
		Object ret = null;
		try {
			// invoke treats a null argument array as no arguments.
			ret = method.invoke(entity, (Object[]) null);
		} catch (Exception e) {
			Log.e(TAG,
					String.format("error invoking %s on class %s", method.getName(), entity.getClass().getName()), e);
			throw new ReflectionException(e);
		} 
		return ret;
	}

	public static void invokeSetter(MappedEntity item, Method setterMethod, Object entry) {
		// A null value leaves the property untouched instead of calling the setter.
		if (entry == null) return;
		try {
			// Parsed numbers come boxed as Integer, Long or Double; a primitive parameter takes the
			// value in its own type, which invoke unboxes. A value that a non-primitive parameter
			// cannot take is skipped silently.
			Class<?> type = setterMethod.getParameterTypes()[0];
			if (type.isPrimitive() && entry instanceof Number) {
				Number number = (Number) entry;
				// For example a Double 3.7 bound for an int parameter becomes 3, because intValue
				// truncates.
				if (type == int.class) entry = number.intValue();
				else if (type == long.class) entry = number.longValue();
				else if (type == double.class) entry = number.doubleValue();
				else if (type == float.class) entry = number.floatValue();
				else if (type == short.class) entry = number.shortValue();
				else if (type == byte.class) entry = number.byteValue();
			}
			// Primitive parameters are always attempted; if invoke rejects the value, for example
			// a String for a boolean, the exception is wrapped below.
			if (setterMethod.getParameterTypes()[0] == entry.getClass()
					|| setterMethod.getParameterTypes()[0].isAssignableFrom(entry.getClass())
					|| type.isPrimitive()) {
				setterMethod.invoke(item, entry);
			}
		} catch (Exception e) {
			Log.e(TAG,
					String.format("error setting %s with value %s on class %s", setterMethod.getName(), entry,
							item.getClass().getName()), e);
			throw new ReflectionException(e);
		}
	}

}
