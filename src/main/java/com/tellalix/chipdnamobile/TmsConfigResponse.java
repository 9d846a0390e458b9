/*
 * Reads a TMS config response that arrives as a raw deflate stream, inflates it into memory and
 * writes the result to a temporary file in the app cache directory. The temp field holds that file
 * for the caller to read, and deleteFile removes it afterwards.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Tms Config response.
 */

class TmsConfigResponse extends TmsResponse {

    private Context context;
    File temp;

    TmsConfigResponse(Context context) {
        this.context = context;
    }

    /**
     * {@link TmsResponse}
     */
    @Override
    void readXmlResponse(InputStream resp) throws TmsUpdateException {
        try {

            byte buffer[] = new byte[1024];
            int bytesRead = 0;

            ByteList fileData = new ByteList();
            // Inflater(true) expects raw deflate data, with no zlib header or checksum.
            Inflater inflater = new Inflater(true);
            InflaterInputStream iis = new InflaterInputStream(resp, inflater);

            try {
                // Inflate the bytes from the TMS into memory
                while ((bytesRead = iis.read(buffer, 0, buffer.length)) > 0) {
                    fileData.add(buffer, 0, bytesRead);
                }
            } finally {
                try {
                    resp.close();
                    iis.close();
                } finally {
                    inflater.end();
                }
            }

            // A stream that inflates to nothing is reported as UnableToRetrieveResponse, not as a
            // read error.
            if (fileData.size() == 0) {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToRetrieveResponse);
            }

            // Write the inflated response to a temporary file
            temp = File.createTempFile("response", ".xml", context.getCacheDir());

            try (FileOutputStream fos = new FileOutputStream(temp)) {
                fos.write(fileData.toArray());
                fos.flush();
            }

        } catch (IOException e) {
            // Any I/O failure while inflating, closing or writing becomes UnableToReadResponse;
            // the cause is not kept.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        }

    }

    /**
     * Also returns true when readXmlResponse never created a file, and it can be called again
     * after a successful delete.
     */
    boolean deleteFile(){
        // if the file doesn't exist, or it does exist and must have been deleted then return true
        return temp == null || !temp.exists() || temp.delete();
    }

}
