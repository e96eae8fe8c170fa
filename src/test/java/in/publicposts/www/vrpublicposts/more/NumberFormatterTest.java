/*
 * Checks the compact count format: plain digits below 1000, then one decimal with K from 1000, L
 * from 100000 and C from 10000000, and a NullPointerException on null. Each test pins the default
 * locale to US and restores the saved one afterwards, so the decimal point is always a dot.
 */
package in.publicposts.www.vrpublicposts.more;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NumberFormatterTest {

    private Locale savedLocale;

    @Before
    public void setUp() {
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
    }

    @Test
    public void formatCountShortensThousands() {
        assertEquals("1.5 K", NumberFormatter.formatCount(1500));
    }

    @Test
    public void formatCountStepsAtEachThreshold() {
        assertEquals("999", NumberFormatter.formatCount(999));
        assertEquals("1.0 K", NumberFormatter.formatCount(1000));
        // 99900 / 1000 gives 99.9 K and 9990000 / 100000 gives 99.9 L, so each unit runs up to
        // just below the next threshold.
        assertEquals("99.9 K", NumberFormatter.formatCount(99900));
        assertEquals("1.0 L", NumberFormatter.formatCount(100000));
        assertEquals("2.5 L", NumberFormatter.formatCount(250000));
        assertEquals("99.9 L", NumberFormatter.formatCount(9990000));
        assertEquals("1.0 C", NumberFormatter.formatCount(10000000));
        assertEquals("1.5 C", NumberFormatter.formatCount(15000000));
    }

    @Test(expected = NullPointerException.class)
    public void formatCountRejectsNull() {
        NumberFormatter.formatCount(null);
    }
}
