/*
 * Builds a TMS "log" request whose body is a Logs element holding one Log element per file. Each
 * file's whole content is read into memory, then gzip-compressed and Base64-encoded. The header
 * and trailer come from TmsRequest.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import com.tellalix.internal.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import timber.log.Timber;

/**
 * Defines a class that generates a log request.
 */
class TmsLogRequest extends TmsRequest
{
    /**
     * Files to upload, written in list order; the constructor stores the caller's list reference
     * as given.
     */
    private ArrayList<File> logFiles;

    TmsLogRequest(ChipDnaMobileProperties properties, ArrayList<File> logFiles)
    {
        super(properties);
        this.logFiles = logFiles;
    }

    @Override
    protected void buildRequestBody(XMLWriter xmlWriter) throws IOException
    {
        // An empty list writes no Logs element at all, leaving only the common header and the
        // Response trailer.
        if (logFiles.isEmpty() != true)
        {
            // Log
            xmlWriter.writeStartElement("Logs");
            {
                for (File file : logFiles)
                {
                    xmlWriter.writeStartElement("Log");
                    {
                        xmlWriter.writeAttributeString("type", "file");
                        xmlWriter.writeAttributeString("encoding", "gzip");
                        xmlWriter.writeAttributeString("name", file.getName());

                        try (FileInputStream fis = new FileInputStream(file))
                        {
                            byte[] byteData;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // read returns -1 only at end of file, so the loop copies the full
                            // file through the 1024-byte buffer.
                            while ((len = fis.read(buffer)) != -1)
                            {
                                baos.write(buffer, 0, len);
                            }
                            byteData = baos.toByteArray();

                            // gzip the data before encoding, as the encoding attribute says
                            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped))
                            {
                                gzip.write(byteData);
                            }
                            xmlWriter.writeString(Base64.encodeBytes(gzipped.toByteArray()));
                        }
                        catch (IOException e)
                        {
                            // The failure is logged with the file name and rethrown; buildRequest
                            // turns it into UnableToWriteRequestXml, and try-with-resources has
                            // already closed the stream by then.
                            Timber.w(e, "Failed to write log file (%s) to TMS request", file.getName());
                            throw e;
                        } //rethrown to the caller
                    }
                    xmlWriter.writeEndElement();
                }
            }
            xmlWriter.writeEndElement();
        }
    }

    @Override
    protected String getRequestType()
    {
        return "log";
    }
}
