/*
 * Checks SequencedFileInputStream against real files in a JUnit temporary folder. A plain name
 * reads as one file, and a name with ?? reads part00, part01 and so on in order.
 */
package app.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequencedFileInputStreamTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  String write(String name, String text) throws IOException
  {
    return Files.write(dir.getRoot().toPath().resolve(name), text.getBytes(UTF_8)).toString();
  }

  @Test
  public void plainFileReadsBackThenEnds() throws IOException
  {
    try (SequencedFileInputStream in = new SequencedFileInputStream(write("a.bin", "abc")))
    {
      assertEquals('a', in.read());
      byte[] b = new byte[4];
      // Reading into b at offset 1 asks for 3 bytes but gets the 2 that remain; after the end both
      // read forms give -1.
      assertEquals(2, in.read(b, 1, 3));
      assertEquals("bc", new String(b, 1, 2, UTF_8));
      assertEquals(-1, in.read());
      assertEquals(-1, in.read(b));
      // Even at end of input, a range past the array (2 + 3 > 4) still throws.
      assertThrows(IndexOutOfBoundsException.class, () -> in.read(b, 2, 3));
    }
  }

  @Test
  public void numberedPartsReadInOrderUntilTheFirstMissing() throws IOException
  {
    write("part00.bin", "ab");
    write("part01.bin", "cd");
    // part02 is missing, so part03 is never read and the result stops at abcd.
    write("part03.bin", "zz");
    try (SequencedFileInputStream in = new SequencedFileInputStream(new File(dir.getRoot(), "part??.bin").getPath()))
    {
      assertEquals("abcd", new String(in.readAllBytes(), UTF_8));
    }
  }

  @Test
  public void missingPlainFileThrowsCode4()
  {
    String name = new File(dir.getRoot(), "missing.bin").getPath();
    // A missing plain file fails in the constructor with a ProcessingException of code 4.
    assertEquals(4, assertThrows(ProcessingException.class, () -> new SequencedFileInputStream(name)).code);
  }

}
