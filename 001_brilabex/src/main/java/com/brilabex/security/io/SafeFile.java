package com.brilabex.security.io;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * A File whose path must contain no control or shell-special characters and must lie, once made
 * canonical (links and ".." resolved), inside one of the allowed roots. The roots come from the
 * system property {@value #ROOTS_PROPERTY} (a list split by File.pathSeparator), read on each
 * construction; by default they are user.dir and java.io.tmpdir.
 */
public class SafeFile extends File {
	private static final long serialVersionUID = 1L;

	public static final String ROOTS_PROPERTY = "brilabex.safefile.roots";

	private static final Pattern SPECIAL_CHARACTERS = Pattern.compile("[\\x00-\\x1f\\x7f<>\"|?*]");

	public SafeFile(String path, ValidationOption[] options) throws ValidationException {
		super(check(path));
		String canonical;
		try {
			canonical = getCanonicalPath();
		} catch (IOException e) {
			throw new ValidationException("Invalid path: " + path, e);
		}
		for (String root : allowedRoots()) {
			if (canonical.equals(root) || canonical.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) {
				return;
			}
		}
		throw new ValidationException("Path is outside the allowed roots: " + path);
	}

	private static String check(String path) throws ValidationException {
		if (path == null || path.isEmpty()) {
			throw new ValidationException("No path was given");
		}
		if (SPECIAL_CHARACTERS.matcher(path).find()) {
			throw new ValidationException("Path contains special characters: " + path);
		}
		return path;
	}

	private static String[] allowedRoots() throws ValidationException {
		String setting = System.getProperty(ROOTS_PROPERTY);
		String[] roots = setting != null && !setting.trim().isEmpty() ? setting.split(Pattern.quote(File.pathSeparator))
				: new String[] { System.getProperty("user.dir"), System.getProperty("java.io.tmpdir") };
		for (int i = 0; i < roots.length; i++) {
			try {
				roots[i] = new File(roots[i].trim()).getCanonicalPath();
			} catch (IOException e) {
				throw new ValidationException("Invalid allowed root: " + roots[i], e);
			}
		}
		return roots;
	}

	/** The named entry inside this directory, checked like any SafeFile. */
	public File getChild(String name) throws ValidationException {
		return new SafeFile(new File(this, name).getPath(), new ValidationOption[0]);
	}
}
