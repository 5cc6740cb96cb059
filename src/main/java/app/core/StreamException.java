/*
 * An IOException subclass that carries only a message.
 */
package app.core;

import java.io.IOException;

public final class StreamException
extends IOException {
    public StreamException(String message) {
        super(message);
    }
}
