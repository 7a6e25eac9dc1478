package net.fenletra.snowth;

/**
 * A fetch that no node could answer: the node was down, answered with an HTTP error, or sent
 * something that is not a list of rows.
 */
public class SnowthClientException extends Exception {
  private static final long serialVersionUID = 1L;

  SnowthClientException(String message) {
    super(message);
  }
  SnowthClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
