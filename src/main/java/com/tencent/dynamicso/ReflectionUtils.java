/*
 * Finds a declared field or method by name on an object's runtime class, then on each superclass
 * in turn, makes the first match accessible and returns it. Private members of superclasses are
 * found this way. If no class up to Object declares the member, a NoSuchFieldException or
 * NoSuchMethodException naming the runtime class is thrown.
 */
package com.tencent.dynamicso;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectionUtils {
    public static Field findField(Object obj, String fieldName) throws NoSuchFieldException {
        Class<?> clazz = obj.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                // Field not found in the current class
                // Continue searching in superclasses
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found in " + obj.getClass());
    }

    public static Method findMethod(Object obj, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> clazz = obj.getClass();
        while (clazz != null) {
            try {
                // parameterTypes must match the declared signature exactly. The lowest class
                // declaring a match wins, so a subclass override shadows its superclass's method.
                Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return method;
            } catch (NoSuchMethodException e) {
                // Method not found in the current class
                // Continue searching in superclasses
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchMethodException("Method " + methodName + " with parameters " + Arrays.asList(parameterTypes) + " not found in " + obj.getClass());
    }
}
