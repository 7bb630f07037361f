// Stand-in for the support library's document file (called by its short name): a document
// over the ContentResolver.
package android.support.v4.d;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class a {

    private final Context context;
    private final Uri uri;

    private a(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static a a(Context context, Uri uri) {
        return new a(context, uri);
    }

    /** Whether the document exists. */
    public boolean b() {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
