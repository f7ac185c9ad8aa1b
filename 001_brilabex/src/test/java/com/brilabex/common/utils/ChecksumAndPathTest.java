/*
 * Exercises ChecksumUtilities and PathUtilities inside a JUnit temporary folder. One test checks
 * Adler-32 file checksums, their .chk side files and validation of a whole export folder; the
 * other checks directory creation, normalising, joining, validation, readability and extension
 * helpers plus component encoding.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.security.io.ValidationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumAndPathTest {
	@Test
	void checksumsAndExportFolderValidation(@TempDir Path dir) throws Exception {
		Path a = Files.writeString(dir.resolve("a" + ChecksumUtilities.SMILE_FILE_EXTENSION), "alpha");
		Path b = Files.writeString(dir.resolve("b" + ChecksumUtilities.SMILE_FILE_EXTENSION), "beta");
		// The expected value is computed with java.util.zip.Adler32 over the same UTF-8 bytes, so
		// the test fixes the algorithm getFileChecksum must use.
		Adler32 adler = new Adler32();
		adler.update("alpha".getBytes(StandardCharsets.UTF_8));
		assertEquals(adler.getValue(), ChecksumUtilities.getFileChecksum(a.toString()));
		String chk = ChecksumUtilities.writeChecksumFile(a.toString());
		assertEquals(a + ".chk", chk);
		assertEquals(adler.getValue(), ChecksumUtilities.readChecksumFile(chk));
		assertTrue(ChecksumUtilities.validateFileChecksum(a.toString()));

		Files.createDirectory(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/c" + ChecksumUtilities.SMILE_FILE_EXTENSION), "gamma");
		ChecksumUtilities.writeChecksumForDir(dir.toString());
		assertTrue(ChecksumUtilities.validateExportChecksum(dir.toString()));
		// Rewriting b after writeChecksumForDir leaves its stored checksum stale, which must make
		// the whole folder fail validation.
		Files.writeString(b, "beta, changed after its checksum was written");
		assertFalse(ChecksumUtilities.validateExportChecksum(dir.toString()));
	}

	@Test
	void pathHelpers(@TempDir Path dir) throws Exception {
		String created = PathUtilities.createPath(dir.resolve("x/y").toString());
		assertTrue(new File(created).isDirectory());
		assertEquals(created, PathUtilities.scrub(dir + "/x/./y"));
		assertEquals(new File(created, "f.txt").getPath(), PathUtilities.concatPaths(dir.toString(), "x", "y", "f.txt"));
		assertEquals("a/b", PathUtilities.concatPaths("a", "b"));
		// Two dots inside a segment name are accepted; only a whole .. segment throws.
		PathUtilities.validatePath("a/b..c");
		assertThrows(InvalidRequestException.class, () -> PathUtilities.validatePath("a/../b"));
		assertThrows(ValidationException.class, () -> PathUtilities.scrub(new File(File.listRoots()[0], "outside").getPath()));

		Files.writeString(dir.resolve("r.txt"), "r");
		// The second name has a leading space while the expected list holds it trimmed, so names
		// are trimmed before they are checked.
		assertEquals(Arrays.asList("missing.txt"), PathUtilities.getFilesNotReadable(dir.toString(), new String[] { "r.txt", " missing.txt" }));
		// The extension comes from the last segment only, so a dot in a folder name does not count
		// and only the final suffix is returned.
		assertEquals(".txt", PathUtilities.getFileExtension("a/b.c/d.txt"));
		assertEquals("", PathUtilities.getFileExtension("a.b/c"));
		assertEquals(".gz", PathUtilities.getFileExtension(new File("x.tar.gz")));
		assertEquals("/data/in/out", PathUtilities.getSiblingPath("/data/in/f.csv", "out"));
		assertEquals("a$24b$2Fc", PathComponentEncoder.encode("a$b/c", "UTF-8"));
	}
}
