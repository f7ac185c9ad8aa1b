package com.brilabex.common.utils;

import com.brilabex.security.io.ValidationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Static facade: every method forwards to the one DefaultPathUtility held in pathUtility, so all
 * callers share that instance and its behavior. getDefaultPathUtility hands out the same instance
 * for code that needs a PathUtility object.
 */
public final class PathUtilities
{
    private static final PathUtility pathUtility = new DefaultPathUtility();

    public static PathUtility getDefaultPathUtility()
    {
        return pathUtility;
    }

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
}
