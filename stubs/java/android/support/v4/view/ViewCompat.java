// Stand-in for the support library's view helper (called by its short name): a(View, float) sets
// the view's y translation.
package android.support.v4.view;

import android.view.View;

public class q {

    public static void a(View view, float y) {
        view.setTranslationY(y);
    }
}
