package lib.observability.trace;

/**
 * The identity of a span as it is carried between processes; INVALID is the one that names no span.
 */
public final class SpanContext {
  public static final SpanContext INVALID = new SpanContext();

  private SpanContext() {
  }
}
