/*
 * Static helpers: a StringBuilder seeded with text, and plain concatenation in which null joins as
 * "null".
 */
package app.io;

public final class StringUtil {

  public static StringBuilder builder(String start)
  {
    return new StringBuilder(start);
  }

  public static String concat(String first, String second)
  {
    return first + second;
  }

}
