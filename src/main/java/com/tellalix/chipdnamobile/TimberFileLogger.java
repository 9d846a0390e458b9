/*
 * Timber tree that writes log lines from classes in the com.tellalix.chipdnamobile package to
 * rolling files in one directory, through a shared java.util.logging Logger. Each log call holds
 * loggingLock and first checks the age of the newest .log file, using the timestamp in its name.
 * If that file is older than secondsBetweenRollover, or no file exists, rollLogFile archives it,
 * creates a new timestamped file, prunes the oldest files and notifies the listener. Otherwise one
 * FileHandler that appends to the newest file is opened once and reused. close stops all further
 * logging and releases the handler.
 */
package com.tellalix.chipdnamobile;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

class TimberFileLogger extends Timber.Tree implements ILogFileManager {
    private static final String TAG = "TimberFileLogger";
    /**
     * Minimum Android priority that isLoggable accepts; with the default Log.DEBUG, VERBOSE calls
     * are filtered out.
     */
    private int loggingLevel = Log.DEBUG;
    /**
     * Handler currently attached to logger; null before the first log call and after a roll that
     * failed or a close. It is only read or replaced while loggingLock is held.
     */
    private FileHandler currentFileHandler;
    /**
     * Maximum age, in seconds, of the newest file before the next log call rolls it; 86400 seconds
     * is one day.
     */
    private int secondsBetweenRollover = 86400;
    /**
     * Upper bound on the number of .log files left after a new file is created, with the new file
     * counted.
     */
    private int maxNumberOfFiles = 90;
    /**
     * Line timestamp format, switched to UTC in the constructor; a SimpleDateFormat instance is
     * not thread safe, and here it is only used inside loggingLock.
     */
    private SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);
    /**
     * The %s becomes a 14-digit UTC yyyyMMddHHmmss stamp, and because that width is fixed, sorting
     * names alphabetically also sorts them by creation time.
     */
    private static String logFileNameFormat = "ChipDNAMobile-%s.log";
    private Logger logger;
    private File loggingDirectory;
    private Object loggingLock = new Object();
    /**
     * Cleared by close; log and isLoggable both check it, and nothing shown sets it back to true.
     */
    private volatile Boolean isLogging = true;
    /**
     * Key/value pairs written as a header line at the top of each newly created file; see
     * addMetaData.
     */
    private HashMap<String, String> metaData = new HashMap<>();
    private ITimberFileLoggerListener listener;


    // Every instance uses the same named java.util.logging logger, so file handlers are attached to one shared logger
    TimberFileLogger(File logDirectory, HashMap<String, String> metaData) throws IOException {
        // Directory setup runs first; null metadata only means new files get no header, because
        // addMetaData checks for null.
        this(logDirectory);
        this.metaData = metaData;
    }

    TimberFileLogger(File logDirectory) throws IOException {
        logger = Logger.getLogger("com.tellalix.chipdnamobile");

        loggingDirectory = logDirectory;
        // A directory that cannot be created makes construction fail with IOException, instead of
        // each later log call failing.
        if (!loggingDirectory.exists()) {
            if (!loggingDirectory.mkdirs()) {
                throw new IOException(String.format("Failed to create logging dir: %s", loggingDirectory.getAbsolutePath()));
            }
        }

        // FileHandler leaves .lck files beside the files it opens, so stale ones from an earlier
        // run are removed before any handler is created here.
        cleanUpLockFiles();
        logDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Records are created with Level.ALL, so the logger and every handler are also set to ALL
        // to let each record through; filtering by priority happens only in isLoggable.
        logger.setLevel(Level.ALL);
    }

    // Writes each line with our own pattern which is [date time][thread][priority][tag]: message
    @Override
    protected void log(int priority, @Nullable String tag, @NotNull String message, @Nullable Throwable t) {
        // The lock serialises the expiry check, any roll and the write, so two threads cannot roll
        // at once or write to a handler that is being closed.
        synchronized (loggingLock) {
            if (!isLogging) {
                return;
            }

            // Finds the frame of the code that called Timber, not this method; that frame decides
            // whether the line is kept and supplies its tag.
            StackTraceElement element = getLogCallerStacktraceElement();

            String elementString = element.getClassName();
            // Lines from classes outside this package are dropped without opening any file.
            if (elementString.startsWith("com.tellalix.chipdnamobile.")) {
                // Only log ChipDna Mobile messages

                // Initialise file writer if not done already
                try {
                    // An expired or missing newest file triggers a roll during this call, before
                    // the line is written, so the line lands in the new file.
                    if (logFileHasExpired()) {
                        rollLogFile();
                    } else {
                        // First write after construction: append to the newest existing file
                        // instead of starting a new one.
                        if (currentFileHandler == null) {
                            currentFileHandler = getCurrentFileHandler();
                            logger.addHandler(currentFileHandler);
                        }
                    }
                } catch (IOException e) {
                    // The line is discarded, but currentFileHandler is still null, so the next
                    // call tries to open a file again.
                    Log.w(TAG, "Failed to open log", e);
                    return;
                }

                // The tag argument is not used; the tag comes from the caller's class name
                // instead. The formatter set in configureFileHandler writes this string unchanged,
                // which is why the newline is added here.
                String logMessage = String.format(Locale.US, "%s %d %s ChipDNAMobile %s: %s\n", logDateFormat.format(new Date()), Thread.currentThread().getId(), getLogLevelString(priority), getTag(element), message.trim());

                // Log out the current date/time, followed by the thread id priority and tag and then the message
                LogRecord record = new LogRecord(Level.ALL, logMessage);
                record.setLoggerName(logger.getName());
                // Publishing through the logger delivers the record to every handler attached to
                // the shared logger.
                logger.log(record);
            }
        }
    }

    @Override
    public boolean isLoggable(String msg, int level) {
        // Timber checks this before calling log; for example, with loggingLevel left at Log.DEBUG,
        // Log.INFO passes and Log.VERBOSE does not.
        return isLogging && level >= loggingLevel;
    }

    private FileHandler getCurrentFileHandler() throws IOException {
        if (currentFileHandler != null) {
            return currentFileHandler;
        }

        // Append to the most recent existing log file
        Log.i(TAG, "Attempting to open existing log file");
        // Only reached from log after logFileHasExpired returned false, which needs at least one
        // .log file, so the name is not null here.
        File logFilePath = new File(loggingDirectory, getMostReceintLogFile());

        FileHandler fileHandler;

        // true opens the file in append mode, so its earlier lines are kept.
        fileHandler = new FileHandler(logFilePath.getPath(), true);
        configureFileHandler(fileHandler);

        return fileHandler;
    }

    private FileHandler getNewFileHandler() throws IOException {
        // Create a new log file named after the current UTC time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The 14-digit stamp written into the name here is what logFileHasExpired parses back to
        // measure the file's age.
        File newLogFilePath = new File(loggingDirectory, String.format(logFileNameFormat, sdf.format(new Date())));

        // createNewFile returns false when the name already exists, for example after two rolls
        // within the same second, and that case is reported as IOException.
        if (!newLogFilePath.createNewFile()) {
            throw new IOException(String.format("Failed to create file\n%s", newLogFilePath.getAbsolutePath()));
        }

        String absolutePath = newLogFilePath.getAbsolutePath();
        Log.i(TAG, String.format("Created new log file at: %s", absolutePath));
        // Without the append flag the handler starts from an empty file, which matches the file
        // that was just created.
        FileHandler fileHandler = new FileHandler(newLogFilePath.getPath());

        configureFileHandler(fileHandler);

        // The header is published straight to the new handler before it is attached to the logger,
        // so it is the first line of the file.
        addMetaData(fileHandler);

        // Delete the oldest log files while there are more than the maximum, giving up after 3 failed deletions
        int count = 0;
        // count only grows when a deletion fails, and each success lowers the file count, so the
        // loop always ends. Example: with a maximum of 90 and 92 files after creation, the two
        // oldest are deleted; three failed deletions stop the loop with the extra files left in
        // place.
        while (getLogFileNames().size() > maxNumberOfFiles && count < 3) {
            String oldestFile = getOldestLogFile();
            Log.i(TAG, String.format("Attempting to delete expired file %s", oldestFile));
            File logFile = new File(loggingDirectory, oldestFile);
            if (!logFile.delete()) {
                Log.w(TAG, String.format("Failed to delete old log file %s", oldestFile));
                count++;
            } else {
                Log.i(TAG, String.format("Deleted old log file %s", oldestFile));
            }
        }
        return fileHandler;
    }

    private void rollLogFile() throws IOException {
        // The old handler is detached and closed before the rename, so the file is no longer held
        // open when it is archived.
        if (currentFileHandler != null) {
            logger.removeHandler(currentFileHandler);
            currentFileHandler.close();
            currentFileHandler = null;
        }

        // Archives the newest .log file, which is the one the closed handler was writing; with no
        // files, as on first use, there is nothing to archive or report.
        if (!getLogFileNames().isEmpty()) {
            String toArchiveName = getMostReceintLogFile();
            archiveFile(toArchiveName);
            if (listener != null) {
                // The listener receives the name the file had before archiving, not its archived
                // name.
                listener.logFileDidRoll(toArchiveName);
            }
        }

        // If this throws, currentFileHandler stays null and log retries on its next call.
        currentFileHandler = getNewFileHandler();
        logger.addHandler(currentFileHandler);
    }

    private void archiveFile(String fileName) {
        // Add .archived extension to log file
        String archiveName = ChipDnaMobileUtils.addFileSubExtension(fileName, "archived");
        File toArchive = new File(loggingDirectory, fileName);

        // A failed rename only logs a warning, and the file keeps its .log name.
        if (!toArchive.renameTo(new File(loggingDirectory, archiveName))) {
            Log.w(TAG, "Failed to archive log file: " + fileName);
        } else {
            Log.i(TAG, "Archived file: " + fileName + " to: " + archiveName);
        }

    }

    // Used to force timber file logger to archive the current log file and start a new one,
    // removing old log files until we are below max number of files
    public void forceLogFileRoll() {
        // Takes the same lock as log, so a forced roll cannot interleave with a write; unlike a
        // roll started from log, it happens whatever the file's age.
        try {
            synchronized (loggingLock) {
                if (!isLogging) {
                    return;
                }
                rollLogFile();
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to force log file to roll", e);
        }
    }

    private void addMetaData(FileHandler fileHandler) {
        // Example: {a=1, b=2} produces "[a : 1, b : 2]" followed by a newline; the order of
        // entries follows HashMap iteration.
        if (metaData != null && metaData.size() > 0) {
            StringBuilder sb = new StringBuilder("[");
            for (String key : metaData.keySet()) {
                sb.append(String.format("%s : %s, ", key, metaData.get(key)));
            }

            // Removes the comma and space left after the last entry; the map is non-empty here, so
            // lastIndexOf finds one.
            sb.delete(sb.lastIndexOf(", "), sb.length());
            sb.append("]");

            LogRecord rc = new LogRecord(Level.ALL, String.format("%s\n", sb.toString()));
            fileHandler.publish(rc);
        }
    }

    public ArrayList<String> getLogFileNames() {
        ArrayList<String> list = new ArrayList<>();
        // The .log match ignores case; list returns null when the directory cannot be read, and
        // that gives an empty list.
        String[] loggingFiles = loggingDirectory.list((dir, filename) -> filename.toUpperCase(Locale.US).endsWith(".LOG"));

        if (loggingFiles != null && loggingFiles.length > 0) {
            list.addAll(Arrays.asList(loggingFiles));
        }

        // Sorting by name is sorting by age, because of the fixed-width timestamp;
        // getMostReceintLogFile and getOldestLogFile depend on this order.
        Collections.sort(list);
        return list;
    }

    private boolean logFileHasExpired() {
        ArrayList<String> logFileNames = getLogFileNames();

        if (!logFileNames.isEmpty()) {
            String logFileName = getMostReceintLogFile();

            // For ChipDNAMobile-<stamp>.log, the split gives the prefix and "<stamp>.log"; the
            // stamp is then cut off at the first dot.
            String[] components = logFileName.split("-");

            // Get today date/time
            Date today = new Date();

            // Get date from latest log file (truncating everything after a '.' sign in the string
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                // A stamp that does not parse counts as expired and leads to a roll. Example: with
                // secondsBetweenRollover at 86400, a file stamped 86400 s or more ago has expired,
                // and one stamped 86399 s ago has not.
                Date logCreationDate = sdf.parse(components[1].split("\\.")[0]);

                // Now return the difference between today's date and when the log was created
                return TimeUnit.SECONDS.convert((today.getTime() - logCreationDate.getTime()), TimeUnit.MILLISECONDS) >= secondsBetweenRollover;
            } catch (ParseException e) {
                Log.w(TAG, "Failed to parse creation log date. creating new log file", e);
                return true;
            }
        }

        // No log file exists so return true to trigger creation of a new one
        return true;
    }

    /**
     * Last name in the sorted list, which is the newest file; null when there are no .log files.
     */
    public String getMostReceintLogFile() {
        ArrayList<String> logFileNames = getLogFileNames();
        if (!logFileNames.isEmpty()) {
            return logFileNames.get(logFileNames.size() - 1);
        }

        return null;
    }

    /**
     * First name in the sorted list, which is the oldest file; null when there are none.
     */
    public String getOldestLogFile() {
        ArrayList<String> logFileNames = getLogFileNames();
        if (!logFileNames.isEmpty()) {
            return logFileNames.get(0);
        }

        return null;
    }

    public ArrayList<File> getArchivedFiles() {

        ArrayList<File> archivedLogFiles = new ArrayList<>();
        // Matches any name that contains ".archived." (case sensitive), whatever its extension;
        // the result holds File objects sorted by path, unlike the bare names from
        // getLogFileNames.
        File[] archivedLogsArray = loggingDirectory.listFiles((dir, filename) -> filename.contains(".archived."));

        if (archivedLogsArray != null && archivedLogsArray.length > 0) {
            archivedLogFiles.addAll(Arrays.asList(archivedLogsArray));
        }
        Collections.sort(archivedLogFiles);

        return archivedLogFiles;
    }

    private void cleanUpLockFiles() {
        String[] lockFiles = loggingDirectory.list((dir, filename) -> filename.toUpperCase(Locale.US).endsWith(".LCK"));
        if (lockFiles != null && lockFiles.length > 0) {
            Log.i(TAG, "Removing old log file locks");
            for (String lockFileName : lockFiles) {
                File lockFile = new File(loggingDirectory, lockFileName);
                if (!lockFile.delete()) {
                    Log.w(TAG, String.format("Failed to delete lock: %s", lockFileName));
                }
            }
        }
    }

    private String getLogLevelString(int priority) {
        // ERROR and ASSERT are both written as FATAL; VERBOSE and any other value give UNKNOWN.
        switch (priority) {

            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
            case Log.ASSERT:
                return "FATAL";
            default:
                return "UNKNOWN";
        }
    }

    private void configureFileHandler(FileHandler fileHandler) {
        // Set log level to match logger
        fileHandler.setLevel(Level.ALL);

        // Returns only the message, with no timestamp or level of its own, because log has already
        // built the whole line.
        fileHandler.setFormatter(new Formatter() {

            @Override
            public String format(LogRecord r) {
                return r.getMessage();
            }
        });

        fileHandler.setErrorManager(new TimberFileLoggerErrorManager());
    }

    // Error manager that reports file handler errors to logcat under this class's tag
    private class TimberFileLoggerErrorManager extends ErrorManager {

        @Override
        public void error(String msg, Exception ex, int code) {
            Log.w(TAG, String.format("%d: %s", code, msg), ex);
        }
    }

    public void setLoggingLevel(int level) {
        loggingLevel = level;
    }

    public void setSecondsBetweenRollover(int seconds) {
        // Takes effect on the next log call, since the expiry check reads this value every time.
        secondsBetweenRollover = seconds;
    }

    public void setMaxNumberOfFiles(int newMax) {
        // Only applied when the next new file is created during a roll.
        maxNumberOfFiles = newMax;
    }

    public void close() {
        synchronized (loggingLock) {
            // Set under the lock, so a log call that is already writing finishes before the
            // handler is closed.
            isLogging = false;
            if (currentFileHandler != null) {
                logger.removeHandler(currentFileHandler);
                currentFileHandler.close();
                currentFileHandler = null;
            }
        }

        Log.i(TAG, "Closed");
    }

    public File getLoggingDir() {
        return loggingDirectory;
    }

    private static final int MAX_TAG_LENGTH = 23;
    /**
     * Matches one or more trailing $<digits> groups, which is how Java names anonymous classes.
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    private String createStackElementTag(@NotNull StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }

        // Example: com.tellalix.chipdnamobile.Foo$1$2 becomes Foo; a name longer than 23
        // characters is cut down to its first 23.
        tag = tag.substring(tag.lastIndexOf('.') + 1);
        if (tag.length() <= MAX_TAG_LENGTH) {
            return tag;
        }

        return tag.substring(0, MAX_TAG_LENGTH);
    }


    private final String getTag(StackTraceElement element) {
        return this.createStackElementTag(element);
    }

    // Position of the original logging caller in the synthetic stack trace
    private static final int CALL_STACK_INDEX = 6;

    /**
     * The index counts frames from the Throwable created here, so adding or removing a method
     * between the caller and this one changes which frame is read; a trace that is too short
     * throws IllegalStateException out of log.
     */
    private final StackTraceElement getLogCallerStacktraceElement() {

        StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
        if (stackTrace.length <= CALL_STACK_INDEX) {
            throw new IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?");
        } else {
            return stackTrace[CALL_STACK_INDEX];
        }
    }

    public void setListener(ITimberFileLoggerListener listener) {
        // The listener is called from rollLogFile on the thread that caused the roll, while
        // loggingLock is held.
        this.listener = listener;
    }

    interface ITimberFileLoggerListener {
        /* Called to notify listeners that the logfile has just rolled over, the file name is passed back in the callback */
        public void logFileDidRoll(final String fileName);
    }
}
