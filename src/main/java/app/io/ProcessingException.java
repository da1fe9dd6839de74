/*
 * Unchecked error with a numeric code; wrapping another exception sets code 0 and takes that
 * exception's message, or its class name when the message is null.
 */
package app.io;

public class ProcessingException extends RuntimeException {

  public final int code;

  public ProcessingException(int code, String message) {
    super(message);
    this.code = code;
  }

  public ProcessingException(Exception cause) {
    super(describe(cause), cause);
    this.code = 0;
  }

  public static String describe(Exception ex)
  {
    return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
  }

}
