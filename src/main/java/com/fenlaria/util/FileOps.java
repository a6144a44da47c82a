package com.fenlaria.util;

import com.fenlaria.logger.Logger;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Operations on files, such as extension handlers and path joins.
 *
 */
public final class FileOps
{
   private static final String TAG = "FileOps";

   /**
    * Extension character.
    */
   public static final char EXTENSION_CHAR = '.';

   /**
    * Constructor.
    */
   private FileOps()
   {
      // nothing
   }

   /**
    * Joints two or more paths into a single descriptor.
    * @param paths Variadic list of paths.
    * @return Joint path.
    */
   public static String join(String... paths)
   {
      String pathname;

      // Zero arguments yield an empty string plus a warning.
      if (paths.length == 0)
      {
         Logger.w(TAG, "Nothing to join.");
         pathname = new String();
      }
      else
      {
         int iter;
         String path = new String();

         // Every part but the last gets a trailing separator and the last loses one, e.g.
         // join("a", "b/") gives "a/b". Empty parts add nothing.
         for (iter = 0; iter < paths.length - 1; iter++)
         {
            path += validateDir(paths[iter]);
         }
         pathname = path + validatePath(paths[iter]);
      }

      return pathname;
   }

   /**
    * Ensures input path has a file separator at the end.
    * @param path Path to check.
    * @return Modified string.
    */
   public static String validateDir(String path)
   {
      int pathLength = path.length();

      // An empty string stays empty rather than becoming a lone separator, so join("", "x") gives
      // "x".
      return ((pathLength > 0 && path.charAt(pathLength - 1) != File.separatorChar)
               ? path + File.separatorChar
               : new String(path));
   }

   /**
    * Ensures input path does not have a file separator at the end.
    * @param path Path to check.
    * @return Modified string.
    */
   public static String validatePath(String path)
   {
      int pathLength = path.length();

      // Only one trailing separator is removed: "a//" gives "a/".
      return ((pathLength > 0 && path.charAt(pathLength - 1) == File.separatorChar)
               ? path.substring(0, pathLength - 1)
               : new String(path));
   }

   /**
    * Extracts a file's extension.
    * @param path File whose extension should be extracted.
    * @return Extracted extension
    */
   public static String getExtension(String path)
   {
      String name = getFileName(path);
      int sep_index = name.lastIndexOf(EXTENSION_CHAR);

      // Only the file name is searched. No dot gives "", and a name ending in a dot also gives "".
      return ((sep_index == -1) ? "" : name.substring(sep_index + 1));
   }

   /**
    * Adds an extension to a filename.
    * @param name File name.
    * @param extension File extension.
    * @return File name complete with extension.
    */
   public static String addExtension(String name, String extension)
   {
      // The extension is expected without its dot: ("a", "txt") gives "a.txt".
      return name + EXTENSION_CHAR + extension;
   }

   /**
    * Obtains the names of all files within a path with a given extension.
    * @param path Path for the files.
    * @param extension Extension files must have to be listed.
    * @return Array of complete file names of all the listed files.
    */
   public static String[] getFilesWithExtension(String path, String extension)
   {
      final String suffix = "." + extension;
      FilenameFilter extensionFilter = new FilenameFilter()
      {
         @Override
         public boolean accept(File dir, String filename)
         {
            // Only the name's suffix is tested, so directories ending in it are listed too. The
            // returned names are relative to path.
            return (filename.endsWith(suffix));
         }
      };

      File folder = new File(path);

      // File.list gives null when path is not a readable directory.
      return folder.list(extensionFilter);
   }

   /**
    * Obtains the name of a file, without its parent directories.
    * @param path Complete path of the file.
    * @return Name of the file.
    */
   public static String getFileName(String path)
   {
      File file = new File(path);
      return file.getName();
   }

   /**
    * Obtains the file name excluding its extension.
    * @param path Complete path of the file.
    * @return Label of the file. If the file has an extension, the label is the
    * file name minus the extension. Otherwise it is the entire file name.
    */
   public static String getFileLabel(String path)
   {
      String label = getFileName(path);
      int extensionIndex = label.lastIndexOf(EXTENSION_CHAR);

      // As in getExtension, only the file name is searched, so dots in parent directories are
      // ignored.
      return ((extensionIndex == -1) ? label : label.substring(0, extensionIndex));
   }
}
