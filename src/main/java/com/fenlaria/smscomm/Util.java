package com.fenlaria.smscomm;

import android.database.Cursor;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	
	/**
	 * Compare two dates.  Takes into account that one or both dates might be
	 * in milliseconds and the other in nanoseconds.
	 * 
	 * @param dateOne  First date
	 * @param dateTwo  Second date
	 * @return         dateOne - dateTwo
	 */
	public static int compareDates(long dateOne, long dateTwo) {
		// A difference beyond ±2,000,000,000 would not fit in an int, so it is scaled down by 10^9
		// and only the sign and rough size survive. For example, a diff of 5,000,000,000 returns
		// 5, while a diff of 1,500 returns 1,500.
		final long diff = dateOne - dateTwo;
		if (diff > 2000000000 || diff < -2000000000)
			return (int)(diff / 1000000000);
		return (int)diff;
	}
	
	public static int getInt(Cursor cursor, String name) {
		return cursor.getInt(cursor.getColumnIndex(name));
	}
	public static String getString(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndex(name));
	}
	public static long getLong(Cursor cursor, String name) {
		return cursor.getLong(cursor.getColumnIndex(name));
	}
	
	// replace unicode digits by latin digits
	public static String replaceUnicodeDigits(String address) {
	    StringBuilder builder = new StringBuilder(address.length());
	    for (char c : address.toCharArray()) {
	        int digit = Character.digit(c, 10);
	        if (digit != -1) {
	            builder.append(digit);
	        } else {
	            builder.append(c);
	        }
	    }
	    return builder.toString();
	}
	
	/**
	 * An Annotation with key "number" wins over the raw text between start and end. A "Name
	 * <addr>" value is then reduced to the address of its first RFC 822 token.
	 */
	private static String getNumberAt(Spanned sp, int start, int end) {
        String number = getFieldAt("number", sp, start, end);
        number = replaceUnicodeDigits(number);

        if (!TextUtils.isEmpty(number)) {
            // Check to see if this is a display name followed by a number
            int pos = number.indexOf('<');

            if (pos >= 0) {
                int pos2 = number.indexOf('>');

                // Tokenizing happens only when a '<' comes before the first '>'. Otherwise the
                // text is returned untouched.
                if (pos2 >= 0 && pos < pos2) {
                	Rfc822Token[] recipients =
                		Rfc822Tokenizer.tokenize(number);

                	if (recipients.length != 0)
                		number = recipients[0].getAddress();
                }
            }
        }

        return number;
    }
	
	/**
	 * Returns the end offset of the first Annotation span within the range, not its length, or 0
	 * when there is none.
	 */
	private static int getSpanLength(Spanned sp, int start, int end) {
        Annotation[] annotations = sp.getSpans(start, end, Annotation.class);

        return annotations.length > 0 ? sp.getSpanEnd(annotations[0]) : 0; 
    }
    
    private static String getFieldAt(String field,
    		Spanned sp, int start, int end) {
        Annotation[] annotations = sp.getSpans(start, end, Annotation.class);
        String result = getAnnotation(annotations, field);

        if (TextUtils.isEmpty(result)) {
            result = TextUtils.substring(sp, start, end);
        }

		return result;
	}

	/**
	 * The first annotation whose key matches wins. Returns "" when no key matches, so callers fall
	 * back to the raw text.
	 */
	private static String getAnnotation (Annotation[] annotations, String key) {
		int len = annotations.length;

		for (int i = 0; i < len; i++) {
			if (annotations[i].getKey().equals(key)) {
				return annotations[i].getValue();
			}
		}

		return "";
	}

	/**
	 * Splits on ',' or ';' and drops spaces right after a separator. The input is a plain String,
	 * so no Annotations exist and each field is its raw text. For example, "a, b;;c" gives [a, b,
	 * c], because the empty field between ";;" is skipped.
	 */
	public static List<String> getNumbers(String address) {
        // first, get a spannable
        Spanned sp = new SpannableString(address);
        
        // then, determine the length
        int len = sp.length();

        List<String> numbersList = new ArrayList<String>();

        int start = 0;
        int i = 0;
        while (i < len + 1) {
            char c;

            // A virtual ',' past the end flushes the last field.
            if (i == len) {
                c = ',';
            } else {
                c = sp.charAt(i);
            }
            
            if (!(c == ',' || c == ';')) {
                i++;
                continue;
            }

            if (i > start) {
                numbersList.add(getNumberAt(sp, start, i));

                // calculate the recipients total length. This is so if the name contains
                // commas or semis, we'll skip over them.
                int spanLen = getSpanLength(sp, start, i);
                if (spanLen > i) {
                    i = spanLen;
                }
            }

            i++;

            while (i < len && sp.charAt(i) == ' ') {
                i++;
            }

            start = i;
        }
        return numbersList;
    }
	
	/**
	 * Take a number such as "Foo <foo@mail.example>" and normalize it to the
	 * part with the email address.
	 * @param address
	 * @return  if address contains an email address, extract it, else address
	 */
    public static String extractAddrSpec(String address) {
        // The whole string must be an optional display name (quoted, or free of <, > and ")
        // followed by <addr-spec>. Group 2 is the part inside the angle brackets.
        Pattern NAME_ADDR_EMAIL_PATTERN =
        		Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

        if (match.matches()) {
            return match.group(2);
        }
        return address;
    }

	/**
	 * Return true if the address is a valid Email address.
	 */
	public static boolean isEmailAddress(String address) {
		boolean valid = false;
		if (!TextUtils.isEmpty(address)) {
			String s = extractAddrSpec(address);
			Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
			valid = match.matches();
		}
		return valid;
	}
	
	public static boolean containsEmail(String number) {
        // The '@' check avoids splitting strings that cannot hold an email address.
        if (TextUtils.indexOf(number, '@') != -1) {
            // Possibly could contain an email address.
            // Go through each part of the number to see if it contains
            // an email address or not.
            List<String> numberParts = Util.getNumbers(number);
            for (String part : numberParts) {
                if (Util.isEmailAddress(part)) {
                    return true;
                }
            }
        }
        return false;
    }

	/*
	 * Return true if the number is a valid phone number.
	 */
	public static boolean isPhoneNumber(String number) {
		boolean valid = false;
		if (!TextUtils.isEmpty(number)) {
			Matcher match = Patterns.PHONE.matcher(number);
			valid = match.matches();
		}
		return valid;
	}
}
