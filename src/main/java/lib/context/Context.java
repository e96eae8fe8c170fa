package lib.context;

/**
 * An immutable chain of values, each stored under a Key; withValue gives a new Context and leaves
 * this one as it is.
 */
public final class Context {
  public static final Context ROOT = new Context(null, null, null);

  private final Context parent;
  private final Key<?> key;
  private final Object value;

  private Context(Context parent, Key<?> key, Object value) {
    this.parent = parent;
    this.key = key;
    this.value = value;
  }

  public static <T> Key<T> key(String name) {
    return new Key<>(name);
  }

  public <V> Context withValue(Key<V> key, V value) {
    return new Context(this, key, value);
  }

  /**
   * Keys compare by identity, so two keys of the same name never see each other's values.
   */
  public static final class Key<T> {
    private final String name;

    Key(String name) {
      if (name == null) {
        throw new NullPointerException("name");
      }
      this.name = name;
    }

    /**
     * The value stored under this key in the given context or its parents, the latest first;
     * null when none is.
     */
    @SuppressWarnings("unchecked")
    public T get(Context context) {
      for (Context c = context; c != null; c = c.parent) {
        if (c.key == this) {
          return (T) c.value;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
