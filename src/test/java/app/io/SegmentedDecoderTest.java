/*
 * Drives SegmentedDecoder directly through transform, setMode, keyBuffer and property requests,
 * and compares outputs with each other rather than with fixed bytes. The constants are property
 * names and the two answers to a boolean query, built with the same Enc arguments the code uses so
 * they match whatever it yields. get sends a query and set sends a value as text. Each test starts
 * from a fresh decoder with no listener and no owner.
 */
package app.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class SegmentedDecoderTest {

  static final String PENDING = Enc.decode(31, 8, 63), COUNTER = Enc.decode(39, 11, 19),
      FLAG = Enc.decode(50, 31, 50), BASE = Enc.decode(81, 19, 67), ALT = Enc.decode(100, 15, 51),
      TRUE = Enc.decode(115, 4, 29), FALSE = Enc.decode(119, 5, 61);

  SegmentedDecoder d = new SegmentedDecoder(null, null);

  static byte[] b(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  String get(String name)
  {
    return d.readValue(new PropertyRequest(name));
  }

  void set(String name, Object value)
  {
    d.readValue(new PropertyRequest(name, String.valueOf(value)));
  }

  @Test
  public void blockModeBuffersUntilFinishAndStartsEachSegmentAfresh()
  {
    // A non-final call returns nothing yet; PENDING then reports the 6 bytes of "hello " held
    // back.
    assertEquals(0, d.transform(b("hello "), false).length);
    assertEquals("6", get(PENDING));
    byte[] split = d.transform(b("world"), true);
    // The default result is 32 bytes. Feeding "hello world" in one call must give the same bytes,
    // so finishing starts the next segment from an empty state.
    assertEquals(32, split.length);
    assertArrayEquals(split, d.transform(b("hello world"), true));
  }

  @Test
  public void keyedModeNeedsAKeyAndAppliesItEachSegment()
  {
    d.setMode(13);
    // With an empty keyBuffer, keyed mode 13 fails with code 0, the code that the wrapping
    // constructor sets.
    assertEquals(0, assertThrows(ProcessingException.class, () -> d.transform(b("x"), true)).code);
    d.keyBuffer.append(b("k"));
    byte[] first = d.transform(b("x"), true);
    // The same key and input give the same output, so the key is reapplied on each segment;
    // appending "2" makes the key k2 for the next one.
    assertArrayEquals(first, d.transform(b("x"), true));
    d.keyBuffer.append(b("2"));
    assertFalse(Arrays.equals(first, d.transform(b("x"), true)));
  }

  @Test
  public void counterRunsThroughASegmentAndTakesEffectAtTheNext()
  {
    d.setMode(17);
    // Mode 17 starts its counter at 1.
    assertEquals("1", get(COUNTER));
    byte[] one = d.transform(b("hello world"), true);
    d.transform(b("hello "), false);
    set(COUNTER, 5);
    // The new counter value is reported at once, but the segment under way still finishes like the
    // first one; only the next segment differs.
    assertEquals("5", get(COUNTER));
    assertArrayEquals(one, d.transform(b("world"), true));
    assertFalse(Arrays.equals(one, d.transform(b("hello world"), true)));
  }

  @Test
  public void setModeRebuildsAndRejectsUnknownModes()
  {
    byte[] two = d.transform(b("x"), true);
    d.transform(b("x"), false);
    d.setMode(3);
    // setMode discards the pending byte, and its output for x differs from the default mode's.
    assertEquals("0", get(PENDING));
    assertFalse(Arrays.equals(two, d.transform(b("x"), true)));
    ProcessingException e = assertThrows(ProcessingException.class, () -> d.setMode(99));
    // Unknown mode 99 gives code 101 with the message the decoder builds from Enc at that place.
    assertEquals(101, e.code);
    assertEquals(Enc.decode(297, 21, 38), e.getMessage());
  }

  @Test
  public void flagsChangeTheVariantAndRebuildOnlyWhenChanged()
  {
    byte[] plain = d.transform(b("x"), true);
    assertEquals(FALSE, get(ALT));
    set(ALT, true);
    assertEquals(TRUE, get(ALT));
    byte[] alt = d.transform(b("x"), true);
    assertFalse(Arrays.equals(plain, alt));
    // Setting ALT to the value it already has keeps the pending byte, while changing BASE rebuilds
    // and drops it, as PENDING shows.
    d.transform(b("x"), false);
    set(ALT, true);
    assertEquals("1", get(PENDING));
    assertEquals(FALSE, get(BASE));
    set(BASE, true);
    assertEquals(TRUE, get(BASE));
    assertEquals("0", get(PENDING));
    d.transform(b("x"), false);
    set(BASE, true);
    assertEquals("1", get(PENDING));
    // Finishing with an empty array still consumes the x left pending.
    byte[] base = d.transform(new byte[0], true);
    assertFalse(Arrays.equals(alt, base) || Arrays.equals(plain, base));
    set(ALT, false);
    // With BASE on, switching ALT off leaves this output unchanged.
    assertArrayEquals(base, d.transform(b("x"), true));

    set(FLAG, false);
    // FLAG answers plain "false", not one of the encoded answers BASE and ALT give.
    assertEquals("false", get(FLAG));
    // PENDING can only be queried: setting it throws, as does any unknown name.
    assertThrows(ProcessingException.class, () -> set(PENDING, 3));
    assertThrows(ProcessingException.class, () -> get("unknown"));
  }

  @Test
  public void progressAndMessagesReachTheListener()
  {
    List<String> seen = new ArrayList<>();
    d = new SegmentedDecoder(new ProgressListener() {
      public void onMessage(int messageType, String message)
      {
        seen.add(messageType + " " + message);
      }

      public void onProgress(long bytesDone, int percent)
      {
        seen.add(bytesDone + " " + percent);
      }
    }, null);
    d.totalLength = 200;
    // The total runs on: 150 of 200 gives 75%. 0 and -5 make no call. The next 100 brings the
    // total to 250, which is 125% capped to 100. With a zero total, the 251 bytes are reported
    // with percent -1.
    d.reportProgress(150);
    d.reportProgress(0);
    d.reportProgress(-5);
    d.reportProgress(100);
    d.totalLength = 0;
    d.reportProgress(1);
    d.onMessage(3, "m");
    assertEquals(Arrays.asList("150 75", "250 100", "251 -1", "3 m"), seen);
    // Without a listener, progress and messages are dropped without error.
    new SegmentedDecoder(null, null).reportProgress(1);
    new SegmentedDecoder(null, null).onMessage(1, "m");
  }

  @Test
  public void closeStreamClosesOnlyAnOwnedStream()
  {
    boolean[] closed = new boolean[1];
    ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]) {
      public void close()
      {
        closed[0] = true;
      }
    };
    d.inputStream = in;
    // A stream the decoder does not own stays open, but the field is still cleared.
    d.closeStream();
    assertFalse(closed[0]);
    assertNull(d.inputStream);
    d.inputStream = in;
    d.ownsStream = true;
    d.closeStream();
    assertTrue(closed[0]);
    assertNull(d.inputStream);
  }

}
