// Stand-in for the shrunk AndroidX SettableFuture: d() makes one, b(value) sets it, a(error) fails it.
package b.f.a;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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

    public boolean cancel(boolean mayInterrupt) {
        return future.cancel(mayInterrupt);
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    public boolean isDone() {
        return future.isDone();
    }

    public V get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
