/*
 * Checks that NotificationVariant.Alert uses the same icon as NotificationKind.Alert, and that
 * this differs from the Confirm variant's icon.
 */
package app.notification.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class NotificationVariantTest {

    @Test
    public void alertShowsTheAlertIconNotTheConfirmOne() {
        assertEquals(NotificationKind.Alert.getIconRes(), NotificationVariant.Alert.getIconRes());
        assertNotEquals(NotificationVariant.Confirm.getIconRes(), NotificationVariant.Alert.getIconRes());
    }
}
