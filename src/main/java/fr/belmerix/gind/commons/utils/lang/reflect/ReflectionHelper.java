package fr.belmerix.gind.commons.utils.lang.reflect;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.lang.reflect.Field;

public class ReflectionHelper {

	/**
	 * The value on target of the field that clazz declares under that name, whatever its
	 * visibility.
	 */
	public static Object getPrivateFieldValue(Class<?> clazz, Object target, String fieldName) {
		try {
			// Only fields that clazz itself declares are found, not inherited ones; a missing
			// field comes out as an UncheckedException.
			Field field = clazz.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new UncheckedException(e);
		}
	}
}
