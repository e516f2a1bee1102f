/*
 * Strategy for choosing a file name given names already in use.
 */
package com.galsario.remote.utils;

import java.util.ArrayList;

public interface FileNameResolver {

    String resolveName(String name, ArrayList<String> otherNames);

}
