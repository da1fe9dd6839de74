// Stand-in for the product's second hidden string table: like Enc, it decodes nothing and returns
// the placeholder that names the offset.
package app.io;

public final class TextTable {

  public static String decode(int offset, int length, int key)
  {
    return Enc.decode(offset, length, key);
  }

}
