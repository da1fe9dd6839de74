// Stand-in for the product's crypto library, which can't be had: the counter runs on by one per
// byte taken and is fed at finish, after the data, so splitting the input never changes the result
// unless the counter is set again within it. A reset returns it to the value last set.
package app.io;

import java.nio.ByteBuffer;

public class CounterBlockCipher extends BlockCipher {

  public int counter;
  public int start;

  public CounterBlockCipher(String name, int variant) {
    super(name, variant);
  }

  public void setCounter(int counter)
  {
    this.counter = start = counter;
  }

  @Override
  public void reset()
  {
    super.reset();
    counter = start;
  }

  @Override
  public void update(byte[] buffer, int offset, int length)
  {
    super.update(buffer, offset, length);
    counter += length;
  }

  @Override
  public void finish(byte[] buffer, int offset, int length)
  {
    update(buffer, offset, length);
    super.finish(ByteBuffer.allocate(4).putInt(counter).array(), 0, 4);
  }

}
