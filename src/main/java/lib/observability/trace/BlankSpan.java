package lib.observability.trace;

/**
 * The span that stands when none is stored: it records nothing.
 */
public final class BlankSpan extends Span {
  public static final BlankSpan INSTANCE = new BlankSpan();

  private BlankSpan() {
  }

  @Override
  public String toString() {
    return "BlankSpan";
  }
}
