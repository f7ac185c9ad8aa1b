package com.brilabex.common.utils;

import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.security.io.ValidationOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions to calculate and validate checksums.
 */
public class ChecksumUtilities {
   private static final String FILE_EXTENSION = ".chk";

   // Logging
   private static final Logger _logger = LoggerFactory.getLogger(ChecksumUtilities.class);

   /**
    * Upper bound on the read buffer: 2 * 1024 * 1024 = 2,097,152 bytes. Smaller files get a buffer
    * of exactly their size.
    */
   private static final int _bufferSize = 2 * 1024 * 1024;

   public static final String SMILE_FILE_EXTENSION = ".twx";

   /**
    * Returns false if any .twx file in the tree fails its check, but keeps checking the rest and
    * logs each failure. A missing .chk file throws FileNotFoundException instead.
    */
   public static boolean validateExportChecksum(String extractionLocation) throws IOException, ValidationException {
      return validateChecksumForDir(extractionLocation, true);
   }

   /**
    * isAllGood is threaded through the recursion and only ever set to false, so one failure
    * anywhere survives later successes.
    */
   private static boolean validateChecksumForDir(String extractionLocation, boolean isAllGood) throws IOException, ValidationException{
      // extractionLocation must name an existing, readable directory.
      File[] files = getFilesList(new SafeFile(extractionLocation, new ValidationOption[0]));
      for (File file : files) {
         if (file.isFile()) {
            if (!validateFileChecksum(file.getAbsolutePath())) {
               isAllGood = false;
               _logger.error("Checksum validation failed for: " + file.getAbsolutePath());
            }
         } else {
            isAllGood = validateChecksumForDir(file.getAbsolutePath(), isAllGood);
         }
      }
      return isAllGood;
   }

   /**
    * Keeps directories, so callers can descend into them, and .twx files only. The .chk files
    * themselves are never listed, so they are never checksummed.
    */
   private static File[] getFilesList(File dir) {
      FileFilter twxFileFilter = new FileFilter()
      {
         public boolean accept(File file)
         {
            boolean accepted = false;
            if(file.isDirectory())
            {
               accepted = true;
              } else if(file.isFile() && file.getName().endsWith(SMILE_FILE_EXTENSION))
              {
                accepted = true;
              }
            return accepted;
         }
      };
      return dir.listFiles(twxFileFilter);
   }

   /**
    * Returns a long representing the checksum of the specified file.
    *
    * @param filename
    *        The filename and path descriptor.
    *
    * @return The checksum of the filename specified as a long value.
    *
    * @throws IOException
    *         If an error occurs reading the file.
    * @throws ValidationException
    *         If the file being accessed is not located within the allowed root paths.
    */
   public static long getFileChecksum(String filename) throws IOException, ValidationException {
      // Adler-32 catches accidental corruption. Its value fits in 32 bits, so the decimal string
      // is at most 10 digits.
      Checksum checkSum = new Adler32();

      File sourceFile = new SafeFile(filename, new ValidationOption[0]);
      long fileSize = sourceFile.length();

      // at least one byte, so reads on an empty file reach end of stream
      int buffsize = (int) Math.max(1L, Math.min(fileSize,_bufferSize));
      // Example: a 500-byte file reads through a 500-byte buffer, and a 10 MiB file through a 2
      // MiB buffer in five reads. The int cast cannot overflow because of the cap.
      try (FileInputStream stream = new FileInputStream(sourceFile)) { //NOSONAR
         FileChannel fc = stream.getChannel();
         byte[] bytearray = new byte[buffsize];
         ByteBuffer bytebuffer = ByteBuffer.wrap(bytearray);
         int nRead = 0;
         // A read may fill only part of the buffer, so only nRead bytes are fed in. clear()
         // rewinds the buffer so the next read fills it from the start.
         while ((nRead = fc.read(bytebuffer)) != -1) {
            checkSum.update(bytearray, 0, nRead);
            bytebuffer.clear();
         }
         fc.close();
         return checkSum.getValue();
      }
   }

   /**
    * Returns a String representing the checksum of the specified file.
    *
    * @param filename
    *        The filename and path descriptor.
    *
    * @return The checksum value of the file specified returned as a string value.
    *
    * @throws IOException
    *         If an error occurs reading the file.
    * @throws ValidationException
    *         If the file being accessed is not located within the allowed root paths.
    */
   public static String getFileChecksumAsString(String filename) throws IOException, ValidationException {
      return String.valueOf(getFileChecksum(filename));
   }

   /**
    * Opens the file referred to by filename, and a file named filename.chk. The file named filename.chk should contain a
    * string representation of the checksum of the actual file, and they will be compared.
    *
    * @param filename
    *        The base filename/path including name extension. This method will append the <code>.chk</code> extension
    *        when loading the checksum validation file.
    *
    * @return The checksum of the specified file is equal to the validation checksum value stored in a file with the same
    *         base name and path but with the <code>.chk</code> extension.
    *
    * @throws IOException
    *         If an error occurs in accessing the file.
    * @throws ValidationException
    *         If the file being accessed is not located within the allowed root paths.
    */
   public static boolean validateFileChecksum(String filename) throws IOException, ValidationException {
      boolean isEqual = false;

      String checksumFilename = buildChecksumFilename(filename);

      // The .chk file is opened before the source is read, so a missing .chk throws without
      // hashing the data file.
      try (InputStream inputStream = new FileInputStream( //NOSONAR
    		  new SafeFile(checksumFilename, new ValidationOption[0]))) {

         long currChecksum = ChecksumUtilities.getFileChecksum(filename);
         String chk1 = String.valueOf(currChecksum);
         // The whole first line of the .chk is compared, as readChecksumFile reads it, so a stored
         // value with more or fewer digits fails. Later lines are ignored.
         String chk2 = new BufferedReader(new InputStreamReader(inputStream)).readLine();

         if (chk1.equals(chk2)) {
            isEqual = true;
         }
      }
      return isEqual;
   }

   /**
    * Writes the checksum value of the file specified to a file with the same name but with the extension
    * <code>.chk</code>.
    *
    * @param filename
    *        The base filename/path including name extension. This method will append the <code>.chk</code> extension
    *        when writing the checksum validation file.
    *
    * @return The checksum filename associated with the validation file containing the checksum of the specified file.
    *
    * @throws IOException
    *         If an error occurs in accessing the file.
    * @throws ValidationException
    *         If the file being accessed is not located within the allowed root paths.
    */
   public static String writeChecksumFile(String filename) throws IOException, ValidationException {
      String checksumFilename = buildChecksumFilename(filename);
      // FileWriter creates or truncates the .chk before the source is hashed, so a failure reading
      // the source leaves an empty .chk behind. An existing .chk is always overwritten.
      try (Writer writer = new FileWriter( //NOSONAR
    		  new SafeFile(checksumFilename, new ValidationOption[0]))) {
         long chk = ChecksumUtilities.getFileChecksum(filename);
         // Written with no line terminator, which readLine accepts.
         writer.write(String.valueOf(chk));
      }
      return checksumFilename;
   }

   /**
    * Writes the checksum value to a file with the same name but with the extension <code>.chk</code>.
    *
    * @param filename
    *        The base filename/path including name extension. This method will append the <code>.chk</code> extension
    *        when writing the checksum validation file.
    * @param checksum
    *        The value expressed as a string value to write within the checksum validation file.
    *
    * @return The checksum filename associated with the validation file containing the checksum specified.
    *
    * @throws IOException
    *         If an error occurs in accessing the file.
    * @throws NumberFormatException
    *         If a null value is supplied as the checksum.
    * @throws ValidationException
    *         If the file being accessed is not located within the allowed root paths.
    */
   public static String writeChecksumFile(String filename, String checksum) throws IOException, NumberFormatException, ValidationException {
      // A null checksum is reported as NumberFormatException, the same type Long.parseLong throws
      // for text like "abc" or values beyond the long range.
      if (null == checksum) {
         throw new NumberFormatException("Checksum values can not be [null].");
      } else {
         long chk = Long.parseLong(checksum);
         return writeChecksumFile(filename, chk);
      }
   }

   /**
    * Writes the checksum value to a file with the same name but with the extension <code>.chk</code>.
    *
    * @param filename
    *        The base filename/path including name extension. This method will append the <code>.chk</code> extension
    *        when writing the checksum validation file.
    * @param checksum
    *        The value to write within the checksum validation file.
    *
    * @return The checksum filename associated with the validation file containing the checksum specified.
    *
    * @throws IOException
    *         If an error occurs in accessing the file.
    * @throws ValidationException
    *         If the file being accessed is not located within the allowed root paths.
    */
   public static String writeChecksumFile(String filename, long checksum) throws IOException, ValidationException {
      // The value is written as given and is never checked against the file's contents.
      String checksumFilename = buildChecksumFilename(filename);
      try (Writer writer = new FileWriter( //NOSONAR
    		  new SafeFile(checksumFilename, new ValidationOption[0]))) {
         writer.write(String.valueOf(checksum));
      }
      return checksumFilename;
   }

   /**
    * Like validateChecksumForDir, this descends into subdirectories, so every .twx file it
    * checks gets its .chk.
    */
   public static void writeChecksumForDir(String extractionLocation) throws IOException,ValidationException {
      File[] files = getFilesList(new SafeFile(extractionLocation, new ValidationOption[0]));
      for (File file : files) {
         if (file.isFile()) {
            ChecksumUtilities.writeChecksumFile(file.getAbsolutePath());
         } else {
            writeChecksumForDir(file.getAbsolutePath());
         }
      }
   }

   /**
    * Returns the long value containing the checksum value stored within the referenced file.
    *
    * @param checksumFilename
    *        The name of the checksum validation file.
    *
    * @return The checksum value read from the specified file.
    *
    * @throws IOException
    *         If an error occurs in accessing the file.
    * @throws NumberFormatException
    *         If an error occurs validating the data within the file located at the supplied filename.
    */
   public static final long readChecksumFile(String checksumFilename) throws IOException, NumberFormatException {
      // An empty file makes readLine return null, which is turned into NumberFormatException here.
      // Surrounding whitespace on the line also fails parsing.
      String checksum = ChecksumUtilities.readChecksumFileAsString(checksumFilename);
      if (null == checksum) {
         throw new NumberFormatException("Retrieved checksum value is [null].");
      } else {
         return Long.parseLong(checksum);
      }
   }

   /**
    * Returns the long value containing the checksum value stored within the referenced <code>File</code> instance.
    *
    * @param checksumFile
    *        The instance of the checksum validation file.
    *
    * @return The checksum value read from the specified file.
    *
    * @throws IOException
    *         If an error occurs in accessing the file.
    * @throws NumberFormatException
    *         If an error occurs validating the data within the file located at the supplied filename.
    */
   public static final long readChecksumFile(File checksumFile) throws IOException, NumberFormatException {
      String checksum = ChecksumUtilities.readChecksumFileAsString(checksumFile);
      if (null == checksum) {
         throw new NumberFormatException("Retrieved checksum value is [null].");
      } else {
         return Long.parseLong(checksum);
      }
   }

   /**
    * Returns the String containing the checksum value stored within the file at the given name.
    *
    * @param checksumFilename
    *        The name of the checksum validation file located in the file system assigned to [filename].chk.
    *
    * @return The checksum value read from the specified file expressed as a string.
    *
    * @throws IOException
    *         If an error occurs in accessing the file.
    */
   public static final String readChecksumFileAsString(String checksumFilename) throws IOException {
      return readChecksumFileAsString(new File(checksumFilename));
   }

   /**
    * Returns the String containing the checksum value stored within the referenced <code>File</code> instance.
    *
    * @param checksumFile
    *        The <code>File</code> instance representing the checksum validation file.
    *
    * @return The checksum value read from the specified file expressed as a string.
    *
    * @throws IOException
    *         If an error occurs in accessing the file.
    */
   public static final String readChecksumFileAsString(File checksumFile) throws IOException{
      String checksum;
      try (InputStream fis = new FileInputStream(checksumFile); //NOSONAR
    	InputStreamReader isr = new InputStreamReader(fis);
    	BufferedReader br = new BufferedReader(isr))
      {
         // Only the first line is read. Any later lines are ignored.
         checksum = br.readLine();
      }
      return checksum;
   }

   /**
    * Returns the name of the checksum file for the file name provided.
    *
    * @param filename
    *        The filename to generate the checksum file name for.
    *
    * @return The checksum file name for the source file specified.
    */
   public static final String buildChecksumFilename(String filename) {
      // The extension is appended, not substituted: "export/a.twx" becomes "export/a.twx.chk". A
      // null filename yields the bare ".chk".
      return null != filename ? filename.concat(FILE_EXTENSION) : FILE_EXTENSION;
   }
}
