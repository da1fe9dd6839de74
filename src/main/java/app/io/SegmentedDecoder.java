package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps one cipher picked by mode: a block cipher, or for modes 10 to 16 a stream cipher. Input is
 * passed in with update calls and output is collected only at finish.
 */
public class SegmentedDecoder extends BaseComponent {

  public BlockCipher mainStream;
  public StreamCipher altStream;
  public ProgressListener listener = null;
  public InputStream inputStream = null;

  public ByteAccumulator inputBuffer = new ByteAccumulator();

  public DigestState digest = new DigestState();
  public ByteAccumulator outputBuffer = new ByteAccumulator();
  public ByteAccumulator keyBuffer = new ByteAccumulator();

  public int mode;
  public boolean useAltMode = false;
  public boolean ownsStream = false;

  public long totalLength;
  public long bytesDone;

  // States
  // 0 = main stream, reset
  // 1 = alt stream reset
  // 2 = alt stream keyed
  // 3 = alt stream updated
  // 4 = main stream updated

  public int state;
  public boolean active;
  public boolean lastFlag;
  public int lastCount;
  // set once the counter is applied to the block cipher's current segment
  public boolean counterSet;

  public SegmentedDecoder(Object printer, Object owner) {
    super(owner);
    if (printer instanceof ProgressListener)
      this.listener = (ProgressListener)printer;
    mode = 2;
    openCurrentStream();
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
    lastCount = 1;
  }

  public void openCurrentStream()
  {
    // Both are cleared so only the cipher for the current mode is non-null. pendingCount picks
    // between them by state.
    mainStream = null;
    altStream = null;
    // variant passed to the block cipher factory
    int c4 = MODE_BASE ? 2 : useAltMode ? 3 : 1;
    try
    {
      // Stream modes return with state 1, so the key is applied on the next transform. Block modes
      // fall through to reset and state 0. Any other value throws and leaves both ciphers null.
      switch (mode)
      {
      case 0:
        mainStream = Ciphers.createBlockCipher(Enc.decode(124, 4, 112), c4);
        break;
      case 1:
        mainStream = Ciphers.createBlockCipher(Enc.decode(128, 6, 50), c4);
        break;
      case 2:
        mainStream = Ciphers.createBlockCipher(Enc.decode(134, 6, 115), c4);
        break;
      case 3:
        mainStream = Ciphers.createBlockCipher(Enc.decode(140, 6, 14), c4);
        break;
      case 4:
        mainStream = Ciphers.createBlockCipher(Enc.decode(146, 6, 55), c4);
        break;
      case 5:
        mainStream = Ciphers.createBlockCipher(Enc.decode(172, 3, 83), c4);
        break;
      case 6:
        mainStream = Ciphers.createBlockCipher(Enc.decode(175, 3, 2), c4);
        break;
      case 7:
        mainStream = Ciphers.createBlockCipher(Enc.decode(178, 3, 78), c4);
        break;
      case 8:
        mainStream = Ciphers.createBlockCipher(Enc.decode(181, 9, 33), c4);
        break;
      case 9:
        mainStream = Ciphers.createBlockCipher(Enc.decode(190, 7, 58), c4);
        break;
      case 10:
        altStream = Ciphers.createStreamCipher(Enc.decode(197, 7, 15));
        altStream.reset();
        state = 1;
        return;
      case 11:
        altStream = Ciphers.createStreamCipher(Enc.decode(217, 8, 60));
        altStream.reset();
        state = 1;
        return;
      case 12:
        altStream = Ciphers.createStreamCipher(Enc.decode(255, 10, 84));
        altStream.reset();
        state = 1;
        return;
      case 13:
        altStream = Ciphers.createStreamCipher(Enc.decode(225, 10, 33));
        altStream.reset();
        state = 1;
        return;
      case 14:
        altStream = Ciphers.createStreamCipher(Enc.decode(235, 10, 36));
        altStream.reset();
        state = 1;
        return;
      case 15:
        altStream = Ciphers.createStreamCipher(Enc.decode(245, 10, 3));
        altStream.reset();
        state = 1;
        return;
      case 16:
        altStream = Ciphers.createStreamCipher(Enc.decode(204, 13, 13));
        altStream.reset();
        state = 1;
        return;
      case 17:
        mainStream = Ciphers.createBlockCipher(Enc.decode(265, 8, 3), c4);
        break;
      case 18:
        mainStream = Ciphers.createBlockCipher(Enc.decode(273, 8, 41), c4);
        break;
      case 19:
        mainStream = Ciphers.createBlockCipher(Enc.decode(281, 8, 91), c4);
        break;
      case 20:
        mainStream = Ciphers.createBlockCipher(Enc.decode(289, 8, 14), c4);
        break;
      case 21:
        mainStream = Ciphers.createBlockCipher(Enc.decode(152, 10, 60), c4);
        break;
      case 22:
        mainStream = Ciphers.createBlockCipher(Enc.decode(162, 10, 15), c4);
        break;
      default:
        state = 0;
        throw new ProcessingException(101, Enc.decode(297, 21, 38));
      }
      mainStream.reset();
      state = 0;
      counterSet = false;
    }
    catch (CipherException e)
    {
      // If neither cipher was created, the factory failed. Otherwise reset failed, which gets a
      // different message.
      if (mainStream == null && altStream == null)
        throw new ProcessingException(101, Enc.decode(338, 21, 11));
      throw new ProcessingException(101, Enc.decode(318, 20, 115));
    }
  }

  public final void closeStream()
  {
    try
    {
      // A stream is closed only if this object owns it. The finally block drops the reference even
      // when close throws.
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
  public String readValue(PropertyRequest stack)
  {
    if (stack.is(Enc.decode(31, 8, 63)) && stack.isQuery)
    {
      return StringUtil.builder("").append(pendingCount()).toString();
    }
    if (stack.is(Enc.decode(39, 11, 19)))
    {
      if (stack.isQuery)
      {
        return StringUtil.builder("").append(lastCount).toString();
      }
      else
      {
        // Only stored here. It takes effect when the next segment starts for modes 17 to 20,
        // without rebuilding the cipher.
        lastCount = stack.intValue();
        return "";
      }
    }
    if (stack.is(Enc.decode(50, 31, 50)))
    {
      if (stack.isQuery)
      {
        return StringUtil.builder("").append(lastFlag).toString();
      }
      else
      {
        lastFlag = stack.booleanValue();
        return "";
      }
    }
    else if (stack.is(Enc.decode(81, 19, 67)))
    {
      if (!stack.isQuery)
      {
        // Setting MODE_BASE to its current value skips the rebuild. Any other set falls through to
        // openCurrentStream, because the variant depends on it.
        if ((MODE_BASE == stack.booleanValue())) return "";
        super.readValue(stack);
      }
      else
      {
        return super.readValue(stack);
      }
    }
    else if (stack.is(Enc.decode(100, 15, 51)))
    {
      if (stack.isQuery)
      {
        return Enc.decode(useAltMode ? 115 : 119, useAltMode ? 4 : 5, useAltMode ? 29 : 61);
      }
      boolean m = stack.booleanValue();
      // An unchanged value skips the rebuild, which would discard any partial segment.
      if ((m == useAltMode)) return "";
      useAltMode = m;
    }
    else
    {
      return super.readValue(stack);
    }
    // Reached only after MODE_BASE or useAltMode changed. The cipher is rebuilt with the new
    // variant.
    openCurrentStream();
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
    // Zero or negative increments are ignored and not reported.
    if (increment <= 0L)
      return;
    bytesDone += increment;
    // Stays -1 when the total length is unknown. For example, 150 of 200 bytes gives 75, capped at
    // 100.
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

  public byte[] transform(byte[] buffer, boolean isDecryption)
  {
    int length = buffer.length;
    outputBuffer.clear();
    try
    {
      // A finish leaves state 3 or 4. The cipher is reset here so the next segment starts fresh.
      if ((4 == state))
      {
        mainStream.reset();
        state = 0;
        counterSet = false;
      }
      else if ((3 == state))
      {
        altStream.reset();
        state = 1;
      }
    }
    catch (CipherException ex)
    {
      throw new ProcessingException(ex);
    }
    if ((1 == state))
    {
      try
      {
        // The stream cipher is keyed from keyBuffer on its first use after each reset. keyBuffer
        // must be filled before then.
        Ciphers.setKey(altStream, keyBuffer.toByteArray());
      }
      catch (CipherException uex)
      {
        throw new ProcessingException(uex);
      }
      state = 2;
    }
    else if ((0 == state) && !counterSet)
    {
      // The counter is set from lastCount on the first call of a segment only, so updates within
      // it carry on from where the counter stands.
      if (mode <= 20 && mode >= 17)
        ((CounterBlockCipher)mainStream).setCounter(lastCount);
      counterSet = true;
    }

    if (isDecryption)
    {
      try
      {
        if ((state == 2))
        {
          altStream.finish(buffer, 0, length);
          outputBuffer.append(Ciphers.takeOutput(altStream));
          state = 3;
        }
        else
        {
          mainStream.finish(buffer, 0, length);
          outputBuffer.append(Ciphers.takeOutput(mainStream));
          // State 4 marks the block cipher as finished, so the next call resets it.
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
        if ((state == 2))
          altStream.update(buffer, 0, length);
        else
          mainStream.update(buffer, 0, length);
      }
      catch (Exception ex)
      {
        throw new ProcessingException(0, ProcessingException.describe(ex));
      }
    }
    // Empty after an update call, because output is taken only at finish.
    return outputBuffer.toByteArray();
  }

  public void setMode(int value)
  {
    mode = value;
    // Any change rebuilds the cipher and drops buffered input.
    openCurrentStream();
  }

  public int pendingCount()
  {
    // States 0 and 4 use the block cipher. States 1 to 3 use the stream cipher.
    return Ciphers.pendingBytes(((state == 0) || (state == 4)) ? mainStream : altStream);
  }

}
