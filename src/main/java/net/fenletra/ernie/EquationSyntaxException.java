/*
 * Raised by the parser for malformed, truncated or trailing input.
 */
package net.fenletra.ernie;

public class EquationSyntaxException extends EquationException {
  EquationSyntaxException(String message) {
    super(message);
  }
}
