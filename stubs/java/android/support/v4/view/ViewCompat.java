// Stand-in for the support library's ViewCompat: setTranslationY sets the view's y translation.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void setTranslationY(View view, float y) {
        view.setTranslationY(y);
    }
}
