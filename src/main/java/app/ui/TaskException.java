/*
 * Checked exception that carries only a message and adds no fields or behavior.
 */
package app.ui;

public final class TaskException extends Exception {
    public TaskException(String message) {
        super(message);
    }
}
