/*
 * A checked exception that carries only a message, so every caller must catch or declare it.
 */
package barcode;

/**
 * Thrown when the image cannot hold a code, e.g. it is too small to search.
 */
public final class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
