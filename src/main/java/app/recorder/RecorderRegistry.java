/*
 * Tracks recording file paths by state in static lists shared across the process and tells
 * registered PlaylistListener objects about each change. Each mark method first takes the path out
 * of the four non-completed lists through removeFromLists, adds it to its own list unless it is
 * already there, then notifies. Recording, processing and connecting listeners receive the live
 * list objects, not copies. Error and completion listeners receive just the path.
 */
package app.recorder;

import app.listener.PlaylistListener;

import java.util.ArrayList;

/**
 * Process-wide lists of recording files by state. A file is in at most one of recording,
 * processing, connecting and errored. Once completed, every other mark returns early for it.
 */
public class RecorderRegistry {

    /**
     * Created on the first getInstance call. The lists are static, so every instance would share
     * the same data anyway.
     */
    private static RecorderRegistry instance = null;

    private static ArrayList<String> processingFiles = new ArrayList<>();
    private static ArrayList<String> connectingFiles = new ArrayList<>();
    private static ArrayList<String> recordingFiles = new ArrayList<>();
    private static ArrayList<String> erroredFiles = new ArrayList<>();
    private static ArrayList<String> completedFiles = new ArrayList<>();
    /**
     * Listeners are called in the order they were added.
     */
    private static ArrayList<PlaylistListener> listeners = new ArrayList<>();
    private boolean initialized = false;
    private static String tag = "RecorderFile";

    private RecorderRegistry(){

    }

    public static RecorderRegistry getInstance() {
        if(instance == null) {
            instance = new RecorderRegistry();
        }
        return instance;
    }

    /**
     * completedFiles is left alone, so a completion cannot be undone here.
     */
    private void removeFromLists(String path){
        // ArrayList.remove on a path that is not present returns false and leaves the list
        // unchanged.
        try {
            recordingFiles.remove(path);
        }
        catch(Exception ex){
        }

        try {
            processingFiles.remove(path);
        }
        catch(Exception ex){
        }

        try {
            connectingFiles.remove(path);
        }
        catch(Exception ex){
        }

        try {
            erroredFiles.remove(path);
        }
        catch(Exception ex){
        }
    }

    public void removeListener(PlaylistListener listener){
        try {
            listeners.remove(listener);
        }
        catch(Exception ex){

        }
    }

    public void addListener(PlaylistListener listener){
        try {
            listeners.add(listener);
        }
        catch(Exception ex){

        }
    }

    /**
     * Returns the live list, so changes a caller makes affect the registry directly.
     */
    public ArrayList<String> getConnectingFiles() {
        return connectingFiles;
    }

    public ArrayList<String> getRecordingFiles() {
        return recordingFiles;
    }

    public ArrayList<String> getProcessingFiles() {
        return processingFiles;
    }

    /**
     * No completed check is made here, so calling it twice adds the path twice. Completion also
     * clears the path from the other four lists.
     */
    public void markCompleted(String path) {
        removeFromLists(path);
        completedFiles.add(path);
        notifyCompleted(path);
    }

    public void markError(String path) {
        // A completed recording cannot later be reported as failed.
        if (completedFiles.contains(path)) return;
        removeFromLists(path);
        try {
            if (!erroredFiles.contains(path)) erroredFiles.add(path);
        }
        catch(Exception ex){

        }

        notifyError(path);
    }

    /**
     * Listeners get the whole recording list rather than the file.
     */
    public void markRecording(String path) {
        // Also moves a path out of connecting or errored back to recording, as happens after a
        // successful retry.
        if (completedFiles.contains(path)) return;
        removeFromLists(path);
        if(!recordingFiles.contains(path))
            recordingFiles.add(path);

        notifyRecording();
    }

    public void markProcessing(String path){
        if(completedFiles.contains(path)) return;
        removeFromLists(path);
        try {
            if (!processingFiles.contains(path)) processingFiles.add(path);
        }
        catch(Exception ex){

        }

        notifyProcessing();
    }

    public void markConnecting(String path){
        if(completedFiles.contains(path)) return;
        removeFromLists(path);
        try {
            if (!connectingFiles.contains(path)) connectingFiles.add(path);
        }
        catch(Exception ex){

        }

        notifyConnecting();
    }

    /**
     * One try block wraps the whole loop, so a listener that throws stops later listeners from
     * hearing about this change.
     */
    public void notifyProcessing(){
        try {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onProcessingFilesChanged(processingFiles);
                }
            }
        }
        catch(Exception ex){

        }
    }

    public void notifyRecording(){
        try {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onRecordingFilesChanged(recordingFiles);
                }
            }
        }
        catch(Exception ex){

        }
    }

    public void notifyError(String path){
        try {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onFileError(path);
                }
            }
        }
        catch(Exception ex){

        }
    }

    public void notifyConnecting(){
        try {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onConnectingFilesChanged(connectingFiles);
                }
            }
        }
        catch(Exception ex){

        }
    }

    /**
     * Sends the completed path to each listener. completedFiles itself has no getter.
     */
    public void notifyCompleted(String path){
        try {
            if(listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onFileCompleted(path);
                }
            }
        }
        catch(Exception ex){
        }
    }
}
