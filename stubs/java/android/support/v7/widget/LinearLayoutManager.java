// Stand-in for the support library's LinearLayoutManager: RecyclerView here always lays its
// items out in a vertical list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    public static final int VERTICAL = 1;

    /**
     * Ignores all arguments; the library's keeps the orientation and reverse flag.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
