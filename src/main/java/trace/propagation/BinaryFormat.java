/*
 * Defines conversion between span contexts and bytes; getInstance returns a shared no-op
 * implementation that turns any non-null bytes into the invalid span context and encodes any
 * context as an empty array.
 */
package trace.propagation;

import io.opencensus.trace.SpanContext;

public abstract class BinaryFormat {
  static final BlankBinaryFormat INSTANCE = new BlankBinaryFormat();

  static BinaryFormat getInstance() {
    return INSTANCE;
  }

  public abstract SpanContext fromBytes(byte[] bytes) throws SpanContextParseException;

  public abstract byte[] toBytes(SpanContext spanContext);

  private static final class BlankBinaryFormat extends BinaryFormat {
    @Override
    public SpanContext fromBytes(byte[] bytes) {
      io.opencensus.internal.Utils.checkNotNull(bytes, "bytes");
      return SpanContext.INVALID;
    }

    @Override
    public byte[] toBytes(SpanContext spanContext) {
      io.opencensus.internal.Utils.checkNotNull(spanContext, "spanContext");
      return new byte[]{};
    }
  }
}
