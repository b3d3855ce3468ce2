/*
 * Keeps static state shared across the process: a TreeMap from integer ids to StreamRecorder
 * instances, an id counter, and a list of BufferListeners that are told when a recorder is
 * removed. Callers take an id from nextId, store a recorder under it with registerRecorder, and
 * later look it up or unregister it. The TreeMap keeps the recorders in ascending id order.
 */
package app.recorder;

import app.recorder2.StreamRecorder;
import app.listener.BufferListener;

import java.util.ArrayList;
import java.util.TreeMap;

public class PlayerRegistry {

    private static final PlayerRegistry INSTANCE = new PlayerRegistry();

    private static TreeMap<Integer, StreamRecorder> recorders = new TreeMap<Integer, StreamRecorder>();
    private static ArrayList<BufferListener> listeners = new ArrayList<BufferListener>();

    private static int idCounter = 100;

    private PlayerRegistry() {
    }

    public static int nextId(){
        // The counter is incremented before it is returned, so the first id handed out is 101.
        return ++idCounter;
    }

    public static int registerRecorder(StreamRecorder recorder, int id){
        if(recorder == null){
            throw new NullPointerException();
        }

        // A recorder already stored under the same id is replaced, and the id passed in is
        // returned unchanged.
        recorders.put(id, recorder);
        return id;
    }

    public static StreamRecorder getRecorder(int id){
        return recorders.get(id);

    }

    public static PlayerRegistry getInstance() {
        return INSTANCE;
    }

    public static void unregisterRecorder(int id){
        recorders.remove(id);
        // Listeners are told about the id even when no recorder was stored under it.
        notifyListeners(id);
    }

    public static TreeMap<Integer, StreamRecorder> getRecorders(){
        return recorders;
    }

    private static void notifyListeners(int id){
        if(listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onRecorderRemoved(id);
            }
        }
    }

}
