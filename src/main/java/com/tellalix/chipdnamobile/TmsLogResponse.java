/*
 * Response to a log request; readXmlResponse reads nothing, so the reply body is ignored.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;

/**
 * Defines a class to hold the TMS log response.
 */
class TmsLogResponse extends TmsResponse
{
    TmsLogResponse()
    {
        //intentionally blank
    }

    @Override
    void readXmlResponse(InputStream responseStream) throws TmsUpdateException
    {

    }

}
