/*
 * Covers the custom recording folder. The test registers a DocumentsProvider over a temporary
 * folder under the external storage authority, answers the folder picker that sdRootPermission
 * opens with a tree URI, and checks the reported path, the persisted grant and the stored
 * preference. It then records a local live stream with saving to the custom location switched on,
 * and checks that a single signed document appears in that folder.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio.cue.radiorecord.TestMedia.args;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import radio.cue.radiorecord.AppRunner;
import radio.cue.radiorecord.TestMedia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomFolderTest {
    /**
     * Used both to register the provider and to build the tree URI, so the app's document calls
     * for that tree resolve to StorageDocuments.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Android's external storage documents, over a temporary folder. */
    public static class StorageDocuments extends DocumentsProvider {
        /**
         * Static because Robolectric constructs the provider itself; the test sets it before the
         * provider is created.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        private static File file(String documentId) {
            // Drops the "primary:" prefix. Example: "primary:Music" maps to root/Music and
            // "primary:Music/x.cra" to root/Music/x.cra.
            return new File(root, documentId.replace("primary:", ""));
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
            try {
                // Creates missing parent folders before the file; the returned id is the parent id
                // plus "/" and the name, which file() maps back to the same path.
                File created = new File(file(parentDocumentId), displayName);
                created.getParentFile().mkdirs();
                created.createNewFile();
                return parentDocumentId + "/" + displayName;
            } catch (IOException e) {
                // The override may only throw FileNotFoundException, so an IOException is rethrown
                // as one carrying the same message.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // parseMode turns a mode string such as "w" or "rw" into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            // A plain prefix test: "primary:Music/a.cra" counts as a child of "primary:Music".
            return documentId.startsWith(parentDocumentId);
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            return null;
        }
    }

    @Test
    public void aPickedFolderIsKeptAndRecordingsBecomeDocumentsThere() throws Exception {
        // A new temporary folder, so files from an earlier run cannot affect the count of
        // documents.
        StorageDocuments.root = Files.createTempDirectory("storage").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Read and write both require MANAGE_DOCUMENTS, so the app's access depends on the URI
        // grant flags in the picker result.
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageDocuments.class).create(info);
        // The live stream is served before launch, so it is ready when the download call comes.
        String stream = TestMedia.live("/custom", TestMedia.tone(10));
        AppRunner app = AppRunner.launch(null, false);

        app.audio("sdRootPermission", null);
        ShadowActivity activity = shadowOf(app.activity.get());
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Music");
        // The grant flags go with the returned tree URI so the app can persist read and write
        // access to it.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The tree id "primary:Music" is reported as an absolute storage path.
        assertEquals("/storage/emulated/0/Music", app.waitFor("audio.onCustomRecordingPath", 1000));
        assertEquals(tree, AppRunner.app().getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("/storage/emulated/0/Music", app.audio("getCustomRecordingPath", null));
        assertEquals("/tree/primary:Music", new Preferences(AppRunner.app()).getString("customRecordingUriPath"));

        // pass(500) lets the setting take effect before the download starts; the "/unused/" path
        // passed to download is not where the file lands.
        app.audio("setBool", args("key", "saveToCustomLocation", "value", true));
        app.pass(500);
        app.audio("download", args("url", stream, "path", "/unused/", "stationName", "Jazz FM", "stationImageUrl", ""));
        app.waitFor("audio.onDownloading", 5000);
        app.pass(3000);
        app.audio("stopDownload", null);
        String path = (String) app.waitFor("audio.onFileCompleted", 10000);
        // The path joins the tree URI path, the document id of the folder, the station name with a
        // bracketed part, and the .cra extension.
        assertTrue(path, path.startsWith("/tree/primary:Music/document/primary:Music/Jazz FM [") && path.endsWith("].cra"));
        File[] documents = new File(StorageDocuments.root, "Music").listFiles();
        assertEquals(1, documents.length);
        assertTrue(FileSignature.hasSignature(documents[0].getPath()));
        // Longer than the header plus 16000 bytes of audio.
        assertTrue(documents[0].length() > FileSignature.HEADER_SIZE + 16000);
    }
}
