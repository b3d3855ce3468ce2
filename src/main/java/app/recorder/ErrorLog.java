/*
 * Writes one line per message to err.log in the directory given to the constructor. Each write
 * opens the file in append mode and closes it again, so lines from earlier runs and earlier calls
 * stay. The first log call that succeeds makes sure the file exists.
 */
package app.recorder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timestamped messages to err.log in the given directory.
 */
public class ErrorLog
{
    private String logName = "RecorderErrorLog";
    private String prefix = "";

    private File logFile;
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
    private boolean headerWritten = false;
    private BufferedWriter writer;

    public ErrorLog (String path)
            throws Exception
    {
        if (logFile == null && path != null && !path.isEmpty())
        {
            // Adds a trailing slash only when one is missing, so "logs" and "logs/" both resolve
            // to logs/err.log.
            if (path.charAt(path.length() - 1) != '/') path += "/";
            logFile = new File(path + "err.log");
        }
        else if (path == null || path.isEmpty())
        {
            throw new Exception("Log path is required.");
        }
    }

    public void log (String message)
            throws Exception
    {
        // After an IOException headerWritten stays false, so the next call tries to create the
        // file again. If createNewFile returns false and no file exists, the Exception is thrown
        // out of log.
        if (!headerWritten)
        {
            try
            {

                // An err.log from an earlier run is appended to. An IOException drops this message
                // silently.
                boolean created = logFile.createNewFile();
                if (created || logFile.exists())
                {
                    timestampFormat = new SimpleDateFormat("HH:mm:ss");
                    headerWritten = true;
                }
                else
                {
                    throw new Exception("File " + logFile.getAbsolutePath() + "could not be created");
                }
            }
            catch (IOException i)
            {
                return;
            }


        }
        try
        {
            writer = new BufferedWriter(new FileWriter(logFile, true));
            // Each line is the time as HH:mm:ss, a colon, then the message, for example
            // 09:15:02:err17. Any failure while writing is ignored.
            writer.append(timestampFormat.format(new Date()) + ":" + message);
            writer.newLine();
            writer.close();
        }
        catch (Exception ignored)
        {

        }
    }
}
