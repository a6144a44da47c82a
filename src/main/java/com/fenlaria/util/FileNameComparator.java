package com.fenlaria.util;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two files based on their names.
 *
 */
public class FileNameComparator implements Comparator<File>
{
   /**
    * Flag for considering uppercase or lowercase.
    */
   private boolean mCaseSensitive;

   /**
    * Flag for taking into account if files are directories or normal files, with
    * main priority on directories.
    */
   private boolean mDirectoriesFirst;

   /**
    * Constructor for the class, initializing all conditions to true.
    */
   public FileNameComparator()
   {
      // Defaults: case-sensitive comparison, with directories sorted before files.
      mCaseSensitive = true;
      mDirectoriesFirst = true;
   }

   @Override
   public int compare(File lhs, File rhs)
   {
      // A directory always sorts before a file regardless of name. Two entries of the same kind
      // fall through to the name comparison.
      if(mDirectoriesFirst)
      {
         if(lhs.isDirectory() && !rhs.isDirectory())
         {
            return -1;
         }
         else if(!lhs.isDirectory() && rhs.isDirectory())
         {
            return 1;
         }
      }

      String lhsName = lhs.getName();
      String rhsName = rhs.getName();
      // The static comparator takes an ignore-case flag, the inverse of this class's field.
      boolean ignoreCase = !mCaseSensitive;

      // Natural order, so "file2" sorts before "file10".
      return NaturalOrderComparator.compare(lhsName, rhsName, ignoreCase);
   }

   /**
    * Getter method for the 'case sensitive' flag.
    * @return True if comparisons are case sensitive, false otherwise.
    */
   public boolean isCaseSensitive()
   {
      return mCaseSensitive;
   }

   /**
    * Setter method for the 'case sensitive' flag.
    * @param caseSensitive Whether the comparator is using case sensitive
    * comparisons or not.
    */
   public void setCaseSensitive(boolean caseSensitive)
   {
      mCaseSensitive = caseSensitive;
   }

   /**
    * Getter method for the 'directories first' flag.
    * @return True if comparisons are moving directories over files, false
    * otherwise.
    */
   public boolean isPuttingDirectoryFirst()
   {
      return mDirectoriesFirst;
   }

   /**
    * Setter method for the 'directories first' flag.
    * @param directoriesFirst Whether the comparator is putting files or directories over each
    * other.
    */
   public void setPuttingDirectoriesFirst(boolean directoriesFirst)
   {
      mDirectoriesFirst = directoriesFirst;
   }
}
