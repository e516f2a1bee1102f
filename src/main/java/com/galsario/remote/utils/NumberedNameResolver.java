/*
 * Resolves name clashes by inserting a counter before the extension, and records each chosen name
 * in the given list.
 */
package com.galsario.remote.utils;

import java.util.ArrayList;

public class NumberedNameResolver implements FileNameResolver {

    @Override
    public String resolveName(String fileName, ArrayList<String> otherFileNames) {
        return findAvailableName(fileName,fileName,otherFileNames,1);
    }

    /**
     * Recursive search. For "a.txt", with "a.txt" and "a(1).txt" taken, it tries a(1).txt, then
     * a(2).txt, adds that to otherFileNames and returns it. Without a dot, "doc" becomes "doc(1)".
     * Matching is case-sensitive.
     */
    String findAvailableName(String fileName,String tryFileName,ArrayList<String> otherFileNames,int number) {
        for ( String name : otherFileNames ) {
            if (name.equals(tryFileName)) {
                String newName;
                if (fileName.contains(".")) {
                    newName = fileName.substring(0, fileName.lastIndexOf(".")) + "(" + number + ")";
                    newName += fileName.substring(fileName.lastIndexOf("."));
                } else {
                    newName = fileName + "(" + number + ")";
                }
                return findAvailableName(fileName,newName,otherFileNames,number+1);
            }
        }
        otherFileNames.add(tryFileName);
        return tryFileName;
    }
}
