/*
 * Turns any array object into an Object array, boxing primitive elements, so it can be wrapped as
 * a List.
 */
package util;

import android.support.annotation.NonNull;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> T[] toObjectArray(@NonNull Object array) {
        if(!array.getClass().isArray()) {
            throw new IllegalArgumentException("No array provided.");
        }
        final Object[] result;
        // Arrays of reference types are cast rather than copied, so writes through the result or
        // the list reach the caller's array. Primitive arrays are copied element by element
        // through reflection: int[]{1,2} becomes Object[]{1,2} holding Integers.
        if (!array.getClass().getComponentType().isPrimitive()) {
            result = (Object[]) array;
        } else {
            final int length = Array.getLength(array);
            result = new Object[length];
            for (int i = 0; i < length; i++) {
                result[i] = Array.get(array, i);
            }
        }
        return (T[]) result;
    }

    @NonNull
    public static <T> List<T> asList(@NonNull Object array) {
        // Arrays.asList returns a fixed-size list, so add and remove throw.
        return Arrays.asList(ArrayUtil.<T>toObjectArray(array));
    }
}
