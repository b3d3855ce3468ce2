package app.recorder;

import app.listener.PlaylistListener;

import java.util.ArrayList;

/**
 * Process-wide lists of links by outcome. A link is in at most one of failed, partial, finished
 * and errored. Once ignored, every other mark returns early for it.
 */
public class RecorderRegistry {

    private static RecorderRegistry instance = null;

    private static ArrayList<String> partialFiles = new ArrayList<>();
    private static ArrayList<String> finishedFiles = new ArrayList<>();
    private static ArrayList<String> failedFiles = new ArrayList<>();
    private static ArrayList<String> erroredFiles = new ArrayList<>();
    private static ArrayList<String> ignoredFiles = new ArrayList<>();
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
     * ignoredFiles is left alone, so an ignore cannot be undone here.
     */
    private void removeFromLists(String dlink){
        try {
            failedFiles.remove(dlink);
        }
        catch(Exception ex){
        }

        try {
            partialFiles.remove(dlink);
        }
        catch(Exception ex){
        }

        try {
            finishedFiles.remove(dlink);
        }
        catch(Exception ex){
        }

        try {
            erroredFiles.remove(dlink);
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
     * Returns the live list, not a copy, so caller changes affect the registry.
     */
    public ArrayList<String> getFinishedFiles() {
        return finishedFiles;
    }

    public ArrayList<String> getFailedFiles() {
        return failedFiles;
    }

    public ArrayList<String> getPartialFiles() {
        return partialFiles;
    }

    public void markIgnored(String dlink) {
        removeFromLists(dlink);
        ignoredFiles.add(dlink);
        notifyRecorded(dlink);
    }

    public void markError(String dlink) {
        if (ignoredFiles.contains(dlink)) return;
        removeFromLists(dlink);
        try {
            if (!erroredFiles.contains(dlink)) erroredFiles.add(dlink);
        }
        catch(Exception ex){

        }

        notifyError(dlink);
    }

    /**
     * Listeners get the whole failed list rather than the link.
     */
    public void markFailed(String dlink) {
        if (ignoredFiles.contains(dlink)) return;
        removeFromLists(dlink);
        if(!failedFiles.contains(dlink))
            failedFiles.add(dlink);

        notifyFailed();
    }

    public void markPartial(String dlink){
        if(ignoredFiles.contains(dlink)) return;
        removeFromLists(dlink);
        try {
            if (!partialFiles.contains(dlink)) partialFiles.add(dlink);
        }
        catch(Exception ex){

        }

        notifyPartial();
    }

    public void markFinished(String dlink){
        if(ignoredFiles.contains(dlink)) return;
        removeFromLists(dlink);
        try {
            if (!finishedFiles.contains(dlink)) finishedFiles.add(dlink);
        }
        catch(Exception ex){

        }

        notifyFinished();
    }

    /**
     * Each listener receives the live list. An exception from one listener stops the loop for the
     * rest and is swallowed.
     */
    public void notifyPartial(){
        try {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onSongsRemoved(partialFiles);
                }
            }
        }
        catch(Exception ex){

        }
    }

    public void notifyFailed(){
        try {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onSongsReplaced(failedFiles);
                }
            }
        }
        catch(Exception ex){

        }
    }

    public void notifyError(String link){
        try {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onSongRemoved(link);
                }
            }
        }
        catch(Exception ex){

        }
    }

    public void notifyFinished(){
        try {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onSongsAdded(finishedFiles);
                }
            }
        }
        catch(Exception ex){

        }
    }

    public void notifyRecorded(String link){
        try {
            if(listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onSongAdded(link);
                }
            }
        }
        catch(Exception ex){
        }
    }
}
