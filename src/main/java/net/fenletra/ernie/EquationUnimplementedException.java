/*
 * Equation error subtype; constructible only within this package.
 */
package net.fenletra.ernie;

public class EquationUnimplementedException extends EquationException {
  EquationUnimplementedException(String message) {
    super(message);
  }
}
