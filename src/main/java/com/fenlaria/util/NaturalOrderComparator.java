package com.fenlaria.util;

import java.util.Comparator;

/**
 * Compares filenames for alphabetization.
 *
 */
public class NaturalOrderComparator<T> implements Comparator<T>
{
   /**
    * Boolean that considers or not case sensitive comparisons.
    */
   private final boolean mIgnoreCase;

   /**
    * Constructor for the class.
    * @param ignoreCase Case sensitive comparisons or not.
    */
   public NaturalOrderComparator(boolean ignoreCase)
   {
      mIgnoreCase = ignoreCase;
   }

   @Override
   public int compare(T lhs, T rhs)
   {
      String lhsStr = convertToString(lhs);
      String rhsStr = convertToString(rhs);

      return compare(lhsStr, rhsStr, mIgnoreCase);
   }

   /**
    * Subclasses override this to compare on something other than toString().
    */
   protected String convertToString(T object)
   {
      return object.toString();
   }

   /**
    * Compares two objects for alphabetical order.
    * @param lhs Left object in the comparison.
    * @param rhs Right object in the comparison.
    * @param ignoreCase Case sensitive comparisons or not.
    * @return One of {-1, 0, 1} depending on the comparison.
    */
   public static int compare(Object lhs, Object rhs, boolean ignoreCase)
   {
      String lhsStr = lhs.toString();
      String rhsStr = rhs.toString();

      return compare(lhsStr, rhsStr, ignoreCase);
   }

   /**
    * Compares two strings for alphabetical order.
    * @param lhs Left string in the comparison.
    * @param rhs Right string in the comparison.
    * @param ignoreCase Case sensitive comparisons or not.
    * @return One of {-1, 0, 1} depending on the comparison.
    */
   public static int compare(String lhs, String rhs, boolean ignoreCase)
   {
      int thisMarker = 0;
      int thatMarker = 0;
      // Markers are pre-incremented, so the first index read is -1 + 1 = 0.
      final int thisIndex = -1;
      final int thatIndex = -1;

      while (true)
      {
         // Past the end, charAt yields '\0', which acts as the terminator for both strings.
         char thisChar = charAt(lhs, thisIndex + ++thisMarker);
         char thatChar = charAt(rhs, thatIndex + ++thatMarker);

         // Whitespace is skipped on both sides, so "a b" compares equal to "ab".
         while (Character.isSpaceChar(thisChar))
         {
            thisChar = charAt(lhs, thisIndex + ++thisMarker);
         }
         while (Character.isSpaceChar(thatChar))
         {
            thatChar = charAt(rhs, thatIndex + ++thatMarker);
         }

         if (Character.isDigit(thisChar) && Character.isDigit(thatChar))
         {
            int compareResult;

            // A leading zero on either side compares digit by digit. Otherwise the longer number
            // wins, e.g. "x2" < "x10", while "x02" < "x1" because '0' < '1'.
            boolean hasLeadingZero = (thisChar == '0' || thatChar == '0');
            String left = lhs.substring(thisIndex + thisMarker);
            String right = rhs.substring(thatIndex + thatMarker);
            compareResult = (hasLeadingZero
                  ? compareLeft(left, right)
                  : compareRight(left, right));

            // Equal numbers fall through, and scanning continues one character at a time.
            if (compareResult != 0)
            {
               return compareResult;
            }
         }

         // Both strings ended together, so they are equal. If only one ended, '\0' sorts below any
         // character and the shorter string comes first.
         if (thisChar == '\0' && thatChar == '\0')
         {
            return 0;
         }

         // Upper-casing both sides makes "a" and "A" equal when case is ignored.
         if (ignoreCase)
         {
            thisChar = Character.toUpperCase(thisChar);
            thatChar = Character.toUpperCase(thatChar);
         }
         if (thisChar < thatChar)
         {
            return -1;
         }
         if (thisChar > thatChar)
         {
            return 1;
         }
      }
   }

  /**
   * Obtains the character at a given index in a string, or the null character
   * if the index is not valid.
   * @param string String in question.
   * @param index Index to query.
   * @return Char at the given index, or the null character if the index is out
   * of bounds.
   */
   private static char charAt(String string, int index)
   {
      // The '\0' sentinel lets callers read past either end without bounds checks.
      return (index >= 0 && index < string.length() ? string.charAt(index) : '\0');
   }

   /**
    * Compares the leading digits of two strings one by one, left-to-right,
    * until a digit differs or a non-digit is reached.
    * @param left First string to compare.
    * @param right Second string to compare.
    * @return -1 if 'left' sorts before 'right', 0 if their leading digits are
    * equal, and +1 if 'left' sorts after 'right'.
    */
   private static int compareLeft(String left, String right)
   {
      int thisMarker = 0;
      int thatMarker = 0;
      final int thisIndex = -1;
      final int thatIndex = -1;

      while (true)
      {
         char thisChar = charAt(left, thisIndex + ++thisMarker);
         char thatChar = charAt(right, thatIndex + ++thatMarker);

         if (!Character.isDigit(thisChar) && !Character.isDigit(thatChar))
         {
            return 0;
         }
         // When all shared digits match, the shorter digit run sorts first.
         if (!Character.isDigit(thisChar))
         {
            return -1;
         }
         if (!Character.isDigit(thatChar))
         {
            return 1;
         }
         if (thisChar < thatChar)
         {
            return -1;
         }
         if (thisChar > thatChar)
         {
            return 1;
         }
      }
   }

   /**
    * Compares the leading numbers of two strings: the longer run of digits
    * wins, otherwise the first differing digit decides.
    * @param left First string to compare.
    * @param right Second string to compare.
    * @return -1 if 'left' holds the smaller number, 0 if both numbers are
    * equal, and +1 if 'left' holds the greater number.
    */
   private static int compareRight(String left, String right)
   {
      int result = 0;
      int thisMarker = 0;
      int thatMarker = 0;
      final int thisIndex = -1;
      final int thatIndex = -1;

      while (true)
      {
         // Unlike compare(), spaces are not skipped here; a space ends the digit run.
         char thisChar = charAt(left, thisIndex + ++thisMarker);
         char thatChar = charAt(right, thatIndex + ++thatMarker);

         if (!Character.isDigit(thisChar) && !Character.isDigit(thatChar))
         {
            return result;
         }
         else if (!Character.isDigit(thisChar))
         {
            // A shorter digit run is the smaller number regardless of its digits, e.g. "9" < "10".
            return -1;
         }
         else if (!Character.isDigit(thatChar))
         {
            return +1;
         }
         else if (thisChar < thatChar)
         {
            // Only the first differing digit is remembered, and it decides only when both runs end
            // together, e.g. "19" vs "20" gives -1.
            if (result == 0)
            {
               result = -1;
            }
         }
         else if (thisChar > thatChar)
         {
            if (result == 0)
            {
               result = 1;
            }
         }
         else if (thisChar == '\0' && thatChar == '\0')
         {
            return result;
         }
      }
   }
}
