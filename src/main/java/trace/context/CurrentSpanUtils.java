package trace.context;

import lib.context.Context;
import lib.observability.internal.Checks;
import lib.observability.trace.BlankSpan;
import lib.observability.trace.Span;

public final class CurrentSpanUtils {
  @Deprecated
  public static final Context.Key<Span> CONTEXT_KEY = Context.key("opencensus-trace-span-key");

  /**
   * Never returns null: with no span stored under CONTEXT_KEY, BlankSpan.INSTANCE is returned.
   */
  public static Span getCurrentSpan(Context context) {
    Span span = CONTEXT_KEY.get(Checks.checkNotNull(context, "context"));
    return span == null ? BlankSpan.INSTANCE : span;
  }
}
