/*
 * Streams the input in 4096-byte chunks into the decoder without finishing, and reports each chunk
 * as progress. It then finishes with an empty array and prints what that final call returns. Mode
 * and key are set before any data flows, and the decoder owns the stream, so closeStream closes
 * it.
 */
import app.io.ProgressListener;
import app.io.SegmentedDecoder;
import app.io.SequencedFileInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Does the caller's part: feeds one file, or numbered parts such as part??.bin, through
 * SegmentedDecoder and prints the result in hex. Usage: HashParts NAME [MODE [KEY]]
 */
public class HashParts {

  public static void main(String[] args) throws Exception
  {
    SegmentedDecoder decoder = new SegmentedDecoder(new ProgressListener() {
      public void onMessage(int messageType, String message)
      {
        System.out.println("message " + messageType + ": " + message);
      }

      public void onProgress(long bytesDone, int percent)
      {
        System.out.println("progress " + bytesDone + " bytes, " + percent + "%");
      }
    }, null);
    // setMode must come before the first transform, because the decoder test shows that it drops
    // pending input.
    if (args.length > 1)
      decoder.setMode(Integer.parseInt(args[1]));
    if (args.length > 2)
      decoder.keyBuffer.append(args[2].getBytes(StandardCharsets.UTF_8));
    decoder.inputStream = new SequencedFileInputStream(args[0]);
    decoder.ownsStream = true;
    // If no file has exactly this name, as with a part?? pattern, File.length gives 0 and progress
    // then reports percent -1.
    decoder.totalLength = new File(args[0]).length();
    byte[] chunk = new byte[4096];
    int n;
    while ((n = decoder.inputStream.read(chunk)) > 0)
    {
      // copyOf trims a short last read so that stale bytes from the previous chunk are not fed in;
      // results of non-final calls are dropped.
      decoder.transform(Arrays.copyOf(chunk, n), false);
      decoder.reportProgress(n);
    }
    byte[] result = decoder.transform(new byte[0], true);
    decoder.closeStream();
    StringBuilder hex = new StringBuilder();
    // %02x on a byte prints its unsigned value, so -1 becomes ff.
    for (byte b : result)
      hex.append(String.format("%02x", b));
    System.out.println(hex);
  }

}
