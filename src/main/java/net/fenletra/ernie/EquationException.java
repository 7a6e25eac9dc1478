/*
 * Checked base exception for equation parsing and evaluation errors.
 */
package net.fenletra.ernie;

public class EquationException extends Exception {
  EquationException(String message) {
    super(message);
  }
}
