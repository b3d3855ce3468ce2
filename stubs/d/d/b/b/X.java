// Stand-in for ExoPlayer's renderers factory (shrunk name).
package d.d.b.b;

public interface X {
    T[] a(android.os.Handler eventHandler, Object videoListener, Object audioListener, Object textOutput,
          Object metadataOutput, Object drmSessionManager);
}
