/*
 * Drives NotificationModalDialog through each ModalLayout under Robolectric and prints the texts
 * it shows and which button was tapped. It also prints whether that tap ran the matching action
 * and closed the dialog. It then builds two SumUpButton instances from attribute sets, printing
 * whether a right-hand drawable is present, the measured height, and how padded upper-case text is
 * shown.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fenvevo.designlib.circuitui.components.SumUpButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.notification.NotificationViewIds;
import app.notification.R;
import app.notification.dialog.NotificationModalDialog;
import app.notification.model.ModalAction;
import app.notification.model.ModalLayout;
import app.notification.model.NotificationKind;

/**
 * The caller's part: a short NotificationModalDialog subclass shown from an activity, once per
 * ModalLayout, with one of its buttons tapped; then two design buttons built from layout attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationModalDialogExample {

    /** A caller's dialog: asks before removing an item from the sale. */
    public static class RemoveItemDialog extends NotificationModalDialog {
        /**
         * Set by the caller before show(), since getNotificationModalType reads it while the
         * dialog is built.
         */
        ModalLayout layout;

        @Override public ModalLayout getNotificationModalType() { return layout; }
        @Override public Drawable getImageDrawable() { return getActivity().getDrawable(NotificationKind.Alert.getIconRes()); }
        @Override public String getTitleText() { return "Remove item?"; }
        @Override public String getDescriptionText() { return "The coffee is taken off this sale."; }
        /**
         * The surrounding spaces and capitals let the printed button text show whatever the dialog
         * does to such input.
         */
        @Override public String getPrimaryButtonText() { return " REMOVE "; }
        @Override public String getSecondaryButtonText() { return "Keep it"; }
        /**
         * The actions print, so the output shows which one the tap ran.
         */
        @Override public ModalAction getPrimaryButtonAction() { return () -> System.out.println("  primary action ran: item removed"); }
        @Override public ModalAction getSecondaryButtonAction() { return () -> System.out.println("  secondary action ran: item kept"); }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (ModalLayout layout : ModalLayout.values()) {
            // A new dialog for each layout, each shown under the same fragment tag.
            RemoveItemDialog dialog = new RemoveItemDialog();
            dialog.layout = layout;
            dialog.show(activity.getFragmentManager(), "remove-item");
            // Runs the show transaction at once, so that getDialog() and getView() below return
            // the created dialog and view instead of values not yet set up.
            activity.getFragmentManager().executePendingTransactions();
            Dialog shown = dialog.getDialog();
            View view = dialog.getView();
            System.out.println(layout + " (showing: " + shown.isShowing() + ")");
            System.out.println("  title \"" + text(view, NotificationViewIds.modalTitle) + "\", description \""
                    + text(view, NotificationViewIds.modalDescription) + "\", buttons \""
                    + text(view, NotificationViewIds.positiveButton) + "\" / \"" + text(view, NotificationViewIds.negativeButton) + "\"");
            // Even ordinals tap the primary button and odd ones the secondary, so ordinal 0 taps
            // primary and ordinal 1 taps secondary, and both paths are covered.
            boolean primary = layout.ordinal() % 2 == 0;
            System.out.println("  tap on the " + (primary ? "primary" : "secondary") + " button");
            view.findViewById(primary ? NotificationViewIds.positiveButton : NotificationViewIds.negativeButton).performClick();
            // Runs the work the click posted to the main looper, so the isShowing check sees the
            // dialog's state after the tap.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  dialog closed: " + !shown.isShowing());
        }

        // Asks for the tertiary style with extra options turned on, which the output checks by
        // looking for a chevron on the right.
        AttributeSet extraOptions = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.exampleButtonStyle, "tertiary")
                .addAttribute(R.attr.exampleButtonWithExtraOptions, "true").build();
        SumUpButton more = new SumUpButton(activity, extraOptions);
        more.setText("More options");
        // Measuring with no limits gives the button's natural height without putting it in a
        // layout.
        more.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        System.out.println("SumUpButton \"" + more.getText() + "\" with extra options: chevron on the right: "
                + (more.getCompoundDrawables()[2] != null) + ", height " + more.getMeasuredHeight() + " px");

        // An empty attribute set gives the button's default style, against which the padded
        // capitals are compared.
        SumUpButton caps = new SumUpButton(activity, Robolectric.buildAttributeSet().build());
        caps.setText("  PAY NOW  ");
        System.out.println("SumUpButton given \"  PAY NOW  \" shows \"" + caps.getText() + "\"");
    }

    private static String text(View view, int id) {
        // Assumes each looked-up id belongs to a TextView, as the dialog's title, description and
        // buttons do here.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
