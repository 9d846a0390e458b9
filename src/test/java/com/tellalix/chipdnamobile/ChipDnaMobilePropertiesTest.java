/*
 * Checks that ChipDnaMobileProperties settings survive closing and reopening the encrypted
 * database, and that a short refund signature flag list is rejected. openStores brings up the
 * database, the properties and the TMS update singletons in that order, and closeStores takes them
 * down in reverse. A test can therefore reopen them between its writes and its reads. The
 * databases are deleted after every test.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings go through the encrypted database as ChipDnaStandardDevice opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChipDnaMobilePropertiesTest {
    private static final String PASSWORD = "Passw0rd!";
    private Context context;

    @Before
    public void open() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // DatabaseHelper does not yet create its directory on a fresh install.
        new java.io.File(context.getFilesDir(), "NMI/ChipDNA").mkdirs();
        openStores();
    }

    @After
    public void close() {
        closeStores();
        // The stores are disposed first and the database files deleted afterwards, so the next
        // test starts from an empty database.
        DatabaseHelper.deleteDatabases(context);
    }

    private void openStores() throws Exception {
        DatabaseHelper.initialise(PASSWORD, context);
        ChipDnaMobileProperties.initialise();
        TmsUpdateProperty.initialise();
    }

    private void closeStores() {
        TmsUpdateProperty.dispose();
        ChipDnaMobileProperties.dispose();
        DatabaseHelper.dispose();
    }

    @Test
    public void savedSettingsAreReadBackAfterReopening() throws Exception {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
        // The timeout, the five refund signature flags, the Bluetooth id and live mode are all set
        // and then saved with saveInternalProperties before the stores are closed.
        properties.parseServerTimeout("60");
        properties.parseRefundSignatureCheckRequired("0,0,1,0,1");
        properties.setBluetoothDeviceId("00:11:22:33:44:55");
        properties.setLiveMode(false);
        properties.saveInternalProperties(true);

        closeStores();
        openStores();

        ChipDnaMobileProperties reloaded = ChipDnaMobileProperties.fetch();
        assertEquals(60, reloaded.getServerTimeout());
        assertTrue(reloaded.isContactlessRefundSignatureRequired());
        assertFalse(reloaded.isContactRefundSignatureRequired());
        assertTrue(reloaded.isRefundSignatureSuppressed());
        assertEquals("00:11:22:33:44:55", reloaded.getBluetoothDeviceId());
        assertFalse(reloaded.isLiveMode());
        // Leaving live mode invalidates the TMS configuration.
        assertTrue(TmsUpdateProperty.fetch().isFullConfigUpdateRequired());
    }

    @Test
    public void tooFewSignatureFlagsGiveTheirFormatError() {
        try {
            // Two flags are fewer than the five in the list used above. The exception must carry
            // the format error code, and fail() catches the case where nothing is thrown.
            ChipDnaMobileProperties.fetch().parseRefundSignatureCheckRequired("1,0");
            fail();
        } catch (ConfigurationException e) {
            assertEquals(ConfigurationErrorCode.RefundSignatureCheckRequiredFormatError, e.getConfigurationErrorCode());
        }
    }
}
