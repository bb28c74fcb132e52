package com.bralelio.util;

import android.util.Log;

import com.bralelio.persistence.mapping.MappedEntity;

import java.lang.reflect.Method;

public class ReflectionHelper {

	public static class ReflectionException extends RuntimeException {

		public ReflectionException(Throwable throwable) {
			super(throwable);
		}

	}

	private static final String TAG = "BralelioReflectionHelper";

	/**
	 * Only public methods are found, inherited ones included, despite the Declared name; e.g.
	 * field "name" looks up getName().
	 */
	public static Method getDeclaredGetter(Class<?> parent, String fieldName) {
		Method method = null;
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

			// The first public method with the setter name fixes the parameter type; overloads
			// after it are never considered.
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

			// If no method matched, paramType stays null and this lookup fails, which is rethrown
			// as ReflectionException.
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
			ret = method.invoke(entity, (Object[]) null);
		} catch (Exception e) {
			Log.e(TAG,
					String.format("error invoking %s on class %s", method.getName(), entity.getClass().getName()), e);
			throw new ReflectionException(e);
		} 
		return ret;
	}

	public static void invokeSetter(MappedEntity item, Method setterMethod, Object entry) {
		// A null value leaves the property unchanged instead of clearing it.
		if (entry == null) return;
		try {
			// A value whose type cannot be assigned to the parameter is skipped silently, with no
			// exception; a primitive parameter never matches its boxed value.
			if (setterMethod.getParameterTypes()[0] == entry.getClass()
					|| setterMethod.getParameterTypes()[0].isAssignableFrom(entry.getClass())) {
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
