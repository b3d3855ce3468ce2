package app.listener;

/**
 * Told the id of each recorder that PlayerRegistry unregisters.
 */
public interface BufferListener {
    void onRecorderRemoved(int recorderId);
}
