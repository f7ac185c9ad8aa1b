package com.brilabex.common.utils;

import com.brilabex.security.io.ValidationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Contract behind the static PathUtilities facade, which forwards every call to one shared
 * DefaultPathUtility. Callers of the facade cannot pick another implementation, so any change to
 * that implementation reaches all of them. validatePath declares plain Exception, while
 * createPath, scrub and the varargs concatPaths declare IOException and ValidationException.
 * Callers of validatePath therefore have to catch broadly. The two-argument concatPaths declares
 * no checked exceptions.
 */
public interface PathUtility
{
    /**
     * Takes a path and produces a name for a path that avoids collisions with the path argument
     * 
     * @param directory Name of the directory to create
     * @return The name of the path to create
     * 
     * @throws IOException If the path could not be created for any reason
     * @throws ValidationException If the path contains special characters
     */
    public abstract String createPath(String directory) throws IOException, ValidationException;

    /**
     * Creates a new path using the input and separating entries by the platform's default file
     * separator. This function will ensure that there are never two separators between path entries
     * 
     * @param path1 Path entry to concatenate onto
     * @param path2 Entry to append onto the base path
     * @return The resulting string
     */
    public abstract String concatPaths(String path1, String path2);

    /**
     * Creates a new path using the input and separating entries by the platform's default file
     * separator. This function will ensure that there are never two separators between path entries
     * 
     * @param pathParts Elements of the path to concatenate
     * @return The resulting string
     */
    public abstract String concatPaths(Object... pathParts) throws IOException, ValidationException;

    /**
     * Scrub this path, allowing for simple path characters and the dot (.) operator only
     * 
     * @param path Path to scrub
     * @throws ValidationException If the path contains special characters
     */
    public abstract String scrub(String path) throws IOException, ValidationException;

    /**
     * Validates that the path conforms to the requirements of this concrete implementation
     * 
     * @param path the path to validate
     * @throws Exception Throws an exception if the path does not conform to the requirements of the
     *             concrete implementation
     */
    public abstract void validatePath(String path) throws Exception;

    /**
     * Returns a list of the input filenames that are not valid readable files for the given root
     * directory.
     * 
     * @param rootDir the root directory to check the filenames against
     * @param filenames input filenames to check. May provide URI referenced filenames but those
     *            will not be filtered moved to the end
     * @return list of filenames that are not readable. The returned list is not sorted in the same
     *         order as the list of filenames passed in since each URI will be collated to the end
     * @throws ValidationException Throws an exception if any of the paths are invalid
     * @throws IOException Throws an exception if any IO error occurs
     */
    public abstract List<String> getFilesNotReadable(String rootDir, String[] filenames) throws ValidationException,
            IOException;

    /**
     * Returns the file extension according to certain running programs like Windows Explorer,
     * running in Windows environment. All extensions are either <code>null</code> or lower case
     * begining with a dot. Examples: input: abc.jpg output: .jpg input: abc. output: .
     * <b>Note:</b></br> <b>We must pay special attenstion</b> to this method if the input
     * <code>fileName</code> is a both a path name (including the file name) as well as just a path
     * name. This method will return the extension and it may contain the path separators &
     * <b>Beware</b> the source of the input <code>fileName</code>! <br/>
     * 
     * @param path : an absolute file path,a relative file path or a file path name
     * @return String containing the file extension in lower case or <code>null</code>
     */
    public abstract String getFileExtension(String path);

    /**
     * Returns the file extension according to certain running programs like Windows Explorer,
     * running in Windows environment. All extensions are either <code>null</code> or lower case
     * begining with a dot. Examples: input: file(abc.jpg) output: .jpg input: file(abc) output: null
     * <b>Note:</b></br> The difference between this method and the above method
     * <code>getFileExtension(String pathName)</code> is that this one expects a valid file <br/>
     * instance & for a further time <b>Beware</b> the source of the input <code>file</code>!
     * 
     * @param file any valid file instance even if it was never existed.
     * @return String containing the file extension in lower case or <code>null</code>
     */
    public abstract String getFileExtension(File file);

}
