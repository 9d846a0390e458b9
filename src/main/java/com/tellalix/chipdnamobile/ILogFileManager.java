/*
 * Exposes the logging directory, the log file names, the archived files, and single names from
 * getMostReceintLogFile and getOldestLogFile.
 */
package com.tellalix.chipdnamobile;

import java.io.File;
import java.util.ArrayList;

interface ILogFileManager {
    File getLoggingDir();
    ArrayList<String> getLogFileNames();
    ArrayList<File> getArchivedFiles();
    String getMostReceintLogFile();
    String getOldestLogFile();
}
