package lib.observability.internal;

public final class Checks {
  private Checks() {
  }

  /**
   * Returns the reference when it is not null; else throws a NullPointerException with the message.
   */
  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }
}
