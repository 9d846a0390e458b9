/*
 * Uploads archived log files whose timestamped names fall inside a UTC capture window, using a
 * worker thread started in the constructor. newCaptureDatesReceived turns each complete date pair
 * into a LogUploadTask and puts it in a one-slot queue, replacing any task not yet started. The
 * worker takes and runs tasks one at a time. Each task filters the log manager's archived files by
 * getFilesBetweenDates, sends them to the TMS in one request, then renames each to mark it
 * uploaded.
 */
package com.tellalix.chipdnamobile;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

class LogFileUploader {

    private ILogFileManager logFileManager;
    private TmsManager tmsManager;

    private Date beginCaptureUtc;
    private Date endCaptureUtc;

    /**
     * Used both to parse file-name timestamps and to format log output; the constructor pins it to
     * UTC so names and window dates compare in one zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    private LinkedBlockingQueue<Runnable> uploadTasks;
    private Thread processingThread;
    private boolean processing;

    LogFileUploader(ILogFileManager logFileManager, TmsManager tmsManager, ChipDnaMobileProperties properties, Date beginCaptureUtc, Date endCaptureUtc) {
        this.logFileManager = logFileManager;
        this.tmsManager = tmsManager;
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Capacity one keeps at most one pending window; a task already running is unaffected by
        // newer ones.
        uploadTasks = new LinkedBlockingQueue<>(1);

        // Runs before the thread starts, so the first window's task is already queued for the
        // worker's first take.
        newCaptureDatesReceived(beginCaptureUtc, endCaptureUtc, properties);

        // processingRunnable is a field initializer, so it is already assigned here although
        // declared further down.
        processingThread = new Thread(processingRunnable);
        processingThread.start();
    }

    /**
     * Synchronized so the clear and put cannot interleave with another call; as the only producer,
     * it always finds room and put does not wait. A pair with a null date queues nothing but is
     * still stored for the getters. A begin after end is only logged, and its task matches no
     * file.
     */
    synchronized void newCaptureDatesReceived(Date beginUtc, Date endUtc, ChipDnaMobileProperties properties) {
        Timber.i("Setting log capture dates to [from:%s to:%s]", beginUtc == null ? "" : sdf.format(beginUtc), endUtc == null ? "" : sdf.format(endUtc));

        if (beginUtc != null && endUtc != null) {
            if (beginUtc.after(endUtc)) {
                Timber.wtf("LogCaptureBeginUTC is set to a date after LogCaptureEndUTC");
            }
            try {
                if (!uploadTasks.isEmpty()) {
                    uploadTasks.clear();
                }
                uploadTasks.put(new LogUploadTask(beginUtc, endUtc, properties));
            } catch (InterruptedException e) {
                Timber.w(e, "Failed to added upload log task to queue");
            }
        }

        this.beginCaptureUtc = beginUtc;
        this.endCaptureUtc = endUtc;
    }

    /**
     * Bounds are inclusive, so a file stamped exactly at `to` is kept. Names containing "uploaded"
     * are skipped, and a name that fails to parse is logged and skipped rather than ending the
     * scan.
     */
    private ArrayList<File> getFilesBetweenDates(Date from, Date to, ArrayList<File> files) {
        ArrayList<File> filteredFiles = new ArrayList<>();

        if (!files.isEmpty()) {
            for (File file : files) {
                if (file.getName().contains("uploaded")) {
                    continue;
                }

                try {
                    Date fileDate = dateFromFileName(file);
                    if (fileDate != null && fileDate.getTime() >= from.getTime() && fileDate.getTime() <= to.getTime()) {
                        filteredFiles.add(file);
                    }
                } catch (ParseException e) {
                    Timber.w(e, "Failed to convert filename %s to date", file.getName());
                }
            }
        }
        return filteredFiles;
    }

    /**
     * Takes the text before the first dot, then the part between its first and second dash; a name
     * with no dash gives an empty string and parse throws ParseException.
     */
    private synchronized Date dateFromFileName(File file) throws ParseException {
        //Date is between dash and file extension exp: logfile-20140917230902.txt
        String[] splitByDot = file.getName().split("\\.");
        Date date = null;
        if (splitByDot.length > 0) {
            String[] splitByDash = splitByDot[0].split("-");
            String dateStr = (splitByDash.length > 1 ? splitByDash[1] : "");
            date = sdf.parse(dateStr);
        }

        return date;
    }

    Date currentBeginCapture() {
        return this.beginCaptureUtc;
    }

    Date currentEndCapture() {
        return this.endCaptureUtc;
    }

    /**
     * An InterruptedException while waiting is logged and the loop waits again, so interruption
     * alone does not stop the thread.
     */
    private Runnable processingRunnable = () -> {
        processing = true;
        while (processing) {
            try {
                Runnable task = uploadTasks.take();
                task.run();
            } catch (InterruptedException e) {
                Timber.w(e, "Processing thread interrupted while waiting for task");
            }
        }
    };

    private class LogUploadTask implements Runnable {

        private Date beginCaptureUtc;
        private Date endCaptureUtc;
        ArrayList<File> filteredFiles = new ArrayList<>();
        ChipDnaMobileProperties properties;

        LogUploadTask(Date beginCaptureUtc, Date endCaptureUtc, ChipDnaMobileProperties properties) {
            this.beginCaptureUtc = beginCaptureUtc;
            this.endCaptureUtc = endCaptureUtc;
            this.properties = properties;
        }

        @Override
        public void run() {
            if (beginCaptureUtc != null && endCaptureUtc != null) {
                Timber.i("Starting log file uploads");

                // First grab a list of log files from the log file manager and re-filter it
                ArrayList<File> archivedFiles = logFileManager.getArchivedFiles();
                filteredFiles = getFilesBetweenDates(beginCaptureUtc, endCaptureUtc, archivedFiles);

                if (!filteredFiles.isEmpty()) {
                    Timber.i("Found %d log files in date range", filteredFiles.size());
                    // Now upload the log files to the tms server
                    try {
                        // Renames happen only after this returns; a TmsUpdateException skips them
                        // all, so those files stay eligible for a later window.
                        tmsManager.performLogRequest(properties, filteredFiles);

                        // Now that we're reached here the files have been uploaded
                        // The file names are changed to mark them as uploaded
                        for (File file : filteredFiles) {
                            String newFileName = ChipDnaMobileUtils.addFileSubExtension(file.getName(), "uploaded");

                            // A failed rename is only logged, leaving that file eligible for a
                            // later upload.
                            if (!file.renameTo(new File(file.getParentFile(), newFileName))) {
                                Timber.w("Failed to mark log file (%s) as uploaded", file.getName());
                            } else {
                                Timber.i("Log file (%s) completed upload process", file.getName());
                            }
                        }
                    } catch (TmsUpdateException e) {
                        Timber.w(e, "Failed to upload log files.");
                    }
                } else {
                    Timber.i("No log files found within date range");
                }
            }
        }
    }

}
