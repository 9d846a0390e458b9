/*
 * Collects bytes in a growable in-memory stream, added as single bytes or as slices of arrays, and
 * returns a new array copy of everything added so far when asked.
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;

class ByteList
{
    private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    void add(byte[] byteArray, int start, int length)
    {
        byteStream.write(byteArray, start, length);
    }

    void add(byte singleByte)
    {
        byteStream.write(singleByte);
    }

    int size()
    {
        return byteStream.size();
    }

    byte[] toArray()
    {
        return byteStream.toByteArray();
    }
}
