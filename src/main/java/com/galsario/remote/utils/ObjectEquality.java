/*
 * Null-tolerant equality and hashing helpers. They use java.util.Objects on API 19 and above,
 * where that class exists, and equivalent hand-written logic on older platforms. areDeepEqual and
 * hashAll both look into array contents, so they agree on arrays.
 */
package com.galsario.remote.utils;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public final class ObjectEquality
{
    public static boolean areEqual( Object a, Object b ) {
        if ( Build.VERSION.SDK_INT >= 19 ) {
            return Objects.equals(a,b);
        } else {
            // Two nulls are equal, a null and a non-null are not, and otherwise the first object's
            // equals decides.
            return a == b || (a != null && a.equals(b));
        }
    }

    public static boolean areEqualIgnoreCase(String a,String b){
        // same instance returns immediately instead of comparing char-by-char
        return a == b || (a != null && a.equalsIgnoreCase(b));
    }

    public static boolean areDeepEqual( Object a, Object b ) {
        if ( Build.VERSION.SDK_INT >= 19 ) {
            return Objects.deepEquals(a,b);
        } else {
            if ( a == b ) return true;
            if ( a == null || b == null ) return false;
            return arrayDeepEqual(a,b);
        }
    }

    /**
     * Hashes the varargs array with deepHashCode, so nested arrays contribute their contents
     * rather than their identity.
     */
    public static int hashAll( Object... objects ) {
        return Arrays.deepHashCode(objects);
    }

    private static boolean arrayDeepEqual(Object e1, Object e2) {
        // Figure out whether the two elements are equal, comparing by array component type
        Class<?> cl1 = e1.getClass().getComponentType();
        Class<?> cl2 = e2.getClass().getComponentType();
        // Non-arrays have a null component type, so two non-arrays pass this check and reach
        // equals at the end. An int[] against an Integer[] fails here.
        if (cl2 != cl1)
            return false;

        if (e1 instanceof Object[])
            return Arrays.deepEquals((Object[]) e1, (Object[]) e2);
        if (cl1 == byte.class)
            return Arrays.equals((byte[]) e1, (byte[]) e2);
        if (cl1 == short.class)
            return Arrays.equals((short[]) e1, (short[]) e2);
        if (cl1 == int.class)
            return Arrays.equals((int[]) e1, (int[]) e2);
        if (cl1 == long.class)
            return Arrays.equals((long[]) e1, (long[]) e2);
        if (cl1 == char.class)
            return Arrays.equals((char[]) e1, (char[]) e2);
        if (cl1 == float.class)
            return Arrays.equals((float[]) e1, (float[]) e2);
        if (cl1 == double.class)
            return Arrays.equals((double[]) e1, (double[]) e2);
        if (cl1 == boolean.class)
            return Arrays.equals((boolean[]) e1, (boolean[]) e2);
        return e1.equals(e2);
    }
}
