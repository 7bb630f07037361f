// Stand-in for the support library's DocumentFile: a document over the ContentResolver.
package android.support.v4.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DocumentFile {

    private final Context context;
    private final Uri uri;

    private DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Keeps the tree Uri itself; the library queries the tree's root document instead.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        return new DocumentFile(context, treeUri);
    }

    /** Whether the document exists. */
    public boolean exists() {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
