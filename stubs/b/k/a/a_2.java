// Stand-in for the shrunk AndroidX DocumentFile of a tree URI, through DocumentsContract.
package b.k.a;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public class a_2 {
    private final Context context;
    private final Uri uri;

    private a_2(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** The document of the tree itself. */
    public static a_2 a(Context context, Uri treeUri) {
        return new a_2(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    /** Creates a document in this one; null when it cannot. */
    public a_2 a(String mimeType, String displayName) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new a_2(context, created);
        } catch (Exception e) {
            return null;
        }
    }

    public Uri b() {
        return uri;
    }

    public boolean a() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }
}
