/*
 * Static facade that forwards almost every path operation to one DefaultPathUtility instance
 * created when the class loads, so callers need no instance of their own. getSiblingPath is the
 * only method that computes its result here, from the directory part of a path.
 */
package com.brilabex.common.utils;

import com.brilabex.security.io.ValidationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public final class PathUtilities
{
    /**
     * Single shared delegate for every forwarding method below; getDefaultPathUtility hands out
     * this same object.
     */
    private static final PathUtility pathUtility = new DefaultPathUtility();

    public static PathUtility getDefaultPathUtility()
    {
        return pathUtility;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private PathUtilities()
    {
    }

    public static String createPath(String directory) throws IOException, ValidationException
    {
        return pathUtility.createPath(directory);
    }

    public static String concatPaths(String path1, String path2)
    {
        return pathUtility.concatPaths(path1, path2);
    }

    public static String concatPaths(Object... pathParts) throws IOException, ValidationException
    {
        return pathUtility.concatPaths(pathParts);
    }

    public static String scrub(String path) throws IOException, ValidationException
    {
        return pathUtility.scrub(path);
    }

    public static void validatePath(String path) throws Exception
    {
        pathUtility.validatePath(path);
    }

    public static List<String> getFilesNotReadable(String rootDir, String[] filenames) throws ValidationException,
            IOException
    {
        return pathUtility.getFilesNotReadable(rootDir, filenames);
    }

    public static String getFileExtension(String path)
    {
        return pathUtility.getFileExtension(path);
    }

    public static String getFileExtension(File file)
    {
        return pathUtility.getFileExtension(file);
    }

    /**
     * Extract the base directory of the specified file path.
     * 
     * @param path - path to a file
     * @param siblingName - name of a sibling file or directory
     * @return the full path for the sibling
     */
    public static String getSiblingPath(String path, String siblingName)
    {
        // getFullPath keeps the prefix and directories, including the trailing separator. For
        // example "/data/in/a.txt" gives "/data/in/", so the result is "/data/in/" plus
        // siblingName. A bare "a.txt" gives an empty prefix, so the sibling name is returned
        // alone.
        String baseDirPath = FilenameUtils.getFullPath(path);
        return baseDirPath + siblingName;
    }
}
