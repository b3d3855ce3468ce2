// Stand-in for the shrunk Guava ListenableFuture: the future that a worker gives back. Nothing
// reads it here, so it has no members.
package d.d.c.a.a;

public interface a_2<V> {
}
