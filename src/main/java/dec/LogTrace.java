/*
 * Appends timestamped lines tagged with the agent id to a log file, and also to a trace file for
 * messages at or above a minimum level. init stores the settings after closing any open writers.
 * Writers open lazily in append mode on the first log call and stay open until close. When flush
 * is set, each line is flushed as it is written; otherwise lines are flushed only by flushLog or
 * close. logError goes through the synchronized log method, so every write is serialized on the
 * class.
 */
package dec;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

//fisierele de log si de trace ale programului
public class LogTrace {

    private static String _logFile=null, _traceFile=null;
    private static BufferedWriter _log=null, _trace=null;
    private static int _agentId=0, _minTraceLevel=0;
    private static boolean _flush=false;

    public static synchronized void init(String logFile, String traceFile, int agentId, int minTraceLevel, boolean flush) {
        // Closing first means writers still bound to the previous file names are neither left open
        // nor reused for the new names.
        close();
        _logFile=logFile;
        _traceFile=traceFile;
        _agentId=agentId;
        _minTraceLevel=minTraceLevel;
        _flush=flush;
    }

    //scrie mesajul in log si, de la nivelul minTraceLevel in sus, in trace
    //intoarce null sau textul erorii
    public static synchronized String log(String msg, int level) {
        try {
            // Each line has the form "yyyy-MM-dd HH:mm:ss [agentId] msg", with the agent id taken
            // as last set by init (0 before).
            String line=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" ["+_agentId+"] "+msg;
            _log=write(_log, _logFile, line);
            // A null or empty trace file turns tracing off; with minTraceLevel 2, a level-2
            // message goes to both files and a level-1 message only to the log.
            if ( _traceFile != null && !_traceFile.equals("") && level >= _minTraceLevel )
                _trace=write(_trace, _traceFile, line);
            return null;
        } catch(Throwable ex) {
            return ex.toString();
        }
    }

    private static BufferedWriter write(BufferedWriter out, String file, String line) throws IOException {
        if ( out == null )
            out=new BufferedWriter(new FileWriter(file, true));
        out.write(line);
        out.newLine();
        if ( _flush )
            out.flush();
        return out;
    }

    public static void logError(int level, Throwable ex) {
        log(ex.toString(), level);
    }

    public static synchronized void flushLog() {
        try {
            if ( _log != null )
                _log.flush();
            if ( _trace != null )
                _trace.flush();
        } catch(IOException ex) {}
    }

    public static synchronized void close() {
        try {
            if ( _log != null )
                _log.close();
            if ( _trace != null )
                _trace.close();
        } catch(IOException ex) {}
        // Resetting to null makes the next log call reopen both files, appending to what is
        // already there.
        _log=null;
        _trace=null;
    }
}
