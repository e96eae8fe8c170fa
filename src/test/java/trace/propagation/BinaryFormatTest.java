/*
 * Checks that BinaryFormat.getInstance() returns one shared instance whose format ignores content:
 * any bytes read as SpanContext.INVALID, writing gives an empty array, and null either way throws
 * NullPointerException.
 */
package trace.propagation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.opencensus.trace.SpanContext;
import org.junit.Test;

public class BinaryFormatTest {

  @Test
  public void blankFormatReadsInvalidAndWritesNothing() throws Exception {
    BinaryFormat format = BinaryFormat.getInstance();
    assertSame(format, BinaryFormat.getInstance());
    assertSame(SpanContext.INVALID, format.fromBytes(new byte[] {0, 1, 2}));
    assertEquals(0, format.toBytes(SpanContext.INVALID).length);
  }

  @Test(expected = NullPointerException.class)
  public void fromBytesRejectsNull() throws Exception {
    BinaryFormat.getInstance().fromBytes(null);
  }

  @Test(expected = NullPointerException.class)
  public void toBytesRejectsNull() {
    BinaryFormat.getInstance().toBytes(null);
  }
}
