package com.fenlaria.util;

import android.content.Context;
import android.content.res.Resources;

import com.fenlaria.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/*
 * File System Utilities
 */
public class FSUtils
{
   private static String TAG = "FSUtils";

   /**
    * Size of the input stream buffer.
    */
   public static final int BUFFER_STREAM_SIZE = 8192;

   /*
    * Extracts file name without extension.
    * @param path Full path of the file.
    * @return File name with no extension.
    */
   public static String extractFileName(String path)
   {
      File file = new File(path);
      String name = file.getName();
      // Only the last dot counts: "a.tar.gz" gives "a.tar", a name without a dot is unchanged, and
      // ".profile" gives "".
      int iLastIdx = name.lastIndexOf('.');

      if (iLastIdx != -1)
      {
         name = name.substring(0, iLastIdx);
      }

      return name;
   }

   /**
    * Copies a file to a given path depending on the parameters.
    * @param strInFile Input file to copy.
    * @param strOutFile Path of the new file.
    * @return True on success, false otherwise.
    */
   public static boolean copyFile(String strInFile, String strOutFile) throws IOException
   {
      File fileInput = new File(strInFile);

      if (!fileInput.canRead())
      {
         Logger.w(TAG, "Could not read file '" + strInFile + "'");
         return false;
      }

      final File fileOutput = new File(strOutFile);

      // Returns false when the output already exists, so an existing file is never overwritten.
      if (!fileOutput.createNewFile())
      {
         Logger.w(TAG, "Could not create output file.");
         return false;
      }

      // The just-created empty file is removed so a refused copy leaves nothing behind. "Hanging
      // file" is logged when that delete fails.
      if (!fileOutput.canWrite())
      {
         Logger.w(TAG, "Cannot write to output file.");
         if (!fileOutput.delete())
         {
            Logger.w(TAG, "Hanging file.");
         }
         return false;
      }

      @SuppressWarnings("resource")  // re-routed to close method
      final FileInputStream fileInputStream = new FileInputStream(fileInput);
      @SuppressWarnings("resource")  // re-routed to close method
      final FileOutputStream fileOutputStream = new FileOutputStream(fileOutput);
      final FileChannel streamIn = fileInputStream.getChannel();
      final FileChannel streamOut = fileOutputStream.getChannel();
      try
      {
         // transferTo may move fewer bytes than asked. A short count is treated as failure and the
         // partial output is deleted.
         final long size = streamIn.transferTo(0, streamIn.size(), streamOut);
         if (size != streamIn.size())
         {
            Logger.w(TAG, "Failed to copy file successfully.");
            if (!fileOutput.delete())
            {
               Logger.w(TAG, "Hanging file.");
            }
            return false;
         }
      }
      finally
      {
         // Nested finally blocks make every close run even when an earlier close throws.
         try
         {
            streamOut.close();
         }
         finally
         {
            try
            {
               streamIn.close();
            }
            finally
            {
               try
               {
                  fileOutputStream.close();
               }
               finally
               {
                  fileInputStream.close();
               }
            }
         }
      }

      // Reached only after the whole source was transferred.
      return true;
   }

   /**
    * Renames a file to a given name.
    * @param strFile Path of the file to rename.
    * @param strName Name of the file.
    * @param strExt Extension of the file.
    * @return Returns new name of the file that was just renamed.
    */
   public static String renameFile(String strFile, String strName, String strExt)
   {
      File file = new File(strFile);
      if (!file.exists())
      {
         Logger.w(TAG, "File does not exist.");
         return null;
      }

      // Without an extension the bare name is used, e.g. ("log", null) gives "log".
      String strNewName = strName;
      if (strExt != null)
      {
         strNewName += "." + strExt;
      }
      File fileTo = new File(FileOps.join(file.getParent(), strNewName));

      /* find name that doesn't collide with other existing files and
       * preserve extension */
      long lCount = 1L;
      // Collisions are resolved by appending 1, 2, ... to the base name before the extension: if
      // "log.txt" is taken, "log1.txt" is tried, then "log2.txt".
      while (fileTo.exists())
      {
         strNewName = strName + Long.toString(lCount);
         if (strExt != null)
         {
            strNewName += "." + strExt;
         }
         fileTo = new File(FileOps.join(file.getParent(), strNewName));
         lCount++;
      }

      // renameTo reports failure by returning false rather than throwing. Null signals failure
      // here, as it does for a missing source.
      if (file.renameTo(fileTo))
      {
         return fileTo.getPath();
      }
      else
      {
         Logger.w(TAG, "Unable to rename file.");
         return null;
      }
   }

   /**
    * Serializes an object to the given file.
    * @return True on success, false otherwise.
    */
   public static boolean saveObject(String strFilePath, Serializable obj)
   {
      // Opening this stream truncates any existing file at the path.
      try (FileOutputStream fos = new FileOutputStream(strFilePath))
      {
         ObjectOutputStream oos = new ObjectOutputStream(fos);
         oos.writeObject(obj);
         oos.close();
      }
      catch (IOException ioe)
      {
         // Any I/O failure is reported only as false.
         return false;
      }
      return true;
   }

   /**
    * Deserializes an object from the given file.
    * @return The object read, or null on failure.
    */
   public static Object loadObject(String strFilePath)
   {
      Object obj = null;
      try (FileInputStream fis = new FileInputStream(strFilePath))
      {
         ObjectInputStream ois = new ObjectInputStream(fis);
         // Null on a missing file, an I/O error or an unknown class; callers cannot tell these
         // apart from a stored null.
         obj = ois.readObject();
         ois.close();
      }
      catch (IOException | ClassNotFoundException e)
      {
         obj = null;
      }

      return obj;
   }

   /**
    * Copies a raw resource to a new file; fails if the file already exists.
    * @return True on success, false otherwise.
    */
   public static boolean copyRawResource(Context context, int iInId, String strOutPath)
   {
      File fileOutput = new File(strOutPath);
      try
      {
         // False when the output already exists, so an existing file is never overwritten.
         if (!fileOutput.createNewFile())
         {
            return false;
         }
      }
      catch (IOException e1)
      {
         Logger.w(TAG, "Failed to create copy.", e1);
         return false;
      }

      FileOutputStream fos = null;
      try
      {
         fos = new FileOutputStream(fileOutput);
      }
      catch (FileNotFoundException e1)
      {
         Logger.e(TAG, "Failed to open output stream", e1);
         return false;
      }

      final Resources res = context.getResources();
      final InputStream is = res.openRawResource(iInId);
      final byte[] block = new byte[BUFFER_STREAM_SIZE];
      boolean bSuccess = true;
      try
      {
         while (true)
         {
            int length = is.read(block, 0, block.length);
            // -1 marks the end of the resource. A read may fill less than the buffer, so only
            // length bytes are written.
            if (length == -1)
            {
               break;
            }
            else
            {
               fos.write(block, 0, length);
            }
         }
         fos.flush();
      }
      catch (IOException e)
      {
         bSuccess = false;
         Logger.w(TAG, "Failed to copy raw resource.", e);
      }
      finally
      {
         try
         {
            fos.close();
            is.close();
         }
         catch (IOException e)
         {
            Logger.w(TAG, "Failed to close stream.", e);
         }
      }

      return bSuccess;
   }

   /**
    * Deletes all given files.
    * @return False if any file was missing or could not be deleted.
    */
   public static boolean deleteFiles(List<String> listStrPath)
   {
      boolean bSuccess = true;

      for (final String strPath : listStrPath)
      {
         final File file = new File(strPath);
         // A missing path counts as a failure. The loop continues past failures so every path is
         // attempted.
         if (!file.exists() || !file.delete())
         {
            final String err = String.format("Failed to delete file: %s", strPath);
            Logger.w(TAG, err);
            bSuccess = false;
         }
      }

      return bSuccess;
   }

   /**
    * Recursively lists the files under a directory matching any of the filters.
    */
   public static List<File> listFiles(File dir, List<RegexFileFilter> filters)
   {
      List<File> list = new ArrayList<>();

      File[] subDirs = dir.listFiles();
      // listFiles gives null when dir is not a directory or cannot be read; an empty list is
      // returned then.
      if (subDirs == null)
      {
         return list;
      }

      // Results from subdirectories come before this directory's own matches.
      for (File subDir : subDirs)
      {
         if (subDir.isDirectory())
         {
            list.addAll(listFiles(subDir, filters));
         }
      }
      // A file matching several filters is added once per filter. Directories whose names match
      // are included too.
      for (RegexFileFilter filter : filters)
      {
         File[] files = dir.listFiles(filter);
         for (File file : files)
         {
            list.add(file);
         }
      }

      return list;
   }
}
