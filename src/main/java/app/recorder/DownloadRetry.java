/*
 * Runs a failed download of args[0] to args[1] again as a new DownloadTask. It passes "false" as
 * the flag, so a failed retry schedules no further retry.
 */
package app.recorder;

class DownloadRetry implements Runnable{
        final RecordingUtil.DownloadTask owner;
        final String[] args;

        DownloadRetry(RecordingUtil.DownloadTask owner, String[] args){
            this.owner = owner;
            this.args = args;
        }

        @Override
        public void run(){
            new RecordingUtil.DownloadTask().execute(args[0],  args[1], "false");
        }
    }
