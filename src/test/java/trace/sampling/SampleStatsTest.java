/*
 * Checks SampleStats.Snapshot.create: the snapshot keeps its own copies of the latency and error
 * count maps, so later changes to the sources don't show; it hands them out read-only and rejects
 * a null map with NullPointerException.
 */
package trace.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import io.opencensus.trace.Status;
import org.junit.Test;

public class SampleStatsTest {

  @Test
  public void snapshotCopiesTheMaps() {
    Map<Object, Integer> latency = new HashMap<>();
    latency.put("10ms", 3);
    Map<Status.CanonicalCode, Integer> errors = new HashMap<>();
    errors.put(Status.CanonicalCode.UNKNOWN, 2);

    SampleStats.Snapshot snapshot = SampleStats.Snapshot.create(latency, errors);
    // Changing the sources after create must leave the snapshot with one latency bucket and two
    // UNKNOWN errors.
    latency.put("1s", 1);
    errors.clear();

    assertEquals(1, snapshot.getLatencyCounts().size());
    assertEquals(Integer.valueOf(3), snapshot.getLatencyCounts().get("10ms"));
    assertEquals(Integer.valueOf(2), snapshot.getErrorCounts().get(Status.CanonicalCode.UNKNOWN));
  }

  @Test
  public void snapshotMapsAreReadOnly() {
    SampleStats.Snapshot snapshot = SampleStats.Snapshot.create(new HashMap<>(), new HashMap<>());
    try {
      snapshot.getLatencyCounts().put("10ms", 1);
      // Reached only if put succeeds; the catch below takes the expected
      // UnsupportedOperationException.
      throw new AssertionError("latency counts changed");
    } catch (UnsupportedOperationException expected) {
    }
    try {
      snapshot.getErrorCounts().put(Status.CanonicalCode.ABORTED, 1);
      throw new AssertionError("error counts changed");
    } catch (UnsupportedOperationException expected) {
    }
    // The refused put left the map empty.
    assertTrue(snapshot.getErrorCounts().isEmpty());
  }

  @Test(expected = NullPointerException.class)
  public void snapshotRejectsNullMap() {
    SampleStats.Snapshot.create(new HashMap<>(), null);
  }
}
