/*
 * Checks that CurrentSpanUtils.getCurrentSpan reads the span stored under CONTEXT_KEY in a gRPC
 * Context: it returns that same instance, BlankSpan.INSTANCE when nothing is stored, and
 * NullPointerException for a null context.
 */
package trace.context;

import static org.junit.Assert.assertSame;

import io.grpc.Context;
import io.opencensus.trace.Annotation;
import io.opencensus.trace.AttributeValue;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.EndSpanOptions;
import io.opencensus.trace.Link;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanContext;
import java.util.Map;
import org.junit.Test;

public class CurrentSpanUtilsTest {

  @Test
  public void getCurrentSpanReturnsTheStoredSpan() {
    // Only the abstract methods are overridden, as no-ops, since the test checks identity alone.
    Span span = new Span(SpanContext.INVALID, null) {
      @Override
      public void addAnnotation(String description, Map<String, AttributeValue> attributes) {}

      @Override
      public void addAnnotation(Annotation annotation) {}

      @Override
      public void addLink(Link link) {}

      @Override
      public void end(EndSpanOptions options) {}
    };
    // withValue returns a new context and leaves ROOT unchanged, so ROOT still holds no span for
    // the blank test.
    Context context = Context.ROOT.withValue(CurrentSpanUtils.CONTEXT_KEY, span);
    assertSame(span, CurrentSpanUtils.getCurrentSpan(context));
  }

  @Test
  public void getCurrentSpanIsBlankWhenNoneIsStored() {
    assertSame(BlankSpan.INSTANCE, CurrentSpanUtils.getCurrentSpan(Context.ROOT));
  }

  @Test(expected = NullPointerException.class)
  public void getCurrentSpanRejectsNullContext() {
    CurrentSpanUtils.getCurrentSpan(null);
  }
}
