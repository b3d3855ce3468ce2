// Stand-in for the shrunk AndroidX SettableFuture: d() makes one, b(value) sets it, a(error) fails it;
// each answers whether it settled the future.
package b.f.a;

import java.util.concurrent.CompletableFuture;

public final class d_2<V> implements d.d.c.a.a.a_2<V> {
    private final CompletableFuture<V> future = new CompletableFuture<>();

    public static <V> d_2<V> d() {
        return new d_2<>();
    }

    public boolean b(V value) {
        return future.complete(value);
    }

    public boolean a(Throwable error) {
        return future.completeExceptionally(error);
    }
}
