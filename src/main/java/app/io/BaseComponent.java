/*
 * Holds the owner and one boolean flag that readValue both reports and sets; subclasses supply
 * onMessage.
 */
package app.io;

/**
 * Base of the components: keeps the owner and answers the one base property, MODE_BASE.
 */
public abstract class BaseComponent {

  public Object owner;
  public boolean MODE_BASE = false;

  public BaseComponent(Object owner) {
    this.owner = owner;
  }

  public String readValue(PropertyRequest request)
  {
    if (!request.is(Enc.decode(81, 19, 67)))
      throw new ProcessingException(102, StringUtil.concat("Unknown property ", request.name));
    if (request.isQuery)
      return Enc.decode(MODE_BASE ? 115 : 119, MODE_BASE ? 4 : 5, MODE_BASE ? 29 : 61);
    // Boolean.parseBoolean turns any value other than true, in any case, into false, including
    // null.
    MODE_BASE = request.booleanValue();
    return "";
  }

  public abstract void onMessage(int messageType, String message);

}
