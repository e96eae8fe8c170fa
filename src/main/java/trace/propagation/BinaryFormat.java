package trace.propagation;

import lib.observability.trace.SpanContext;

public abstract class BinaryFormat {
  static final BlankBinaryFormat INSTANCE = new BlankBinaryFormat();

  /**
   * Every call returns the same shared blank instance.
   */
  static BinaryFormat getInstance() {
    return INSTANCE;
  }

  public abstract SpanContext fromBytes(byte[] bytes) throws SpanContextParseException;

  public abstract byte[] toBytes(SpanContext spanContext);

  private static final class BlankBinaryFormat extends BinaryFormat {
    @Override
    public SpanContext fromBytes(byte[] bytes) {
      lib.observability.internal.Checks.checkNotNull(bytes, "bytes");
      return SpanContext.INVALID;
    }

    @Override
    public byte[] toBytes(SpanContext spanContext) {
      lib.observability.internal.Checks.checkNotNull(spanContext, "spanContext");
      return new byte[]{};
    }
  }
}
