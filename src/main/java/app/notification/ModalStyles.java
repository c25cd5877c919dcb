package app.notification;

/**
 * Style resource id.
 */
public final class ModalStyles {

    /**
     * Compile-time constant, so callers get the value inlined.
     */
    public static final int modalStyle = 2131886457;
}
