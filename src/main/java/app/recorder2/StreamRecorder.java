/*
 * Base class for a recorder: holds its state, output target, duration, error code and listeners,
 * while subclasses supply onStart and onRecordingFinished. openOutputStream picks either a
 * persisted content URI named in the preferences or a plain file path, and for cra files writes
 * the signature bytes when they are missing. setState notifies listeners and then RecorderRegistry
 * by state, keyed by the given url. startTimer runs a RecordingCountdown that adds to
 * progressMillis, reports it through notifyProgress and ends with onRecordingFinished(true);
 * handleError maps exceptions to error codes and handles a full disk.
 */
package app.recorder2;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.listener.RecorderListener;
import app.notification.NotificationChannels;
import app.recorder.Preferences;
import app.recorder.DrawableRes;
import app.recorder.ErrorLog;
import app.recorder.FileSignature;
import app.recorder.PlayerRegistry;
import app.recorder.RecorderRegistry;
import app.recorder.RecordingUtil;
import app.recorder.StringRes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class StreamRecorder {
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
    /**
     * Advanced by RecordingCountdown in 500 ms steps while DOWNLOADING and handed to listeners
     * through notifyProgress.
     */
    long progressMillis;
    protected int durationMinutes;
    protected String recordingName;
    public String outputFile;
    /**
     * Package-private so RecordingCountdown can read and set it; null until the first setState.
     */
    State state;
    /**
     * Non-null while a countdown exists; RecordingCountdown.onFinish sets it back to null so
     * startTimer can create another.
     */
    CountDownTimer timer;
    protected String errorCode = "";
    private String className = getClass().getSimpleName();
    private int id;
    private String description;
    private ArrayList<RecorderListener> listeners;
    private boolean running = false;
    private ErrorLog logger;
    private boolean loggingDisabled;
    /**
     * Set only when openOutputStream takes the custom-location branch; getOutputPath and
     * closeDocument read it.
     */
    private b.k.a.a_2 documentFile = null;

    public enum State  {ERROR, STOPPED, DOWNLOADING, PROCESSING, CONNECTING, COMPLETE}

    public StreamRecorder() {
        super();
        loggingDisabled = false;
        listeners = new ArrayList<RecorderListener>();
        progressMillis = 0;
        id = PlayerRegistry.nextId();
    }

    public int getId() {
        return id;
    }

    public abstract void onRecordingFinished(boolean completed);
    public abstract void onStart();


    public void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }

    public State getState() {
        return state;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    public String getOutputPath() {
        // After a custom-location open the path comes from documentFile; otherwise it is the file
        // path built by openOutputStream or set through setOutputFile.
        if(documentFile != null)
            return documentFile.b().getPath();
        else
            return outputFile;
    }
    public String getRecordingName() {
        return recordingName;
    }
    public String getDescription() {
        return description;
    }

    public void closeDocument() {
        if(documentFile != null)
            documentFile.a();
    }

    protected void setDuration(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    protected void setLoggingDisabled(boolean disabled) {
        this.loggingDisabled = disabled;
    }

    /**
     * Listeners get the value as passed; RecordingCountdown passes the accumulated progressMillis.
     */
    protected void notifyProgress(long remainingMillis) {
        if(listeners != null) {
            for(int i=0;i<listeners.size();i++) {
                listeners.get(i).onProgress(this, remainingMillis);
            }
        }
    }
    protected void setErrorCode(String code) {
        errorCode = code;
    }
    protected void setRunning(boolean val) {
        running = val;
    }

    public String getErrorCode() {
        return errorCode;
    }
    public boolean isRunning() {
        return running;
    }
    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void addListener(RecorderListener listener) {
        listeners.add(listener);
    }
    public void removeListener(RecorderListener listener) {
        listeners.remove(listener);
    }

    public OutputStream openOutputStream(Context context, String path, String fileName, String ext) {
        // The bracketed stamp is used only for custom-location names: fileName, a space, the
        // stamp, then ext.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "[yyyy-MM-dd HH_mm_ss]");

        // Both settings are read from Preferences afresh on each open.
        boolean useCustomLocation = new Preferences(context).getBoolean("saveToCustomLocation");
        String savePath = new Preferences(context).getString("customRecordingUriPath");
        Uri uri = null;
        if (savePath != null && !savePath.isEmpty()) {
            // Compares the trimmed path of each persisted permission URI with the saved path; the
            // last match wins, and with no match uri stays null, so the file branch runs even when
            // the custom location is on.
            for (int i = 0; i < context.getContentResolver().getPersistedUriPermissions().size(); i++) {
                if (context.getContentResolver().getPersistedUriPermissions().get(i).getUri().getPath().trim().equals(savePath.trim()))
                   uri = context.getContentResolver().getPersistedUriPermissions().get(i).getUri();
            }
        }
        OutputStream outputStream = null;

        if (useCustomLocation && uri != null) {
            String filename = fileName + " " + sdf.format(new Date()) + ext;
                try {
                    documentFile = b.k.a.a_2.a(context, uri).a("application/octet-stream", filename);

                    // A null result means nothing was created, so no stream is returned.
                    if (documentFile == null)
                        return null;

                    outputStream = context.getContentResolver().openOutputStream(documentFile.b());

                } catch (Exception e1) {
                    log(e1);
                    String msg = e1.getMessage();
                    if(msg != null && (msg.contains("No space") || msg.contains("Quota exceeded")))
                        showLowDiskNotification(context);

                    return null;
                }

        } else {

            //open file
            outputFile = path + fileName + ext;
            // A directory failure sets error code 21 and ERROR, which also marks outputFile as
            // failed in RecorderRegistry.
            if(!ensurePath(path, true)) {
                log("Directory " + path + " could not be created");
                setErrorCode("21");
                setState(outputFile, State.ERROR); // tell to registry
                return null;
            }
            log(outputFile);
            // Creating the file first lets a failure be reported with the same code 21 before any
            // stream is opened.
            if(!ensurePath(outputFile, false)) {
                setErrorCode("21");
                setState(outputFile, State.ERROR); // tell to registry
                log("Exception: Could not create output stream");
                return null;
            }
            try {
                // Append mode keeps existing data, which is why the signature below is written
                // only when the file lacks one.
                outputStream = new FileOutputStream(outputFile, true); //WRITE_APPEND

            } catch (FileNotFoundException e) {
                log(e);
                return null;
            }
        }

        // add signature
        if (outputStream != null &&
                ext.contains("cra")
                && !FileSignature.hasSignature(outputFile)) {
            byte[] signature = FileSignature.getSignature();
            try {
                outputStream.write(signature, 0, signature.length);
            } catch (Exception e) {
                // handleError sets the error code and, on a full disk, calls
                // onRecordingFinished(false) before the cleanup below.
                handleError(e, context);

                String msg = e.getMessage();
                if(msg != null && (msg.contains("No space") || msg.contains("Quota exceeded"))) {
                    // On a full disk the partial file is removed, then the directory, which
                    // File.delete removes only when empty; other write errors still return the
                    // open stream.
                    File delfile = new File(outputFile);
                    File dirfile = new File(path);
                    if(delfile.exists()) delfile.delete();
                    if(dirfile.exists()) dirfile.delete();
                    return null;
                }
            }
        }

        return outputStream;
    }

    private void showLowDiskNotification(Context context) {
        // Uses its own channel and passes the built notification to the manager under id 1; the
        // content intent wraps an empty Intent.
        String CHANNEL_ID = "Streadio Notify";
        NotificationManagerCompat mNotificationManager = NotificationChannels.createChannel(null,context,CHANNEL_ID,"Error","",NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder mBuilder = new
                NotificationCompat.Builder(context, CHANNEL_ID);
        mBuilder.c(DrawableRes.ic_notification);
        mBuilder.c("Streadio");
        mBuilder.b((CharSequence) context.getResources().getString(StringRes.notification_low_disk_space));
        mBuilder.e(false);
        mBuilder.a(true);
        Intent intent = new Intent();
        mBuilder.a(PendingIntent.getActivity(context, 0, intent, 0));
        NotificationCompat.BigTextStyle notifyStyle = new NotificationCompat.BigTextStyle();

        notifyStyle.a(context.getResources().getString(StringRes.notification_low_disk_space));
        mBuilder.a(notifyStyle);
        mBuilder.d(Notification.PRIORITY_HIGH);
        mBuilder.b((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? Color.WHITE : Color.TRANSPARENT);
        Notification notification = mBuilder.a();
        mNotificationManager.a(1, notification);
    }

    public void setState(String url, State state) {
        // Setting the current state again returns early, so listeners and the registry hear of a
        // change only once.
        if(this.state == state)
            return;

        this.state = state;

        // Listeners are told before the registry is updated.
        if(listeners != null) {
            for(int i=0;i<listeners.size();i++) {
                listeners.get(i).onStateChanged(this, state);
            }
        }

        switch(state) {
            // COMPLETE and STOPPED both mark the url completed; a null url skips every registry
            // call, though listeners were already told.
            case COMPLETE:
            case STOPPED:
                if(url != null)
                    RecorderRegistry.getInstance().markCompleted(url);
                break;
            case CONNECTING:
                if(url != null)
                    RecorderRegistry.getInstance().markConnecting(url);
                break;
            case PROCESSING:
                if(url != null)
                    RecorderRegistry.getInstance().markProcessing(url);
                break;
            case DOWNLOADING:
                if(url != null)
                    RecorderRegistry.getInstance().markRecording(url);
                break;
            case ERROR:
                if(url != null)
                    RecorderRegistry.getInstance().markError(url);
                break;
        }
    }

    /**
     * For a directory, mkdirs runs only when the path is missing and its result is returned, so an
     * existing path counts as success. For a file, createNewFile's false result for an existing
     * file is ignored, so only an IOException gives false.
     */
    public boolean ensurePath(String path, boolean dir) {
        File filePath = new File(path);
        if(dir) {
            if(!filePath.exists()) {
                return filePath.mkdirs();
            }
        } else {
            try {
                filePath.createNewFile();
                log("File created");
                filePath.setWritable(true);
                filePath.setExecutable(true);
                filePath.setReadable(true);
            } catch (IOException e) {
                log("Exception: Could not create file");
                log(e.getMessage());
                return false;
            }
        }
        return true;
    }

    public void startTimer() {
        // Only one countdown at a time: a call while a timer exists does nothing.
        if(timer == null) {

            // durationMinutes = 0 means that the stream has no end
            // Set it to 100 years in minutes (max)
            if(durationMinutes <=0)
                durationMinutes = 100 * 365 * 24 * 60;
            // 60L makes the product long: 52,560,000 * 60,000 = 3,153,600,000,000 ms, beyond int
            // range; the 500 ms interval matches the 500 added per tick.
            timer = new RecordingCountdown(this, durationMinutes * 60L * 1000, 500); // 500 ms granularity
            timer.start();
        }
    }

    public void handleError(Exception e, Context context) {
        // An exception without a message is ignored entirely, leaving the error code unchanged.
        if (e != null && e.getMessage() != null) {
            if(e instanceof MalformedURLException) {
                setErrorCode("32");
                writeLog("err32");
            } else if (e instanceof SocketTimeoutException) {
                setErrorCode("15");
                writeLog("err15");
            } else if (!(e instanceof SocketException)) {
                setErrorCode("45");
                writeLog("err45");
            }

            String msg = e.getMessage();
            // "java.io.IOException: No space left on device" - is the msg if the sd card is full.
            if (msg.contains("No space") || msg.contains("Quota exceeded")) {
                showLowDiskNotification(context);
                onRecordingFinished(false);
            }
        }
    }

    public void log(Object object) {
        if (object == null)
            return;
        // A null object is skipped; otherwise the class name and a text prefixed with the shared
        // timestamp go to RecordingUtil.noOp.
        RecordingUtil.noOp(getClass().getSimpleName(), timestampFormat.format(new Date()) + " " + object.toString());
    }

    public void writeLog(String errorCode) {
        if(loggingDisabled)
            return;
        try {
            // The ErrorLog is created on first use from the recording name; any exception while
            // writing is caught so it never reaches the caller.
            if (logger == null)
                logger = new ErrorLog(getRecordingName());
            logger.log(errorCode);
        } catch (Exception e) {
            // could not write the error
        }
    }
}
