/*
 * Looks up the span stored in a gRPC Context under CONTEXT_KEY and returns the shared blank span
 * when none is set; a null context fails the not-null check.
 */
package trace.context;

import io.grpc.Context;
import io.opencensus.internal.Utils;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.Span;

public final class CurrentSpanUtils {
  @Deprecated
  public static final Context.Key<Span> CONTEXT_KEY = Context.key("opencensus-trace-span-key");

  public static Span getCurrentSpan(Context context) {
    Span span = CONTEXT_KEY.get(Utils.checkNotNull(context, "context"));
    return span == null ? BlankSpan.INSTANCE : span;
  }
}
