package com.galsario.remote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class NumberedNameResolverTest {

    private static ArrayList<String> names(String... names) {
        return new ArrayList<>(Arrays.asList(names));
    }

    @Test
    public void numbersBeforeTheExtensionUntilTheNameIsFree() {
        ArrayList<String> taken = names("a.txt", "a(1).txt", "b");
        assertEquals("a(2).txt", new NumberedNameResolver().resolveName("a.txt", taken));
        assertTrue(taken.contains("a(2).txt"));
        assertEquals("b(1)", new NumberedNameResolver().resolveName("b", taken));
        assertEquals("c.tar.gz", new NumberedNameResolver().resolveName("c.tar.gz", taken));
        assertEquals("c.tar(1).gz", new NumberedNameResolver().resolveName("c.tar.gz", taken));
    }

    @Test
    public void keepNameResolverKeepsAConflictingName() {
        assertEquals("a.txt", new KeepNameResolver().resolveName("a.txt", names("a.txt")));
    }
}
