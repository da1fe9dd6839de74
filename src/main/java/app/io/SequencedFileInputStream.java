/*
 * Reads one file, or a numbered run of files, as a single byte stream. When the name holds a run
 * of '?' after its first character, openFile swaps the run for a zero-padded index that counts up
 * from 0. read and available open the next file once the current one reports nothing available,
 * and the run ends at the first file that cannot be opened, after which reads return -1. mark,
 * reset, skip and markSupported act on the current file alone.
 */
package app.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class SequencedFileInputStream extends InputStream {

  public String pattern = "";
  public InputStream current;
  public boolean sequenced = false;
  /**
   * Index for the next file to open; openFile raises it after each substitution and lowers it back
   * when that file fails to open.
   */
  public int index = 0;

  public SequencedFileInputStream(String fileName) {
    super();
    this.pattern = fileName;
    openFile(pattern);
  }

  @Override
  public int available() throws IOException {
    if (sequenced && current.available() == 0) {
      openFile(pattern);
    }
    return (null == current ? 0 : current.available());
  }

  @Override
  public void close() throws IOException {
    if (null != current) current.close();
  }

  @Override
  public void mark(int readlimit) {
    current.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    return current.markSupported();
  }

  @Override
  public int read() throws IOException {
    if (sequenced && available() == 0) {
      openFile(pattern);
    }
    return (null == current ? -1 : current.read());
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    Objects.requireNonNull(b);
    // The (off + len) < 0 test catches int overflow of the sum.
    if (off < 0 || off > b.length || len < 0 || (off + len) > b.length || (off + len) < 0) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    }

    // Bytes are read one at a time so that a buffer fill can cross into the next file.
    int c = read();
    if (c == -1) {
      return -1;
    }
    b[off] = (byte)c;

    // An IOException after the first byte ends the fill and returns the count read so far, while
    // one on the first byte propagates.
    int i = 1;
    try {
      for (; i < len ; i++) {
        c = read();
        if (c == -1) {
          break;
        }
        b[off + i] = (byte)c;
      }
    } catch (IOException ee) {
    }
    return i;
  }

  @Override
  public void reset() throws IOException {
    current.reset();
  }

  @Override
  public long skip(long n) throws IOException {
    return current.skip(n);
  }

  public final void openFile(String fileName)
  {
    try
    {
      if (current != null)
        current.close();
    }
    catch (IOException ioex)
    {
      throw new ProcessingException(304,TextTable.decode(1448,20,7) + fileName + "\".");
    }
    // a run of '?' in the name is replaced by the zero-padded sequence index
    if (fileName.indexOf("?")>0)
    {
      sequenced = true;
      int startPos = fileName.indexOf("?");
      int numIndexChars = 0;
      for (int charIndex=startPos;charIndex<fileName.length();charIndex++)
      {
        if ('?'==fileName.charAt(charIndex)) numIndexChars += 1;
        else break;
      }
      // Example: index 7 with "???" gives "007"; an index longer than the run, such as 1234 with
      // "??", is kept whole.
      String indexStr = StringUtil.builder("").append(index).toString();
      while (numIndexChars > indexStr.length())
      {
        indexStr = StringUtil.concat("0",indexStr);
      }
      fileName = fileName.substring(0,startPos) + indexStr + fileName.substring(startPos+numIndexChars);
      index++;
    }
    File f = new File(fileName);
    boolean fileFound = f.exists();
    // For a sequenced name the index is already at least 1 here, so this check applies only to a
    // plain name.
    if (index == 0 && !fileFound)
    {
      throw new ProcessingException(4,TextTable.decode(1468,6,96) + fileName + TextTable.decode(1474,17,63));
    }
    try
    {
      current = new BufferedInputStream(new FileInputStream(fileName));
    }
    catch  (IOException ioex)
    {
      // A sequenced file that cannot be opened ends the run: current becomes null, sequencing
      // stops and the index is wound back.
      if (index>0)
      {
        current = null;
        sequenced = false;
        index--;
      }
      else
        throw new ProcessingException(4,TextTable.decode(1491,18,89) + fileName + TextTable.decode(1509,14,122));
    }
  }

}
