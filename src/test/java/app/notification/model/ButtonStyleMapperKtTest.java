/*
 * Checks that fromValue maps 1 to SECONDARY and 2 to TERTIARY. An unknown value such as -1 falls
 * back to PRIMARY.
 */
package app.notification.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ButtonStyleMapperKtTest {

    @Test
    public void mapsTheThreeValuesAndFallsBackToPrimary() {
        assertEquals(ButtonStyle.SECONDARY, ButtonStyleMapperKt.fromValue(1));
        assertEquals(ButtonStyle.TERTIARY, ButtonStyleMapperKt.fromValue(2));
        assertEquals(ButtonStyle.PRIMARY, ButtonStyleMapperKt.fromValue(-1));
    }
}
