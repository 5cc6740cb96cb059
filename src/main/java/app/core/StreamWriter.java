/*
 * Interface for code that writes its content to a given OutputStream.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
    void writeTo(OutputStream out) throws IOException;
}
