// Stand-in for the product's crypto library, which can't be had: keyed by the caller, then fed its
// name. The JDK refuses an empty key.
package app.io;

import java.nio.charset.StandardCharsets;

public class StreamCipher extends DigestState {

  public String name;

  public StreamCipher(String name) {
    this.name = name;
  }

  public void setKey(byte[] key)
  {
    key(key);
    mac.update(name.getBytes(StandardCharsets.UTF_8));
  }

}
