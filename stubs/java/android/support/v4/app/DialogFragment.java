// Stand-in for the support library's DialogFragment: the framework's DialogFragment.
package android.support.v4.app;

/**
 * Unlike the support library's DialogFragment, this one is not a support Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
}
