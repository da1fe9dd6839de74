/*
 * Growable byte buffer whose clear and append map to ByteArrayOutputStream's reset and writeBytes.
 */
package app.io;

import java.io.ByteArrayOutputStream;

public class ByteAccumulator extends ByteArrayOutputStream {

  public void clear()
  {
    reset();
  }

  public void append(byte[] bytes)
  {
    writeBytes(bytes);
  }

}
