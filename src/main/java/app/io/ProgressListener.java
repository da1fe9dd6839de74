/*
 * Callback pair; the decoder test shows percent is -1 when the total length is zero.
 */
package app.io;

/**
 * Handed in by the caller to receive messages and progress.
 */
public interface ProgressListener {

  void onMessage(int messageType, String message);

  void onProgress(long bytesDone, int percent);

}
