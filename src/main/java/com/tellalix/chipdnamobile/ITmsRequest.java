/*
 * Lets each request type write its own XML body into a supplied XMLWriter; it may throw
 * TmsUpdateException.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

interface ITmsRequest {
    void buildRequest(XMLWriter writer) throws TmsUpdateException;
}
