/*
 * Checks Version as three parts from 0 to 255 held in one int. CURRENT_VERSION prints as 1.3.31,
 * and its hashCode, 66335, equals 1×65536 + 3×256 + 31. compareTo orders by major, then minor,
 * then patch, which the packed value also does, so 1.2.255 sorts below 1.3.31. Parts outside 0 to
 * 255 and a null argument to compareTo throw.
 */
package version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void currentVersionPacksIntoOneInt() {
		assertEquals("1.3.31", Version.CURRENT_VERSION.toString());
		assertEquals(66335, Version.CURRENT_VERSION.hashCode());
		assertEquals(new Version(1, 3, 31), Version.CURRENT_VERSION);
	}

	@Test
	public void compareToOrdersByMajorThenMinorThenPatch() {
		Version current = Version.CURRENT_VERSION;
		assertTrue(current.compareTo(new Version(1, 3, 32)) < 0);
		assertTrue(current.compareTo(new Version(1, 4, 0)) < 0);
		assertTrue(current.compareTo(new Version(2, 0, 0)) < 0);
		assertTrue(current.compareTo(new Version(1, 2, 255)) > 0);
		assertEquals(0, current.compareTo(new Version(1, 3, 31)));
		// The largest and smallest allowed versions still compare the right way round.
		assertTrue(new Version(255, 255, 255).compareTo(new Version(0, 0, 0)) > 0);
	}

	@Test(expected = NullPointerException.class)
	public void compareToRejectsNull() {
		Version.CURRENT_VERSION.compareTo(null);
	}

	@Test
	public void equalsAndHashCodeFollowAllThreeParts() {
		assertEquals(new Version(1, 3, 31).hashCode(), new Version(1, 3, 31).hashCode());
		// Parts count by position, so the same numbers in other places make a different version.
		assertNotEquals(new Version(1, 3, 31), new Version(1, 31, 3));
		assertNotEquals(new Version(1, 3, 31), new Version(3, 1, 31));
		assertNotEquals(Version.CURRENT_VERSION, "1.3.31");
		assertNotEquals(Version.CURRENT_VERSION, null);
	}

	@Test(expected = IllegalArgumentException.class)
	public void partAbove255IsRejected() {
		new Version(1, 256, 0);
	}

	@Test(expected = IllegalArgumentException.class)
	public void negativePartIsRejected() {
		new Version(1, 3, -1);
	}
}
