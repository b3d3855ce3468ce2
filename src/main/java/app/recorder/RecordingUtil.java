/*
 * Holds static helpers for recordings. They choose the file extension from preferences, turn
 * storage-access URI paths into file system paths, pick a storage root and normalize a recording
 * folder. They also delete file trees and find a file's duration through a chain of fallbacks.
 * Duration and download work run in AsyncTask subclasses. fetchDuration waits on its task with
 * get(), and a failed first download is retried once, 30 seconds later, through DownloadRetry on
 * the main looper.
 */
package app.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import k.a.a.h_2;

@SuppressLint("SimpleDateFormat")
public final class RecordingUtil {
    private static final RecordingUtil INSTANCE = new RecordingUtil();

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
    private static boolean debugEnabled = false;
    private static String logTag = "Util";
    private static String recordingsDir = Environment.getExternalStorageDirectory().getPath() + "/Streadio/";

    private RecordingUtil() {
    }

    static String getFileExtension(Context context) {
        Preferences prefs = new Preferences(context);
        // Returns ".mp3" only when the saveAsMP3 preference is true, and ".cra" in every other
        // case.
        return (!prefs.getBoolean("saveAsMP3")) ? ".cra" : ".mp3";
    }

    /*
     * Strips a trailing "/" from the resolved path
     */
    public static String getPathFromUri(Context context, Uri uri){
        // An empty result from resolveUriPath is returned unchanged, because the trailing-slash
        // check is skipped for it.
        String uriPath = resolveUriPath(context, uri);
        if(!uriPath.isEmpty() && uriPath.endsWith("/")){
            uriPath = uriPath.substring(0, uriPath.length() - 1);
        }
        return uriPath;
    }

    public static String resolvePath(Context context, String uriPath){
        if(uriPath == null){
            return "";
        }
        try{
            if(!uriPath.contains(":")){//Paths without ":" are returned as they are
                return uriPath;
            }
            // Splits at ":". The part before the colon chooses the volume root and the part after
            // it becomes the relative path. Any exception along the way returns "".
            String[] path = uriPath.split(":");
            String root;
            String storageId;
            String segmentedPath;
            if((path[0] != null && path[0].contains("primary"))){
                root = "/storage/emulated/0/";
                storageId = "";
            }else {
                // On a non-primary volume, the last segment before the colon is taken as the
                // volume id and matched against the app's external files dirs. The last matching
                // dir wins, and its text before "Android" becomes the root. Without a match the
                // root is /storage/<id>/.
                String[] volumeParts = path[0].split(File.separator);
                storageId = volumeParts[volumeParts.length - 1];
                root = "";
                for (File f : context.getExternalFilesDirs(null)) {
                    if (f.getAbsolutePath().contains(storageId)) {
                        root = f.getAbsolutePath().split("Android")[0];
                    }
                }
                if (root.isEmpty()) {
                    root = "/storage/" + storageId + "/";
                }
            }
            if (!root.substring(root.length() - 1).equals(File.separator)) {
                root += File.separator;
            }

            // Example: "/tree/primary:Music/Rec" has an empty storageId, which every string
            // contains, so the else branch gives "/storage/emulated/0/Music/Rec". Example:
            // "/tree/1234-ABCD:Music" does not contain the id, which gives
            // "/storage/1234-ABCD/Music/".
            if((path.length > 1) && !path[1].contains(storageId)){
                segmentedPath = path[1] + "/";
            }else if((path.length > 1)){
                segmentedPath = path[path.length - 1];
            }else{
                // A path with nothing after the colon, such as "/tree/primary:", splits into one
                // part and yields just the root.
                return root;
            }
            return root + segmentedPath;
        }catch(Exception e){
            return "";
        }
    }

    public static String getStoragePath(Context context, boolean preferInternal, boolean preferExternal){
        Preferences prefs = new Preferences(context);
        // preferInternal returns the saved customRecordingPath directly, without looking at the
        // storage dirs.
        if(preferInternal){
            return prefs.getString("customRecordingPath");
        }

        String path = null;
        File fs[];
        try{
            fs = context.getExternalFilesDirs(null);
        }catch(Exception e){
            return null;
        }
        try{
            // The last matching dir wins. Without preferExternal, a non-removable dir yields its
            // text before "Android", so "/storage/emulated/0/Android/data/x/files" gives
            // "/storage/emulated/0/". With preferExternal, a removable dir yields its full path.
            // With no match, or below API 21, the result stays null.
            for(int i = 0; i < fs.length; i++){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String storedPath = fs[i].getAbsolutePath();
                    if(!preferExternal && !Environment.isExternalStorageRemovable(fs[i]) && storedPath != null){
                        path = storedPath.split("Android")[0];
                    }else if(preferExternal && Environment.isExternalStorageRemovable(fs[i])){
                        path = fs[i].getAbsolutePath();
                    }
                }
            }
        }catch(Exception e){
        }
        return path;
    }

    /**
     * Puts the folder under /Streadio/Recordings/ and appends a timestamp folder
     * unless the last path segment is a number.
     */
    static String normalizeFolder(String folder) {
        // A folder that already holds the app's folder name is not rewritten. Any other folder has
        // the app and Recordings names removed and doubled slashes collapsed before both
        // subfolders are appended.
        if (folder != null && !folder.contains("/Streadio")) {
            folder = folder.replace("Streadio", "").replace("Recordings", "");
            folder = folder.replace("///", "/").replace("//", "/");
            folder = folder + "/Streadio/Recordings/";
            folder = folder.replace("//", "/");
        }
        // Example: a folder ending in "/Recordings/" has "Recordings" as its last non-empty
        // segment, which does not parse as a number, so the epoch milliseconds and "/" are
        // appended. A second call finds a numeric last segment and leaves the folder as it is.
        try {
            String[] fArr = folder.split("/");
            Double.parseDouble(fArr[fArr.length - 1] != "/" && !fArr[fArr.length - 1].trim().isEmpty() ? fArr[fArr.length - 1] : fArr[fArr.length - 2]);
        } catch (Exception e) {
            folder = folder + new Date().getTime() + "/";
        }
        return folder;
    }

    static void readAppFlags(Context context, Exception e) {
        try {
            int appFlags = context.getApplicationInfo().flags;
        } catch (Exception e2) {
        }
    }

    /**
     * Sends the exception to Crashlytics. An Exception thrown while reporting is swallowed.
     */
    public static void reportCrash(Exception e) {
        try {
            Crashlytics.logException(e);
        } catch (Exception e1) {
        }
    }

    static void fetchDuration(String path, Context context, StreamCallback callback) {
        try {
            // Waits with get() until DurationTask finishes. If the wait is interrupted or the task
            // fails, the callback receives 0 here.
            new DurationTask().execute(path, context, callback).get();
        } catch (ExecutionException | InterruptedException e) {
            callback.accept(0);
        }
    }

    public static void noOp(String tag, String message){
    }

    /**
     * Deletes the file or folder and everything in it.
     */
    static boolean deleteRecursively(File file) {
        // Children are deleted before their folder, since File.delete does not remove a non-empty
        // directory. The return value reflects only the top-level delete, and a file that does not
        // exist gives false.
        try {
            if (file.exists()) {
                for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    } else {
                        child.delete();
                    }
                }
                return file.delete();
            }
        } catch (Exception e) {
        }
        return false;
    }

    static String resolveUriPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        return resolvePath(context, uri.getPath());
    }

    static void startDownload(String url, String path) {
        // Passes "true" as the retry flag, so a first failure schedules one DownloadRetry 30
        // seconds later.
        new DownloadTask().execute(new String[]{url, path, "true"});
    }

    /**
     * Finds a file's duration in milliseconds and hands it to the callback. It tries
     * FFmpegMediaMetadataRetriever metadata first, then the platform MediaMetadataRetriever, then
     * an h_2 run parsed by DurationLogCallback. A negative or unparsable duration moves on to the
     * next step.
     */
    static class DurationTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // params must be, in order, the file path, a Context and the StreamCallback. Any other
            // type fails the cast.
            String path = (String) params[0];
            Context context = (Context) params[1];
            final int[] durationMs = {0};

            StreamCallback callback = (StreamCallback) params[2];
            wseemann.media.FFmpegMediaMetadataRetriever retriever = new wseemann.media.FFmpegMediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                durationMs[0] = Integer.parseInt(retriever.extractMetadata("duration"));
                // Throwing here sends a negative duration into the fallback path.
                if (durationMs[0] < 0) {
                    throw new Exception();
                }
                // A file that starts with the FileSignature pattern loses 12000 ms.
                // DurationLogCallback applies the same rule on the last fallback.
                if (FileSignature.hasSignature(path) && durationMs[0] > 0) {
                    durationMs[0] -= 12000;
                }
                callback.accept(durationMs[0]);
            } catch (Exception e) {
                // Falls back to the platform retriever, then to the ffmpeg output
                android.media.MediaMetadataRetriever platformRetriever = null;
                try {
                    platformRetriever = new android.media.MediaMetadataRetriever();
                    platformRetriever.setDataSource(path);
                    durationMs[0] = Integer.parseInt(platformRetriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
                    if (durationMs[0] < 0) {
                        throw new Exception();
                    }
                    if (FileSignature.hasSignature(path) && durationMs[0] > 0) {
                        durationMs[0] -= 12000;
                    }
                    callback.accept(durationMs[0]);
                } catch (Exception e1) {
                    try {
                        h_2 ffmpeg = h_2.a(context);
                        // When isFfmpegReady is false, the callback gets 0.
                        if (isFfmpegReady(context)) {
                            final String[] lines = {""};
                            // The callback is not called directly on this branch.
                            // DurationLogCallback passes it the parsed value or 0.
                            ffmpeg.a(new String[]{"-y", "-i", path}, new DurationLogCallback(this, lines, callback, durationMs, path));
                        } else
                            callback.accept(0);
                    } catch (Exception e3) {
                        callback.accept(0);
                    }
                } finally {
                    if (platformRetriever != null) {
                        try { platformRetriever.release(); } catch (Exception ignored) { }
                    }
                }

            } finally {
                // The first retriever is released no matter which step produced the result.
                retriever.release();
            }

            return null;
        }
    }

    public static boolean isFfmpegReady(Context context) {
        try {
            // Any exception from h_2.a(context) or from its a() call counts as not ready.
            return h_2.a(context).a();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean downloadFile(String inputUrl, String finalPath, String retry) {
        InputStream in = null;
        try {
            URL url = new URL(inputUrl);
            in = url.openStream();

            // Copies the stream to finalPath in 512-byte chunks until read returns -1. Any
            // Throwable, errors included, makes the method return false.
            try (FileOutputStream fos = new FileOutputStream(finalPath)) {
                byte[] buffer = new byte[512];
                int len = 0;
                while ((len = in.read(buffer, 0, buffer.length)) >= 0) {
                    fos.write(buffer, 0, len);
                }
            }
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }
    }

    @android.annotation.SuppressLint("NewApi")
    static class DownloadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... url) {
            // Only a first attempt, flagged "true", schedules a retry. doInBackground runs on a
            // worker thread, so the retry is posted through a handler on the main looper.
            if(!downloadFile(url[0], url[1], url[2]) && url[2] == "true"){
                new Handler(Looper.getMainLooper()).postDelayed(new DownloadRetry(this, url), 30000);
            }
            return null;
        }
    }
}
