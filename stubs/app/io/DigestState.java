// Stand-in for the product's crypto library, which can't be had: the running state that the ciphers
// share, worked through the JDK's HmacSHA256. A bare one has no Mac.
package app.io;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DigestState {

  public Mac mac;
  // bytes taken since the last finish
  public long count;
  public byte[] output = new byte[0];

  protected void key(byte[] key)
  {
    try
    {
      mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
    }
    catch (Exception e)
    {
      throw new CipherException(e);
    }
  }

  public void reset()
  {
    count = 0;
    if (mac != null)
      mac.reset();
  }

  public void update(byte[] buffer, int offset, int length)
  {
    mac.update(buffer, offset, length);
    count += length;
  }

  public void finish(byte[] buffer, int offset, int length)
  {
    update(buffer, offset, length);
    output = mac.doFinal();
    count = 0;
  }

}
