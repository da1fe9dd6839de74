// Stand-in for the product's hidden string table: it decodes nothing and returns a placeholder
// that names the offset, so equal places stay equal and different ones differ.
package app.io;

public final class Enc {

  public static String decode(int offset, int length, int key)
  {
    return "[" + offset + "]";
  }

}
