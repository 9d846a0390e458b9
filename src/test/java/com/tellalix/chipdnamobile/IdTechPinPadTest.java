/*
 * Runs a card sale end to end through ChipDnaMobile with an IDTReader PIN pad on a BLE connection
 * type. The steps are: unlock, set properties naming the reader and its address, connect and
 * configure, start a sale, then have IDTReader report a card insertion and wait for the finished
 * event. AppFixture starts the servers the SDK talks to before each test and stops them after it.
 */
package com.tellalix.chipdnamobile;

import static com.tellalix.chipdnamobile.AppFixture.request;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.idtechproducts.device.IDTReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ID TECH reader over BLE through ChipDnaMobile, with its SDK stand-in (IDTReader) and the stand-ins of AppFixture. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class IdTechPinPadTest {

    @Before
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The Bluetooth permissions and an enabled adapter are set on Robolectric's shadows before
        // AppFixture starts anything.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        AppFixture.start();
    }

    @After
    public void stop() {
        AppFixture.stop();
    }

    @Test
    public void cardSaleIsApprovedByTheGateway() throws Exception {
        assertEquals("True", AppFixture.initialize(AppFixture.PASSWORD).getValue("RESULT"));
        ChipDnaMobile sdk = AppFixture.sdk();
        Parameters set = AppFixture.setProperties("IDTECH-VP3350-01", "BLUETOOTH_LE_CONNECTION_TYPE", "00:11:22:33:44:66");
        // Each assertion passes the ERRORS value as its failure message, so a refused step shows
        // why it was refused.
        assertEquals(set.getValue("ERRORS"), "True", set.getValue("RESULT"));
        Parameters configured = AppFixture.connectAndConfigure();
        assertEquals(configured.getValue("ERRORS"), "True", configured.getValue("RESULT"));

        AppFixture.Events finished = new AppFixture.Events();
        // Registered before the sale starts, so the finished event cannot arrive before anything
        // is listening.
        sdk.addTransactionFinishedListener(finished::add);
        Parameters started = sdk.startTransaction(request("AMOUNT", "1234", "CURRENCY", "GBP",
                "USER_REFERENCE", "IDT-1", "TRANSACTION_TYPE", "SALE"));
        assertEquals(started.getValue("ERRORS"), "True", started.getValue("RESULT"));
        // The card insertion is what moves the sale on; its result arrives only through the
        // listener.
        IDTReader.insertCard(AppFixture.PAN, "271231");
        Parameters result = finished.next();
        assertEquals(result.getValue("ERRORS"), "APPROVED", result.getValue("TRANSACTION_RESULT"));
    }
}
