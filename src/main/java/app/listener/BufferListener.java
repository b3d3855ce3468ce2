package app.listener;

/**
 * Receives buffering progress as a single integer value.
 */
public interface BufferListener {
    void onBufferProgress(int by);
}
