/*
 * Status request made of only the shared header and Response trailer from TmsRequest, with request
 * type "status" and an empty body.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

/**
 * Defines a class that generates a status request.
 */
class TmsStatusRequest extends TmsRequest
{
    TmsStatusRequest(ChipDnaMobileProperties properties)
    {
        super(properties);
    }

    @Override
    protected void buildRequestBody(XMLWriter xmlWriter) throws IOException
    {
    }

    @Override
    protected String getRequestType()
    {
        return "status";
    }
}
