/*
 * Adapts a Runnable to a Consumer by running it at once on the calling thread.
 */
package app.ui;

import java.util.function.Consumer;

public final class RunnableConsumer implements Consumer<Runnable> {
    public RunnableConsumer() {
    }

    @Override
    public final void accept(Runnable value) {
        value.run();
    }
}
