package com.fenlaria.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Filters out files using a given Regex pattern.
 *
 */
public class RegexFileFilter implements FileFilter
{
  /**
   * Pattern used to filter.
   */
  private final Pattern mPattern;

  /**
   * Constructor of the FileFilter, initializing mPattern.
   * @param pattern Regex used to filter.
   */
  public RegexFileFilter(String pattern)
  {
      // Compiled once per filter. An invalid pattern throws PatternSyntaxException here.
      mPattern = Pattern.compile(pattern);
  }

  @Override
  public boolean accept(File pathname)
  {
     // find() matches anywhere in the name, so "txt" accepts both "a.txt" and "txtfile". Only the
     // name is tested, not the parent path.
     return mPattern.matcher(pathname.getName()).find();
  }
}
