// Stand-in for the product's crypto library, which can't be had: keyed by the name and the variant,
// so each mode and variant gives its own result.
package app.io;

import java.nio.charset.StandardCharsets;

public class BlockCipher extends DigestState {

  public BlockCipher(String name, int variant) {
    key((name + "/" + variant).getBytes(StandardCharsets.UTF_8));
  }

}
