package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's DialogFragment: the platform DialogFragment does the work, and
 * is shown with an Activity's getFragmentManager().
 */
public class DialogFragment extends android.app.DialogFragment {
}
