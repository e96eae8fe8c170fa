package lib.observability.trace;

/**
 * A span of traced work, as kept in a Context by trace.context.CurrentSpanUtils.
 */
public abstract class Span {
  protected Span() {
  }
}
