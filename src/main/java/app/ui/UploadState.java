/*
 * Volatile fields let upload progress written on one thread be read on another.
 */
package app.ui;

public final class UploadState {
    public volatile int status = 0;
    public volatile String url = "";
    public volatile String message = "";
    public volatile long startedAt = 0;
}
