/*
 * A checked exception with no message and no cause, so only its type carries information.
 */
package app.ui;

public final class ProcessingException extends Exception {
    public ProcessingException() {
        super();
    }
}
