/*
 * Stand-in for GeckoView (not served by any registry reachable here): a one-shot result. It settles
 * once, with a value or an exception; accept runs at once when it has settled, else when it does.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T value);
    }

    private final List<Runnable> waiting = new ArrayList<>();
    private boolean settled;
    private T value;
    private Throwable exception;

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        settle(value, null);
    }

    public void completeExceptionally(Throwable exception) {
        settle(null, exception);
    }

    private void settle(T settledValue, Throwable settledException) {
        if (settled) throw new IllegalStateException("GeckoResult already settled");
        settled = true;
        value = settledValue;
        exception = settledException;
        List<Runnable> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable listener : ready) listener.run();
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onException) {
        Runnable listener = () -> {
            if (exception == null) {
                if (onValue != null) onValue.accept(value);
            } else if (onException != null) {
                onException.accept(exception);
            }
        };
        if (settled) listener.run();
        else waiting.add(listener);
    }
}
