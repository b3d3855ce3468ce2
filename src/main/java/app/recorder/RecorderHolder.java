package app.recorder;

import app.recorder2.StreamRecorder;

/**
 * Holds one StreamRecorder for the process. setRecorder replaces it; getRecorder returns null
 * until one is set.
 */
public class RecorderHolder {

        // The single instance of the class (eager initialization)
        private static final RecorderHolder INSTANCE = new RecorderHolder();

        private StreamRecorder recorder;
        private String tag = "RecorderInstance";
        // Private constructor to prevent instantiation outside the class
        private RecorderHolder() {
        }

        // Provides global access to the single instance
        public static RecorderHolder getInstance() {
                return INSTANCE;
        }

        public void setRecorder(StreamRecorder r){
                recorder = r;
        }

        public StreamRecorder getRecorder(){
                return recorder;
        }
}
