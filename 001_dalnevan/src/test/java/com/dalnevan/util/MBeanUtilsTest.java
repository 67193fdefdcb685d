/*
 * Exercises the MBeanUtils reflection helpers. They resolve class names with primitives, array
 * suffixes and registered import packages, and create default concrete types for collection and
 * map interfaces. They also compare arrays by content and read generic type arguments from a
 * field. Failures are checked by the message code each UtilsException carries, read through
 * codeOf.
 */
package com.dalnevan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The reflection rules that conversion, property access and configuration rest on.
 */
public class MBeanUtilsTest {

    /** A class whose initialisation fails. */
    public static class Failing {
        static {
            // The if (true) lets the static initialiser throw without the compiler rejecting an
            // initialiser that cannot complete normally.
            if (true) {
                throw new IllegalStateException("failing");
            }
        }
    }

    /**
     * Its declared type gives the generic checks a String key, a List value, and no collection
     * element type, since it is a Map.
     */
    public Map<String, List<Integer>> typed;

    private static MessageCode codeOf(UtilsException e) {
        return e.getMessageInfo().getMessageCode();
    }

    @Test
    public void resolvesClassNames() throws Exception {
        assertSame(int.class, MBeanUtils.forName("int", false));
        assertSame(int[][].class, MBeanUtils.forName("int[][]", false));
        assertSame(String[].class, MBeanUtils.forName("java.lang.String[]", false));
        // Before its package is registered, a bare simple name is not found.
        assertEquals(Messages.MRU_CLASS_IMPORT_NOT_FOUND, codeOf(assertThrows(UtilsException.class, () -> MBeanUtils.forName("TreeMap", false))));
        MBeanUtils.registerImportedPackage("java.util");
        assertSame(TreeMap.class, MBeanUtils.forName("TreeMap", false));
        // With initialisation requested, the failing static block surfaces as an initialisation
        // code rather than as not found.
        assertEquals(Messages.MRU_CLASS_INITIALIZATION,
                codeOf(assertThrows(UtilsException.class, () -> MBeanUtils.forName(Failing.class.getName(), true))));
        // String cannot be assigned to List, so creating it as a List is refused as incompatible.
        assertEquals(Messages.MRU_CLASS_INCOMPATIBLE,
                codeOf(assertThrows(UtilsException.class, () -> MBeanUtils.newInstance("java.lang.String", List.class))));
        // valueOf is found by its parameter types and called as a static method with "5",
        // returning the Integer 5.
        assertEquals(5, MBeanUtils.staticCall(Integer.class, "valueOf", new Class<?>[] {String.class}, new Object[] {"5"}));
    }

    @Test
    public void instantiatesDefaultsForAbstractTypes() throws Exception {
        // Interfaces map to default implementations: List to ArrayList, Set to HashSet, SortedSet
        // to TreeSet, Queue to LinkedList and SortedMap to TreeMap.
        assertSame(ArrayList.class, MBeanUtils.newCollectionInstance(List.class).getClass());
        assertSame(HashSet.class, MBeanUtils.newCollectionInstance(Set.class).getClass());
        assertSame(TreeSet.class, MBeanUtils.newCollectionInstance(SortedSet.class).getClass());
        assertSame(LinkedList.class, MBeanUtils.advancedNewInstance(Queue.class).getClass());
        assertSame(TreeMap.class, MBeanUtils.newMapInstance(SortedMap.class).getClass());
        // A null type yields null rather than an error.
        assertNull(MBeanUtils.advancedNewInstance(null));
        // For the deep comparison to pass, the result must have three entries, each null.
        assertArrayEquals(new String[3][], (Object[]) MBeanUtils.newArray(String.class, 3, 2));
        // The default value of the primitive byte comes back boxed as Byte zero.
        assertEquals(Byte.valueOf((byte) 0), MBeanUtils.getDefaultPrimitiveValue(byte.class));
    }

    @Test
    public void comparesArraysByContentAndReadsGenericTypes() throws Exception {
        // eq compares nested arrays by content, so two distinct int[][] holding {1} are equal, and
        // equal arrays give equal hash codes.
        assertTrue(MBeanUtils.eq(new int[][] {{1}}, new int[][] {{1}}));
        assertEquals(MBeanUtils.computeHashCode(new int[] {1, 2}), MBeanUtils.computeHashCode(new int[] {1, 2}));
        // Two nulls are equal; null and a value are not.
        assertTrue(MBeanUtils.eq(null, null));
        assertFalse(MBeanUtils.eq(null, 1));
        // A zero-length int[][] still counts two dimensions, taken from its type.
        assertEquals(2, MBeanUtils.getDimensionsCount(new int[0][0]));
        // Map<String, List<Integer>> gives the key String and the value as raw List.
        assertEquals(String.class, MBeanUtils.getGenericMapKeyType(getClass().getField("typed")));
        assertEquals(List.class, MBeanUtils.getGenericMapValueType(getClass().getField("typed")));
        // A Map is not a collection, so there is no element type and the result is null.
        assertNull(MBeanUtils.getGenericCollectionType(getClass().getField("typed")));
    }
}
