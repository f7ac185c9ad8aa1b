package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public final class PathUtilities {

  private PathUtilities() {}



  /**
   * Create Directory, Scrub Path, Return the path
   * 
   * @param directory
   * @return the canonical path of the directory
   * @throws IOException
   */
  public static String createPath(String directory) throws IOException {
    // An existing path counts as success even when it is a regular file. mkdirs() also creates
    // missing parents. The path returned is canonical, while the error message shows the input.
    boolean dirCreated = false;
    String path = PathUtilities.scrub(directory);
    File f = new File(path);
    if (!f.exists()) {
      dirCreated = f.mkdirs();
    } else {
      dirCreated = true;
    }
    if (!dirCreated) {
      throw new IOException("BRILABEX WARNING: could not create directory: " + directory);
    }
    return path;
  }

  /**
   * Easily concat together path parts, appending with the appropriate separator.
   * 
   * @param pathParts
   * @return the canonical combined path
   * @throws IOException
   */
  public static String concatPaths(Object ... pathParts) throws IOException {
    StringBuilder pathBuffer = new StringBuilder();
    int total = pathParts.length;
    int last = total - 1;
    // A separator goes after every part but the last. For example, on Unix ("base", "sub",
    // "f.txt") becomes base/sub/f.txt, which is then made canonical and absolute. Each part
    // contributes its toString().
    for (int i = 0; i < total; i++) {
      if (i < last) {
        pathBuffer.append(pathParts[i] + File.separator);
      } else {
        pathBuffer.append(pathParts[i]);
      }
    }
    String newPath = PathUtilities.scrub(pathBuffer.toString());
    return newPath;
  }

  /**
   * 
   * Canonicalize A Path
   * 
   * @param path
   * @return the canonical path
   * @throws IOException
   */
  public static String scrub(String path) throws IOException {
    File f = new File(path);
    // get the canonical form of the path with symbols removed
    String scrubbedPath = f.getCanonicalPath();
    return scrubbedPath;
  }

  /**
   * Basic path validation: the path must be present and must not contain ".."
   * 
   * @param path
   * @throws Exception
   */
  public static void validatePath(String path) throws Exception {
    if (StringUtilities.isNullOrEmpty(path)) {
      throw new InvalidRequestException("No Path Was Specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    // Any ".." substring is rejected, including names such as "a..b".
    if (path.indexOf("..") >= 0) {
      throw new InvalidRequestException("No Relative Paths Are permitted", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
    }
  }

  /**
   * Concatenate remote paths, which are always separated by the '/' character.
   * 
   * @param path1 - the first part of the path
   * @param path2 - the sceond part of the path
   * @return - the full combined path.
   */
  public static String concatPaths(String path1, String path2) {
    StringBuilder sbPath = new StringBuilder(path1);
    // Examples: "a" and "b" give "a/b", and "a/" and "b" also give "a/b".
    if ((!path1.endsWith("/")) && (!path2.startsWith("/"))) {
      sbPath.append("/");
    }
    sbPath.append(path2);
    return sbPath.toString();
  }

  /**
   * Extract the base directory of the specified file path.
   * 
   * @param path - path to a file
   * @param siblingName - name of a sibling file or directory
   * @return the full path for the sibling
   */
  public static String getSiblingPath(String path, String siblingName) {
    // getFullPath keeps the trailing separator, so "/data/in/f.csv" and "out" give "/data/in/out".
    // A path with no directory part yields just siblingName.
    String baseDirPath = FilenameUtils.getFullPath(path);
    return baseDirPath + siblingName;
  }
}
