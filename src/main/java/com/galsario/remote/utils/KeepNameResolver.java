/*
 * Resolves names by returning the requested name as is, ignoring clashes.
 */
package com.galsario.remote.utils;

import java.util.ArrayList;

public class KeepNameResolver implements FileNameResolver {

    @Override
    public String resolveName(String name, ArrayList<String> otherNames) {
        return name;
    }

}
