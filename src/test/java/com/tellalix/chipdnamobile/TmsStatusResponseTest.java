/*
 * Checks how TmsStatusResponse reads a TMS status answer from a stream. The helper wraps XML text
 * in raw DEFLATE, the framing the parser expects. The tests then check the parsed properties and
 * the error code given for each kind of bad answer.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TMS status answer that a TMS update starts from: raw DEFLATE around the XML properties. */
@RunWith(RobolectricTestRunner.class)
public class TmsStatusResponseTest {

    private static ByteArrayInputStream deflated(String xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // nowrap=true leaves out the zlib header and checksum; closing the stream in
        // try-with-resources flushes the final block before the bytes are taken.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void readsTheStatusProperties() throws Exception {
        TmsStatusResponse response = new TmsStatusResponse();
        response.readXmlResponse(deflated("<Response><Property name=\"ApplicationState\">Enabled</Property>"
                + "<Property name=\"TerminalState\">Disabled</Property>"
                + "<Property name=\"ConfigRequiredUtc\">20261216120000</Property>"
                + "<Property name=\"LogCaptureBeginUtc\"></Property>"
                + "<Property name=\"Utc\">20261216103000</Property></Response>"));

        assertEquals("Enabled", response.getApplicationState());
        assertEquals("Disabled", response.getTerminalState());
        assertEquals("20261216120000", response.getConfigRequiredUtc());
        // An empty property element reads as null, not as an empty string.
        assertNull(response.getLogCaptureBeginUtc());
        // The Utc text is parsed into a Date, compared here by its millisecond value.
        assertEquals(1797417000000L, response.getUtc().getTime());
    }

    @Test
    public void refusesAnswersThatAreNotDeflatedPropertyLists() throws Exception {
        // Each failure has its own code: plain undeflated XML gives UnableToReadResponse, a
        // response with no Property elements gives EmptyElementSet, and truncated XML gives
        // ErrorParsingResponseXml.
        assertFails(new ByteArrayInputStream("<Response/>".getBytes(StandardCharsets.UTF_8)), ChipDnaMobileErrorCode.UnableToReadResponse);
        assertFails(deflated("<Response></Response>"), ChipDnaMobileErrorCode.EmptyElementSet);
        assertFails(deflated("<Response><Property"), ChipDnaMobileErrorCode.ErrorParsingResponseXml);
    }

    /**
     * Reads with a fresh parser and passes only on a TmsUpdateException carrying exactly the
     * expected code; returning normally fails the test.
     */
    private static void assertFails(ByteArrayInputStream answer, ChipDnaMobileErrorCode expected) {
        try {
            new TmsStatusResponse().readXmlResponse(answer);
            fail("expected " + expected.getErrorString());
        } catch (TmsUpdateException e) {
            assertEquals(expected, e.getTmsErrorCode());
        }
    }
}
