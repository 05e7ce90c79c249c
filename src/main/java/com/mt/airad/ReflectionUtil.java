package com.mt.airad;

import java.lang.reflect.Field;

class ReflectionUtil {

    /**
     * Sets the field of that name declared on the target's class or a superclass.
     * 
     * @return true when set, false when there is no such field or it can't be set
     */
    protected static boolean setFieldValue(final Object target, final String fieldName, final Object value) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return true;
            } catch (final NoSuchFieldException e) {
            } catch (final IllegalAccessException e) {
                return false;
            }
        }
        return false;
    }
}
