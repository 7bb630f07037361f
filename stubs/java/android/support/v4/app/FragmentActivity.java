// Stand-in for the support library's FragmentActivity: the image loader (Glide) names it in an
// overload of Glide.with, which this app never calls, so it is a plain Activity.
package android.support.v4.app;

import android.app.Activity;

/**
 * Unlike the library's, it offers no getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
