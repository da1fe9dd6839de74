// Stand-in for the product's crypto library, which can't be had: wraps the JDK exception behind a
// failure.
package app.io;

public class CipherException extends RuntimeException {

  public CipherException(Exception cause) {
    super(cause);
  }

}
