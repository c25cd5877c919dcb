/*
 * Provides the shared behavior for modal dialogs whose content comes from subclasses, which supply
 * a layout choice, an optional image, four strings and two click actions through abstract getters.
 * onCreateView turns the layout choice into a layout resource, makes the dialog window transparent
 * and title-less, and inflates the view. onViewCreated then finds the image, title, description
 * and two buttons in that view, stores them in fields, fills them from the getters and wires the
 * buttons. The fields are set only in onViewCreated, so anything reading them must run after it.
 */
package app.notification.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.designlib.circuitui.components.SumUpButton;

import app.notification.NotificationLayoutRes;
import app.notification.NotificationViewIds;
import app.notification.model.ModalAction;
import app.notification.model.ModalLayout;

import androidx.fragment.app.DialogFragment;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for all notification modal dialogs
 */
public abstract class NotificationModalDialog extends DialogFragment {

    /**
     * View references captured in onViewCreated; they stay null until then, and each read below
     * checks for null and throws an uninitialized-property exception naming the field.
     */
    private ImageView image;
    private TextView title;
    private TextView description;
    private SumUpButton primaryButton;
    private SumUpButton secondaryButton;

    /**
     * Return the layout used in this dialog
     */
    public abstract ModalLayout getNotificationModalType();

    /**
     * Return the drawable displayed in the notification modal
     */
    public abstract Drawable getImageDrawable();

    public abstract String getTitleText();

    public abstract String getDescriptionText();

    public abstract String getPrimaryButtonText();

    public abstract String getSecondaryButtonText();

    /**
     * Both action getters are called on every click rather than once at bind time, so a subclass
     * may return a different action over the dialog's life.
     */
    public abstract ModalAction getPrimaryButtonAction();

    public abstract ModalAction getSecondaryButtonAction();

    /**
     * The layout id picked here decides which view tree onViewCreated searches, so each of the
     * four layouts must contain all five view ids looked up there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        int layoutId;
        switch (getNotificationModalType()) {
            case HORIZONTAL:
                layoutId = NotificationLayoutRes.horizontalModal;
                break;
            case VERTICAL:
                layoutId = NotificationLayoutRes.verticalModal;
                break;
            case HORIZONTAL_DESTRUCTIVE:
                layoutId = NotificationLayoutRes.horizontalDestructiveModal;
                break;
            case VERTICAL_DESTRUCTIVE:
                layoutId = NotificationLayoutRes.verticalDestructiveModal;
                break;
            // Reached only for a ModalLayout value with no case above; every current constant has
            // one, so this throws instead of inflating nothing.
            default:
                throw new NoWhenBranchMatchedException();
        }
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            // Clears the window background so only the inflated layout draws the dialog's visible
            // surface.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Dialog featureDialog = getDialog();
        Window featureWindow = featureDialog != null ? featureDialog.getWindow() : null;
        if (featureWindow != null) {
            // Window.requestFeature must be called before the window's content is added, so it has
            // to happen here, before the view returned below is placed in the dialog.
            featureWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }
        // The two-argument inflate attaches the new view to container when container is non-null
        // and then returns container rather than the inflated layout.
        return inflater.inflate(layoutId, container);
    }

    /**
     * Each findViewById result is checked for null and cast to the expected widget type, so a
     * layout missing an id throws, and a view of the wrong type throws ClassCastException.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        View foundImage = view.findViewById(NotificationViewIds.modalImage);
        Intrinsics.checkExpressionValueIsNotNull(foundImage, "findViewById(R.id.notification_modal_image)");
        this.image = (ImageView) foundImage;
        View foundTitle = view.findViewById(NotificationViewIds.modalTitle);
        Intrinsics.checkExpressionValueIsNotNull(foundTitle, "findViewById(R.id.notification_modal_title)");
        this.title = (TextView) foundTitle;
        View foundDescription = view.findViewById(NotificationViewIds.modalDescription);
        Intrinsics.checkExpressionValueIsNotNull(foundDescription, "findViewById(R.id.notification_modal_description)");
        this.description = (TextView) foundDescription;
        View foundPrimaryButton = view.findViewById(NotificationViewIds.positiveButton);
        Intrinsics.checkExpressionValueIsNotNull(foundPrimaryButton, "findViewById(R.id.sumup_…on_modal_positive_button)");
        this.primaryButton = (SumUpButton) foundPrimaryButton;
        View foundSecondaryButton = view.findViewById(NotificationViewIds.negativeButton);
        Intrinsics.checkExpressionValueIsNotNull(foundSecondaryButton, "findViewById(R.id.sumup_…on_modal_negative_button)");
        this.secondaryButton = (SumUpButton) foundSecondaryButton;
        Drawable imageDrawable = getImageDrawable();
        // A null drawable leaves whatever image the inflated layout already shows.
        if (imageDrawable != null) {
            ImageView imageView = this.image;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("image");
                throw null;
            }
            imageView.setImageDrawable(imageDrawable);
        }
        TextView titleView = this.title;
        if (titleView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
            throw null;
        }
        titleView.setText(getTitleText());
        TextView descriptionView = this.description;
        if (descriptionView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("description");
            throw null;
        }
        descriptionView.setText(getDescriptionText());
        Button primaryButtonView = this.primaryButton;
        if (primaryButtonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("primaryButton");
            throw null;
        }
        primaryButtonView.setText(getPrimaryButtonText());
        Button secondaryButtonView = this.secondaryButton;
        if (secondaryButtonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("secondaryButton");
            throw null;
        }
        secondaryButtonView.setText(getSecondaryButtonText());
        Button primaryListenerButton = this.primaryButton;
        if (primaryListenerButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("primaryButton");
            throw null;
        }
        primaryListenerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Runs the subclass action first and dismisses afterwards, so the action still
                // sees the dialog showing; an exception from the action skips the dismiss.
                NotificationModalDialog.this.getPrimaryButtonAction().onAction();
                NotificationModalDialog.this.dismiss();
            }
        });
        Button secondaryListenerButton = this.secondaryButton;
        if (secondaryListenerButton != null) {
            secondaryListenerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // Same order for the secondary button: its action, then dismiss.
                    NotificationModalDialog.this.getSecondaryButtonAction().onAction();
                    NotificationModalDialog.this.dismiss();
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("secondaryButton");
            throw null;
        }
    }
}
