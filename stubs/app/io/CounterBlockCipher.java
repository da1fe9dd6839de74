// Stand-in for the product's crypto library, which can't be had: the counter is fed at finish,
// after the data, so splitting the input never changes the result.
package app.io;

import java.nio.ByteBuffer;

public class CounterBlockCipher extends BlockCipher {

  public int counter;

  public CounterBlockCipher(String name, int variant) {
    super(name, variant);
  }

  public void setCounter(int counter)
  {
    this.counter = counter;
  }

  @Override
  public void finish(byte[] buffer, int offset, int length)
  {
    update(buffer, offset, length);
    super.finish(ByteBuffer.allocate(4).putInt(counter).array(), 0, 4);
  }

}
