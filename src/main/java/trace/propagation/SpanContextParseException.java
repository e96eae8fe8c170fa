/*
 * Checked exception that fromBytes implementations declare for bytes they cannot parse.
 */
package trace.propagation;

public final class SpanContextParseException extends Exception {
  private static final long serialVersionUID = 0L;
}
