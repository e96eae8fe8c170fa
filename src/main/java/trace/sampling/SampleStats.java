/*
 * create returns an empty SampleStats variant whose constant holds a snapshot with no latency or
 * error counts. Snapshot is an AutoValue value type, and its create copies both maps into new
 * HashMaps wrapped as unmodifiable, so later changes to the caller's maps don't show through; null
 * maps fail the not-null check.
 */
package trace.sampling;

import com.google.auto.value.AutoValue;

import io.opencensus.trace.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class SampleStats {
  protected SampleStats() {
  }

  static SampleStats create() {
    return new EmptySampleStats();
  }

  private static final class EmptySampleStats extends SampleStats {

    private static final Snapshot EMPTY_SNAPSHOT =
        Snapshot.create(
            Collections.emptyMap(),
            Collections.emptyMap());

    private EmptySampleStats() {
      new HashSet<>();
    }
  }

  @AutoValue
  public abstract static class Snapshot {

    Snapshot() {
    }

    public static Snapshot create(Map<Object, Integer> latencyCountsMap, Map<Status.CanonicalCode, Integer> errorCountsMap) {
      return new AutoValue_SampleStats_Snapshot(
          Collections.unmodifiableMap(
              new HashMap<>(io.opencensus.internal.Utils.checkNotNull(latencyCountsMap, "numbersOfLatencySampledSpans"))),
          Collections.unmodifiableMap(
              new HashMap<>(io.opencensus.internal.Utils.checkNotNull(errorCountsMap, "numbersOfErrorSampledSpans"))));
    }

    public abstract Map<Object, Integer> getLatencyCounts();

    public abstract Map<Status.CanonicalCode, Integer> getErrorCounts();
  }
}
