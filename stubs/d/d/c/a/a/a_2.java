// Stand-in for the shrunk Guava ListenableFuture: a Future that a worker gives back.
package d.d.c.a.a;

import java.util.concurrent.Future;

public interface a_2<V> extends Future<V> {
}
