/*
 * Drives TmsManager end to end against a local TmsServer and a GatewayServer. The server answers
 * from a settings file the test rewrites, and that file hands out the gateway's URL as
 * configuration. Each test starts from a fresh database and freshly initialised property
 * singletons, and tearDown disposes them so the next test cannot see saved state. The calls follow
 * the order the manager needs: a status update decides whether the terminal is enabled and needs
 * configuration, then a config update fetches and applies the settings, while key and log requests
 * use the same saved terminal identity.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tellalix.standin.GatewayServer;
import com.tellalix.standin.TmsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TMS updates, key requests and log uploads through TmsManager against the TMS stand-in, which the
 * test hosts file and trust store make the dev TMS host (dev.terminal-config.example:22443).
 */
@RunWith(RobolectricTestRunner.class)
public class TmsManagerTest {

    /**
     * Robolectric's application context; its cache directory holds both the settings file and the
     * log that is uploaded.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final TmsManager tms = new TmsManager();
    private File settings;
    private TmsServer server;
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getDatabaseFile(context).getParentFile().mkdirs(); // made by the log folder at start-up
        // The database comes first and is disposed last, so the property singletons initialised
        // after it have it for their whole life.
        DatabaseHelper.initialise("Passw0rd!", context);
        TmsUpdateProperty.initialise();
        ChipDnaMobileProperties.initialise();
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
        // Non-live mode with the dev redirect selects the dev TMS host, so requests reach the
        // server opened on TmsServer.DEV_PORT.
        properties.setLiveMode(false);
        properties.setRedirectToDev(true);
        // This id matches the TerminalId line written below, which the server accepts; the
        // unknown-terminal test rewrites only the file, not this property.
        properties.setCardEaseTerminalId("21212121");
        properties.setTransactionKey("a1b2c3d4e5f6g7h8");
        properties.save();
        // The gateway must exist before writeSettings, because the settings embed gateway.url.
        gateway = new GatewayServer(0, false);
        settings = File.createTempFile("tms", ".properties", context.getCacheDir());
        writeSettings("TerminalId=21212121");
        // The server is given the settings file itself, so a later writeSettings changes its
        // answers without restarting it, as the unknown-terminal test relies on.
        server = new TmsServer(settings, TmsServer.DEV_PORT);
    }

    @After
    public void tearDown() {
        server.close();
        gateway.close();
        ChipDnaMobileProperties.dispose();
        TmsUpdateProperty.dispose();
        DatabaseHelper.dispose();
    }

    /**
     * Replaces the whole file: the given TerminalId line, then fixed configuration whose server
     * URL and timeout of 45 the first test expects back.
     */
    private void writeSettings(String terminal) throws Exception {
        Files.writeString(settings.toPath(), terminal + "\nConfigUtc=20260101120000\nConfig.ServerUrl=" + gateway.url("/generic.cex")
                + "\nConfig.ServerTimeout=45\nConfig.MaximumDaysBetweenTmsUpdates=30\nConfig.MinimumMinutesBetweenStatusChecks=15\n");
    }

    @Test
    public void aTmsUpdateSavesTheSettingsTheTmsSends() throws Exception {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
        TmsUpdateProperty update = TmsUpdateProperty.fetch();
        // The status update sets the enabled and config-required flags that decide whether a
        // config update is due.
        tms.performStatusUpdate(properties, update);
        assertTrue(update.isTerminalEnabled());
        assertTrue(update.isConfigUpdateRequired());

        tms.performConfigUpdate(properties, update, context, true);
        // The two saves persist the fetched settings and the completed config time, so they
        // survive the re-initialise below.
        properties.saveInternalProperties(true);
        update.setConfigUpdateComplete();
        update.save();

        // Re-initialising reloads from the database, so the assertions check what was saved rather
        // than the in-memory object.
        ChipDnaMobileProperties.initialise();
        ChipDnaMobileProperties saved = ChipDnaMobileProperties.fetch();
        assertEquals(gateway.url("/generic.cex"), saved.getServerUrl());
        assertEquals(45, saved.getServerTimeout());
        // The last config time is the ConfigUtc value from the settings file.
        assertEquals("20260101120000", TmsUpdateProperty.fetch().getLastConfigUpdateUtc());

        // the TMS now knows the terminal holds its configuration
        tms.performStatusUpdate(saved, update);
        assertFalse(update.isConfigUpdateRequired());
    }

    @Test
    public void aConfigUpdateSinceTheLastOneChangesNothing() throws Exception {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
        TmsUpdateProperty update = TmsUpdateProperty.fetch();
        tms.performConfigUpdate(properties, update, context, true);
        update.setConfigUpdateComplete();
        // The URL is changed locally after a completed update; the second config update, passed
        // false, must leave it as set here.
        properties.setServerUrl("https://dev.cardeasexml.com:44300/gw.cex");

        tms.performConfigUpdate(properties, update, context, false);
        assertEquals("https://dev.cardeasexml.com:44300/gw.cex", properties.getServerUrl());
    }

    @Test
    public void anUnknownTerminalIsDisabledAndGetsNoConfiguration() throws Exception {
        // An id the server does not know, so its status answer reports the terminal disabled.
        writeSettings("TerminalId=34343434");
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
        TmsUpdateProperty update = TmsUpdateProperty.fetch();
        tms.performStatusUpdate(properties, update);
        assertFalse(update.isTerminalEnabled());
        try {
            tms.performConfigUpdate(properties, update, context, true);
            fail("the TMS refuses an unknown terminal");
        } catch (TmsUpdateException e) {
            // The refusal surfaces as an unsuccessful HTTP request rather than as a configuration
            // error.
            assertEquals(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest, e.getTmsErrorCode());
        }
    }

    @Test
    public void keysAreIssuedAndTheirResultConfirmed() throws Exception {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
        HashMap<String, ArrayList<Integer>> request = new HashMap<>();
        // The request maps each key name to a list of integers; the test only checks that K1 comes
        // back among the key files.
        request.put("K1", new ArrayList<>(Arrays.asList(1, 2, 255)));
        IpsekKeyPackage keys = tms.performRkiRequest(properties, request);
        assertTrue(keys.getKeyFiles().containsKey("K1"));

        // Confirming K1 as loaded makes the server record "success" under that key name.
        tms.performRkiConfirmation(properties, new HashMap<>(Collections.singletonMap("K1", true)), keys);
        assertEquals("success", server.rkiResults.get("K1"));

        HashMap<String, String> feks = tms.performFekRequest(properties, new TmsPointOfInteraction(null, "AQID", null));
        BBPOSUtils.validateFeks(feks); // the four session keys a firmware update needs
    }

    @Test
    public void aLogUploadArrivesWhole() throws Exception {
        File log = new File(context.getCacheDir(), "chipdna.log");
        Files.writeString(log.toPath(), "line one\nline two\n");
        tms.performLogRequest(ChipDnaMobileProperties.fetch(), new ArrayList<>(Collections.singletonList(log)));
        // A byte-for-byte comparison, with the server keying each upload by the file's name.
        assertArrayEquals("line one\nline two\n".getBytes(StandardCharsets.UTF_8), server.logs.get("chipdna.log"));
    }
}
