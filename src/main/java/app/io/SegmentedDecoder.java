/*
 * Decrypts data segment by segment with a cipher chosen by a numeric mode, and keeps the whole
 * engine in one mutable object. The mode picks either a block cipher, built with a variant taken
 * from MODE_BASE and useAltMode, or a stream cipher. openCurrentCipher builds it and sets the
 * state field. transform then feeds buffers through it, keys the cipher or applies the counter at
 * the start of each segment, and resets it after a final call so the next segment starts fresh.
 * Changing the mode, MODE_BASE or useAltMode rebuilds the cipher, and progress and messages go to
 * an optional listener.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

public class SegmentedDecoder extends BaseComponent {

  public BlockCipher blockCipher;
  public StreamCipher streamCipher;
  /**
   * Optional; stays null when the constructor's first argument is not a ProgressListener, and then
   * messages and progress reports are dropped.
   */
  public ProgressListener listener = null;
  public InputStream inputStream = null;

  public ByteAccumulator inputBuffer = new ByteAccumulator();

  public DigestState digest = new DigestState();
  public ByteAccumulator outputBuffer = new ByteAccumulator();
  /**
   * Holds the key given to the stream cipher at the start of each segment, so it must be filled
   * before the first transform of a segment in modes 10 to 16.
   */
  public ByteAccumulator keyBuffer = new ByteAccumulator();

  public int mode;
  public boolean useAltMode = false;
  public boolean ownsStream = false;

  /**
   * Expected byte total used for percent reporting; 0 or less means the total is unknown.
   */
  public long totalLength;
  public long bytesDone;

  // States
  // 0 = block cipher, reset
  // 1 = stream cipher reset
  // 2 = stream cipher keyed
  // 3 = stream cipher updated
  // 4 = block cipher updated

  public int state;
  public boolean active;
  public boolean lastFlag;
  /**
   * Start value applied to the counter of modes 17 to 20; defaults to 1.
   */
  public int counter;
  // set once the counter is applied to the block cipher's current segment
  public boolean counterSet;

  /**
   * Starts in mode 2, a block-cipher mode, so state ends at 0 with empty buffers and no input
   * stream. closeStream here only drops the reference, since ownsStream is still false.
   */
  public SegmentedDecoder(Object listener, Object owner) {
    super(owner);
    if (listener instanceof ProgressListener)
      this.listener = (ProgressListener)listener;
    mode = 2;
    openCurrentCipher();
    keyBuffer.clear();
    digest.reset();
    inputBuffer.clear();
    outputBuffer.clear();
    closeStream();
    totalLength = 0;
    bytesDone = 0;
    state = 0;
    active = true;
    lastFlag = true;
    counter = 1;
  }

  public void openCurrentCipher()
  {
    blockCipher = null;
    streamCipher = null;
    // variant passed to the block cipher factory
    int variant = MODE_BASE ? 2 : useAltMode ? 3 : 1;
    try
    {
      // Modes 10 to 16 build a stream cipher and return at once in state 1, so the key is set on
      // the next transform. Every other listed mode builds a block cipher and goes on to the reset
      // below.
      switch (mode)
      {
      case 0:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(124, 4, 112), variant);
        break;
      case 1:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(128, 6, 50), variant);
        break;
      case 2:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(134, 6, 115), variant);
        break;
      case 3:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(140, 6, 14), variant);
        break;
      case 4:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(146, 6, 55), variant);
        break;
      case 5:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(172, 3, 83), variant);
        break;
      case 6:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(175, 3, 2), variant);
        break;
      case 7:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(178, 3, 78), variant);
        break;
      case 8:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(181, 9, 33), variant);
        break;
      case 9:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(190, 7, 58), variant);
        break;
      case 10:
        streamCipher = Ciphers.createStreamCipher(Enc.decode(197, 7, 15));
        streamCipher.reset();
        state = 1;
        return;
      case 11:
        streamCipher = Ciphers.createStreamCipher(Enc.decode(217, 8, 60));
        streamCipher.reset();
        state = 1;
        return;
      case 12:
        streamCipher = Ciphers.createStreamCipher(Enc.decode(255, 10, 84));
        streamCipher.reset();
        state = 1;
        return;
      case 13:
        streamCipher = Ciphers.createStreamCipher(Enc.decode(225, 10, 33));
        streamCipher.reset();
        state = 1;
        return;
      case 14:
        streamCipher = Ciphers.createStreamCipher(Enc.decode(235, 10, 36));
        streamCipher.reset();
        state = 1;
        return;
      case 15:
        streamCipher = Ciphers.createStreamCipher(Enc.decode(245, 10, 3));
        streamCipher.reset();
        state = 1;
        return;
      case 16:
        streamCipher = Ciphers.createStreamCipher(Enc.decode(204, 13, 13));
        streamCipher.reset();
        state = 1;
        return;
      case 17:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(265, 8, 3), variant);
        break;
      case 18:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(273, 8, 41), variant);
        break;
      case 19:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(281, 8, 91), variant);
        break;
      case 20:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(289, 8, 14), variant);
        break;
      case 21:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(152, 10, 60), variant);
        break;
      case 22:
        blockCipher = Ciphers.createBlockCipher(Enc.decode(162, 10, 15), variant);
        break;
      default:
        // An unknown mode leaves both cipher fields null.
        state = 0;
        throw new ProcessingException(101, Enc.decode(297, 21, 38));
      }
      // A fresh block cipher starts its segment with the counter not yet applied.
      blockCipher.reset();
      state = 0;
      counterSet = false;
    }
    catch (CipherException e)
    {
      // Both fields null means the factory call itself failed. Otherwise the cipher was built and
      // its reset failed, and each case gets its own message.
      if (blockCipher == null && streamCipher == null)
        throw new ProcessingException(101, Enc.decode(338, 21, 11));
      throw new ProcessingException(101, Enc.decode(318, 20, 115));
    }
  }

  public final void closeStream()
  {
    try
    {
      // A stream is closed only when this object owns it, but the finally block drops the
      // reference in every case.
      if (ownsStream)
        if (null != inputStream)
          inputStream.close();
    }
    catch (IOException ex)
    {
      throw new ProcessingException(304, Enc.decode(390, 19, 19));
    }
    finally
    {
      inputStream = null;
    }
  }

  @Override
  public String readValue(PropertyRequest request)
  {
    // Only a query is answered here. A set of this property falls to the last branch and on to the
    // base class.
    if (request.is(Enc.decode(31, 8, 63)) && request.isQuery)
    {
      return StringUtil.builder("").append(pendingCount()).toString();
    }
    if (request.is(Enc.decode(39, 11, 19)))
    {
      if (request.isQuery)
      {
        return StringUtil.builder("").append(counter).toString();
      }
      else
      {
        // Only stored here. It takes effect when the next segment starts for modes 17 to 20,
        // without rebuilding the cipher.
        counter = request.intValue();
        return "";
      }
    }
    if (request.is(Enc.decode(50, 31, 50)))
    {
      if (request.isQuery)
      {
        return StringUtil.builder("").append(lastFlag).toString();
      }
      else
      {
        lastFlag = request.booleanValue();
        return "";
      }
    }
    else if (request.is(Enc.decode(81, 19, 67)))
    {
      if (!request.isQuery)
      {
        // Setting MODE_BASE to its current value skips the rebuild. Any other set falls through to
        // openCurrentCipher, because the variant depends on it.
        if (MODE_BASE == request.booleanValue()) return "";
        // The base class handles the new value first, then control drops to openCurrentCipher
        // below.
        super.readValue(request);
      }
      else
      {
        return super.readValue(request);
      }
    }
    else if (request.is(Enc.decode(100, 15, 51)))
    {
      if (request.isQuery)
      {
        return Enc.decode(useAltMode ? 115 : 119, useAltMode ? 4 : 5, useAltMode ? 29 : 61);
      }
      boolean m = request.booleanValue();
      // An unchanged flag returns without a rebuild, so a segment in progress survives.
      if (m == useAltMode) return "";
      useAltMode = m;
    }
    else
    {
      return super.readValue(request);
    }
    // Reached only by a changed MODE_BASE or useAltMode. The rebuild resets the state and replaces
    // the old cipher along with any data it held.
    openCurrentCipher();
    return "";
  }

  @Override
  public void onMessage(int messageType, String message)
  {
    if (listener != null)
      listener.onMessage(messageType, message);
  }

  public void reportProgress(long increment)
  {
    // Zero or negative increments are ignored and the listener is not called.
    if (increment <= 0L)
      return;
    bytesDone += increment;
    // -1 tells the listener the percent is unknown. Example: totalLength 400 and bytesDone 150
    // give 15000 / 400 = 37, and a bytesDone past the total is capped at 100.
    int percent = -1;
    if (totalLength > 0L)
    {
      percent = (int)((bytesDone * 100L) / totalLength);
      if (percent > 100)
        percent = 100;
    }
    if (listener != null)
      listener.onProgress(bytesDone, percent);
  }

  /**
   * Returns output only on a final call. A non-final call only feeds the cipher and returns an
   * empty array, because outputBuffer is cleared at entry and filled only after finish.
   */
  public byte[] transform(byte[] buffer, boolean isFinal)
  {
    int length = buffer.length;
    outputBuffer.clear();
    try
    {
      // State 4 or 3 means the previous segment was finished, so the cipher is reset before this
      // buffer starts a new segment.
      if (4 == state)
      {
        blockCipher.reset();
        state = 0;
        counterSet = false;
      }
      else if (3 == state)
      {
        streamCipher.reset();
        state = 1;
      }
    }
    catch (CipherException ex)
    {
      throw new ProcessingException(ex);
    }
    if (1 == state)
    {
      try
      {
        // The key is read from keyBuffer once per segment; later calls in state 2 skip this.
        Ciphers.setKey(streamCipher, keyBuffer.toByteArray());
      }
      catch (CipherException uex)
      {
        throw new ProcessingException(uex);
      }
      state = 2;
    }
    else if (0 == state && !counterSet)
    {
      // The cipher's counter is set on the first call of a segment only, so updates within it
      // carry on from where it stands.
      if (mode <= 20 && mode >= 17)
        ((CounterBlockCipher)blockCipher).setCounter(counter);
      counterSet = true;
    }

    // finish moves the cipher to its finished state, 3 or 4, which the next call turns back into a
    // reset.
    if (isFinal)
    {
      try
      {
        if (state == 2)
        {
          streamCipher.finish(buffer, 0, length);
          outputBuffer.append(Ciphers.takeOutput(streamCipher));
          state = 3;
        }
        else
        {
          blockCipher.finish(buffer, 0, length);
          outputBuffer.append(Ciphers.takeOutput(blockCipher));
          state = 4;
        }
      }
      catch (Exception ex)
      {
        throw new ProcessingException(0, ProcessingException.describe(ex));
      }
    }
    else
    {
      try
      {
        if (state == 2)
          streamCipher.update(buffer, 0, length);
        else
          blockCipher.update(buffer, 0, length);
      }
      catch (Exception ex)
      {
        throw new ProcessingException(0, ProcessingException.describe(ex));
      }
    }
    return outputBuffer.toByteArray();
  }

  /**
   * Rebuilds the cipher right away. An unknown value throws and leaves both cipher fields null.
   */
  public void setMode(int value)
  {
    mode = value;
    openCurrentCipher();
  }

  /**
   * States 0 and 4 belong to block modes and 1 to 3 to stream modes, so the query goes to
   * whichever cipher the mode built.
   */
  public int pendingCount()
  {
    return Ciphers.pendingBytes((state == 0 || state == 4) ? blockCipher : streamCipher);
  }

}
