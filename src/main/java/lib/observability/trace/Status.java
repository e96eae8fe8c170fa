package lib.observability.trace;

/**
 * The outcome of a span; its CanonicalCode keys the error counts of trace.sampling.SampleStats.
 */
public final class Status {
  private Status() {
  }

  public enum CanonicalCode {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
    PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
    UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
  }
}
