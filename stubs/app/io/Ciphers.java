// Stand-in for the product's crypto library, which can't be had: its factory and helpers. Every
// block cipher is a counter one, since the names that tell modes 17 to 20 apart are hidden.
package app.io;

public final class Ciphers {

  public static BlockCipher createBlockCipher(String name, int variant)
  {
    return new CounterBlockCipher(name, variant);
  }

  public static StreamCipher createStreamCipher(String name)
  {
    return new StreamCipher(name);
  }

  public static void setKey(StreamCipher cipher, byte[] key)
  {
    cipher.setKey(key);
  }

  public static byte[] takeOutput(DigestState state)
  {
    byte[] output = state.output;
    state.output = new byte[0];
    return output;
  }

  // the bytes waiting in the hash's unfinished 64-byte block
  public static int pendingBytes(DigestState state)
  {
    return (int)(state.count % 64);
  }

}
