package com.tellalix.chipdnamobile;

import static com.tellalix.chipdnamobile.AppFixture.request;
import static com.tellalix.chipdnamobile.AppFixture.sdk;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.tellalix.standin.Bluepad50Device;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Bluepad50 through ChipDnaMobile as an app uses it: its stand-in (Bluepad50Device) plays the
 * paired pad over Robolectric's Bluetooth socket; the gateway and TMS stand-ins are AppFixture's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class Bluepad50Test {

    private static final String ADDRESS = "00:11:22:33:44:77";

    private Bluepad50Device pad;

    @Before
    public void pairedPad() throws Exception {
        AppFixture.start();
        AppFixture.writeSettings("Config.TerminalCountryCode=826"); // the pad's transactions carry the country (9F1A)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The shadow hands every caller the same socket: the pad stand-in takes its other ends.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        pad = new Bluepad50Device("BluePad-50", "123456", AppFixture.PAN, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        shadowOf(device).setName(pad.getName());
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
    }

    @After
    public void stop() throws Exception {
        AppFixture.stop();
        pad.close();
    }

    @Test
    public void cardSaleThroughTheSdkIsApprovedByTheGateway() throws Exception {
        // The pad's cryptogram request goes to the gateway, whose "00" the card accepts.
        assertEquals("True", AppFixture.initialize(AppFixture.PASSWORD).getValue("RESULT"));
        Parameters set = AppFixture.setProperties(pad.getName(), "BLUETOOTH_CONNECTION_TYPE", ADDRESS);
        assertEquals(set.getValue("ERRORS"), "True", set.getValue("RESULT"));
        Parameters configured = AppFixture.connectAndConfigure();
        assertEquals(configured.getValue("ERRORS"), "True", configured.getValue("RESULT"));
        // A message that clears itself later must not hold the sale back until then.
        assertEquals("True", sdk().setIdleMessage(request("IDLE_MESSAGE", "Welcome", "DISPLAY_TIME", "90")).getValue("RESULT"));

        AppFixture.Events finished = new AppFixture.Events();
        sdk().addTransactionFinishedListener(finished::add);
        sdk().addSignatureVerificationListener(parameters -> { }); // an app must take signature prompts
        Parameters started = sdk().startTransaction(request("AMOUNT", "1234", "CURRENCY", "GBP", "USER_REFERENCE", "BP-1",
                "TRANSACTION_TYPE", "SALE", "PAYMENT_METHOD", "CARD"));
        assertEquals(started.getValue("ERRORS"), "True", started.getValue("RESULT"));
        Parameters result = finished.next();
        assertEquals(result.getValue("ERRORS"), "APPROVED", result.getValue("TRANSACTION_RESULT"));
    }
}
