/*
 * Only the one-argument constructor marks a query; the two-argument one leaves isQuery false even
 * when the value is null.
 */
package app.io;

/**
 * A property name and, for a set, its value. A request without a value is a query.
 */
public class PropertyRequest {

  public String name;
  public String value;
  public boolean isQuery;

  public PropertyRequest(String name) {
    this.name = name;
    this.isQuery = true;
  }

  public PropertyRequest(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Throws NullPointerException if this request's name is null.
   */
  public boolean is(String name)
  {
    return this.name.equals(name);
  }

  public int intValue()
  {
    // Throws NumberFormatException on a null or non-numeric value, whereas booleanValue gives
    // false.
    return Integer.parseInt(value);
  }

  public boolean booleanValue()
  {
    return Boolean.parseBoolean(value);
  }

}
