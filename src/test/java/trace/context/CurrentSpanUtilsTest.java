package trace.context;

import static org.junit.Assert.assertSame;

import lib.context.Context;
import lib.observability.trace.BlankSpan;
import lib.observability.trace.Span;
import org.junit.Test;

public class CurrentSpanUtilsTest {

  @Test
  public void getCurrentSpanReturnsTheStoredSpan() {
    Span span = new Span() {};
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
