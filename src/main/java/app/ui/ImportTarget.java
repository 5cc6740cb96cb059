/*
 * Holds three untyped values that travel together. Each reader casts a slot back to the type its
 * builder stored, so what a slot means depends on who made the instance.
 */
package app.ui;

/**
 * Three-slot holder. For a knowledge file import (NavigationClickListener 10, result 9102) the
 * slots are the page container, the access token and the industry text; the gold overview keeps
 * a draw review in it as draw id, review id and review time.
 */
public final class ImportTarget {
    public final Object container;
    public final Object token;
    public final Object prompt;

    public ImportTarget(Object container, Object token, Object prompt) {
        this.container = container;
        this.token = token;
        this.prompt = prompt;
    }
}
