/*
 * Immutable holder that carries one string, fixed at construction.
 */
package app.ui;

public final class TextHolder {
  public final String text;

  public TextHolder(String text) {
    this.text = text;
  }
}
