// Stand-in for the support library's Fragment: the image loader (Glide) names it in an overload of
// Glide.with, which this app never calls, so it holds nothing.
package android.support.v4.app;

/**
 * Unlike the library's Fragment, it has no lifecycle callbacks or getActivity.
 */
public class Fragment {
}
