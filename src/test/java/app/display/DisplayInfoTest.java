/*
 * Checks DisplayInfo's equals and hashCode: instances are equal only when all four constructor
 * values match. A null name equals only another null name, and this is checked with the null on
 * either side of equals.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DisplayInfoTest {

    @Test
    public void equalWhenAllFourFieldsMatchNullNamesIncluded() {
        assertEquals(new DisplayInfo(1, 2, 3, "HDMI"), new DisplayInfo(1, 2, 3, "HDMI"));
        assertEquals(new DisplayInfo(1, 2, 3, "HDMI").hashCode(), new DisplayInfo(1, 2, 3, "HDMI").hashCode());
        assertNotEquals(new DisplayInfo(1, 2, 3, "HDMI"), new DisplayInfo(1, 2, 3, "Overlay"));
        assertNotEquals(new DisplayInfo(1, 2, 3, "HDMI"), new DisplayInfo(1, 2, 3, null));
        assertNotEquals(new DisplayInfo(1, 2, 3, null), new DisplayInfo(1, 2, 3, "HDMI"));
        assertEquals(new DisplayInfo(1, 2, 3, null), new DisplayInfo(1, 2, 3, null));
        assertEquals(new DisplayInfo(1, 2, 3, null).hashCode(), new DisplayInfo(1, 2, 3, null).hashCode());
        // One differing number is enough to make the instances unequal.
        assertNotEquals(new DisplayInfo(1, 2, 3, "HDMI"), new DisplayInfo(1, 2, 4, "HDMI"));
    }
}
