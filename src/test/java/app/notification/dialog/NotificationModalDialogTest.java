/*
 * Robolectric tests of NotificationModalDialog through TestDialog, a subclass with fixed texts and
 * an image. Its actions record whether the dialog was still showing when they ran. Each
 * ModalLayout is shown through the activity's fragment manager. The tests check the inflated
 * views, that a tap runs only that button's action while the dialog is up and then removes it, and
 * that vertical layouts widen both buttons to fit the longest label.
 */
package app.notification.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.notification.NotificationViewIds;
import app.notification.model.ModalAction;
import app.notification.model.ModalLayout;

@RunWith(RobolectricTestRunner.class)
public class NotificationModalDialogTest {

    /**
     * The class is public and static so the fragment machinery can create it. layout and
     * primaryText are set before show, because the overrides read them when the view is built.
     */
    public static class TestDialog extends NotificationModalDialog {
        /**
         * The drawable is kept in a field so the test can check that the ImageView holds this very
         * instance.
         */
        final Drawable image = new ColorDrawable(0xFF00FF00);
        final List<String> ran = new ArrayList<>();
        ModalLayout layout;
        String primaryText = "Refund";

        @Override public ModalLayout getNotificationModalType() { return layout; }
        @Override public Drawable getImageDrawable() { return image; }
        @Override public String getTitleText() { return "Refund sale?"; }
        @Override public String getDescriptionText() { return "The card is credited."; }
        @Override public String getPrimaryButtonText() { return primaryText; }
        @Override public String getSecondaryButtonText() { return "Cancel"; }
        /**
         * Each action records whether the dialog is showing at the moment it runs, which proves
         * the action runs before the dismissal.
         */
        @Override public ModalAction getPrimaryButtonAction() { return () -> ran.add("primary, showing " + getDialog().isShowing()); }
        @Override public ModalAction getSecondaryButtonAction() { return () -> ran.add("secondary, showing " + getDialog().isShowing()); }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Shows a new TestDialog with the default texts.
     */
    private TestDialog show(ModalLayout layout) {
        return show(new TestDialog(), layout);
    }

    private TestDialog show(TestDialog dialog, ModalLayout layout) {
        dialog.layout = layout;
        // The layout's name doubles as the fragment tag.
        dialog.show(activity.getFragmentManager(), layout.name());
        // show only commits a transaction; executing it now attaches the fragment, so getView and
        // getDialog are ready on return.
        activity.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsLayoutAndTextsAndATapRunsTheActionThenDismisses() {
        for (ModalLayout layout : ModalLayout.values()) {
            TestDialog dialog = show(layout);
            View view = dialog.getView();
            // The layouts differ in the button row's orientation and, when destructive, the title colour.
            LinearLayout row = (LinearLayout) view.findViewById(NotificationViewIds.positiveButton).getParent();
            // Layout names starting with VERTICAL must give a vertical row, and the name serves as
            // the failure message.
            assertEquals(layout.name(), layout.name().startsWith("VERTICAL") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, row.getOrientation());
            // Destructive layouts give the title a red colour; the others give it near-black.
            assertEquals(layout.name(), layout.name().endsWith("DESTRUCTIVE") ? 0xFFC62828 : 0xFF1A1A1A,
                    ((TextView) view.findViewById(NotificationViewIds.modalTitle)).getCurrentTextColor());
            assertSame(dialog.image, ((ImageView) view.findViewById(NotificationViewIds.modalImage)).getDrawable());
            assertEquals("Refund sale?", text(view, NotificationViewIds.modalTitle));
            assertEquals("The card is credited.", text(view, NotificationViewIds.modalDescription));
            assertEquals("Refund", text(view, NotificationViewIds.positiveButton));
            assertEquals("Cancel", text(view, NotificationViewIds.negativeButton));

            // The dialog is kept before the click because it is checked after the fragment has
            // gone.
            Dialog shown = dialog.getDialog();
            view.findViewById(NotificationViewIds.positiveButton).performClick();
            // Idling runs the work the click posts, including the dismissal, before the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the primary action ran, and it ran while the dialog was still up.
            assertEquals(List.of("primary, showing true"), dialog.ran);
            assertFalse(shown.isShowing());
            // Dismissal removes the fragment as well as hiding the window.
            assertFalse(dialog.isAdded());
        }
    }

    @Test
    public void verticalDialogIsAtLeastAsWideAsItsLongestButtonLabel() {
        for (ModalLayout layout : new ModalLayout[] {ModalLayout.VERTICAL, ModalLayout.VERTICAL_DESTRUCTIVE}) {
            TestDialog dialog = new TestDialog();
            // A long label makes the buttons need more width than a short one would.
            dialog.primaryText = "Remind me again tomorrow morning, please";
            View view = show(dialog, layout).getView();
            // Idling lets any posted layout pass run before the widths are read.
            shadowOf(Looper.getMainLooper()).idle();
            TextView primary = view.findViewById(NotificationViewIds.positiveButton);
            // The needed width is the text's width plus total left and right padding, which
            // includes any compound drawables and their padding.
            float label = primary.getPaint().measureText(dialog.primaryText) + primary.getTotalPaddingLeft() + primary.getTotalPaddingRight();
            assertTrue(layout.name() + ": " + primary.getWidth() + " < " + label, primary.getWidth() >= label);
            // The secondary button must be as wide as the primary, so both grow together.
            assertEquals(primary.getWidth(), view.findViewById(NotificationViewIds.negativeButton).getWidth());
            // Dismissed so that the next layout's dialog is shown on its own.
            dialog.dismiss();
        }
    }

    @Test
    public void secondaryButtonRunsOnlyItsOwnActionThenDismisses() {
        TestDialog dialog = show(ModalLayout.HORIZONTAL);
        Dialog shown = dialog.getDialog();
        dialog.getView().findViewById(NotificationViewIds.negativeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the secondary action ran, and it ran while the dialog was still up.
        assertEquals(List.of("secondary, showing true"), dialog.ran);
        assertFalse(shown.isShowing());
    }
}
