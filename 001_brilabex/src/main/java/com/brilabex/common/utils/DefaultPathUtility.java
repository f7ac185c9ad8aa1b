/*
 * Builds, canonicalizes and checks file-system paths for the PathUtility interface. createPath and
 * the varargs concatPaths both end in scrub, which wraps the string in a SafeFile and returns its
 * canonical path, while the two-argument concatPaths only joins strings. validatePath and
 * getFilesNotReadable inspect paths without changing them. The two getFileExtension methods return
 * the trailing extension with its dot, or an empty string when there is none.
 */
package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.security.io.ValidationOption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DefaultPathUtility implements PathUtility {

	@Override
	public String createPath(String dir) throws IOException, ValidationException {
		String szPath = dir;
		boolean bCreated = false;

		// Canonicalizing first means the directory that is created and the path that is returned
		// are both the resolved form, not the caller's raw string.
		szPath = scrub(szPath);

		File f = new SafeFile(szPath, new ValidationOption[0]);
		// An existing entry counts as success. If mkdirs returns false, for example when a parent
		// cannot be created, an IOException is raised that names the original, unscrubbed dir.
		if (!f.exists()) {
			bCreated = f.mkdirs();
		} else {
			bCreated = true;
		}

		if (!bCreated) {
			throw new IOException("BRILABEX WARNING: could not create directory: " + dir);
		}

		return szPath;
	}

	@Override
	public String concatPaths(String pathA, String pathB) {

		// A single slash is inserted only when neither side already supplies one: "a" and "b" give
		// "a/b", and "a/" and "b" also give "a/b". No scrubbing is applied here.
		StringBuilder sbPath = new StringBuilder(pathA);

		// if pathA ends with a "/" or pathB begins with a "/" do nothing
		// otherwise insert a "/" so that paths are properly concatenated.
		if (!(pathA.endsWith("/") || pathB.startsWith("/"))) {
			sbPath.append("/");
		}

		sbPath.append(pathB);

		return sbPath.toString();
	}

	@Override
	public String concatPaths(Object... paths) throws IOException, ValidationException {
		StringBuilder pathBuffer = new StringBuilder();

		final int total = paths.length;
		final int last = total - 1;
		// Every part but the last is followed by File.separator, and parts become text by string
		// concatenation. So ("logs", 7, "x") becomes logs/7/x on Unix before scrub turns it into a
		// canonical absolute path.
		for (int i = 0; i < total; i++) {
			// parts are joined with the OS-appropriate path separator
			if (i < last) {
				pathBuffer.append(paths[i] + File.separator);
			} else {
				pathBuffer.append(paths[i]);
			}
		}

		return scrub(pathBuffer.toString());
	}

	@Override
	public String scrub(String pathToScrub) throws IOException, ValidationException {
		File f = new SafeFile(pathToScrub, new ValidationOption[0]);

		return f.getCanonicalPath();
	}

	@Override
	public void validatePath(String path) throws Exception {
		// Rejects any path with a ".." segment, whether it is the whole path, leading, trailing or
		// inner, using either slash or backslash. "a/../b" and "../x" fail, while a name such as
		// "a..b" passes.
		if (StringUtilities.isNullOrEmpty(path)) {
			throw new InvalidRequestException("No Path Was Specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		else if (path.equals("..") || path.startsWith("../") || path.startsWith("..\\") || path.endsWith("/..")
				|| path.endsWith("\\..") || path.contains("/../") || path.contains("\\..\\") || path.contains("/..\\")
				|| path.contains("\\../")) {
			throw new InvalidRequestException("No Relative Paths Are permitted", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	@Override
	public List<String> getFilesNotReadable(String path, String[] filenames) throws ValidationException, IOException {
		List<String> notReadable = new ArrayList<>();

		for (String filename : filenames) {

			// The path and each name are trimmed before resolving, and the trimmed name is what
			// gets reported. Files.isReadable also returns false for a missing file, so absent
			// names are listed too.
			Path filePath = new SafeFile(path.trim(), new ValidationOption[0]).getChild(filename.trim()).toPath();

			if (!Files.isReadable(filePath)) {
				notReadable.add(filename.trim());
			}
		}

		return notReadable;
	}

	@Override
	public String getFileExtension(String path) {
		String extension;
		try {
			// With no dot, lastIndexOf gives -1, substring throws, and the catch turns that into
			// "". A dot inside a directory name, as in "dir.d/file", leaves a separator in the
			// tail, which also yields "". "a/b.txt" gives ".txt", dot included.
			extension = path.substring(path.lastIndexOf("."));
			if (extension.contains("/") || extension.contains("\\")) {
				return "";
			}
		} catch (Exception e) {
			extension = "";
		}
		return extension;
	}

	@Override
	public String getFileExtension(File f) {
		String ret = "";
		try {
			// Only the name part is used, so no separator check is needed. A name without a dot
			// makes substring throw, and the method returns "".
			ret = f.getName().substring(f.getName().lastIndexOf("."));
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}
}
