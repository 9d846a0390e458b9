package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.tellalix.PointOfInteraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The BBPOS reader: made by PinPad.createPinPad for a BLE reader, updated through the vendor controller. */
@RunWith(RobolectricTestRunner.class)
public class BbposDeviceTest {

    private static final String NAME = "CHB3000000001";
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String FIRMWARE = "BBPOSSoftware_Firmware";

    private Context context;
    private BluetoothManager manager;
    private ChipDnaMobileProperties properties;
    private BbposDevice device;

    @Before
    public void bondedReader() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        context = application;
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice(ADDRESS);
        shadowOf(reader).setName(NAME);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(reader)));

        DatabaseHelper.getDatabaseFile(context).getParentFile().mkdirs();
        DatabaseHelper.initialise("password", context);
        ChipDnaMobileProperties.initialise();
        properties = ChipDnaMobileProperties.fetch();
        properties.setPinPad(NAME, "BLUETOOTH_LE_CONNECTION_TYPE", null, null);
        properties.setBluetoothDeviceId(ADDRESS);
        PointOfInteraction poi = new PointOfInteraction();
        poi.setModel("CHB30");
        properties.setPoiInformation(poi);

        PinPad pinPad = PinPad.createPinPad(properties, context, null);
        assertTrue(pinPad instanceof BbposDevice);
        device = (BbposDevice) pinPad;
        device.properties = properties;
    }

    @After
    public void dispose() {
        ChipDnaMobileProperties.dispose();
        DatabaseHelper.dispose();
    }

    @Test
    public void connectsThroughTheVendorControllerForAnUpdate() throws Exception {
        // No reader advertises over BLE: the one-second scan ends in ConnectionFailed.
        try {
            device.connectWithManager(manager, 1, 0);
            fail("no reader answered");
        } catch (PaymentDeviceException e) {
            assertEquals(PaymentDeviceErrorCode.ConnectionFailed.getErrorString(), e.getErrorCode().getErrorString());
        }
        properties.parseBbposTmsConfiguration("{\"url\":\"https://ota.localhost\",\"credentials\":"
                + "{\"vendorID\":\"v\",\"vendorSecret\":\"vs\",\"appID\":\"a\",\"appSecret\":\"as\"}}");
        properties.setBBPosFirmwareFile(FIRMWARE, "2", "RklSTVdBUkU=");

        device.updateFirmware(new ArrayList<>(Collections.singletonList(FIRMWARE)), false);

        // The controller found the bonded reader by name and connected it; the OTA request then
        // reached it with the reader connected, and the stand-in cannot run a remote update.
        assertEquals(ADDRESS, device.selectedDevice.getAddress());
        assertEquals(PaymentDeviceErrorCode.UnsupportedCommand.getErrorString(), awaitErrorMessage(PaymentDeviceErrorCode.UnsupportedCommand));
    }

    @Test
    public void anUpdateWithoutOtaServerSettingsFailsBeforeTheController() throws Exception {
        device.updateFirmware(new ArrayList<>(Collections.singletonList(FIRMWARE)), false);

        assertEquals(ConfigurationErrorCode.FirmwareFileDataMissing.getErrorString(), awaitErrorMessage(ConfigurationErrorCode.FirmwareFileDataMissing));
        assertNull(device.deviceController);
    }

    /** notifyConfigurationResult reports on its own thread. */
    private String awaitErrorMessage(AbstractChipDnaMobileErrorCode expected) throws InterruptedException {
        for (int i = 0; i < 50 && !expected.getErrorString().equals(device.getDeviceStatus().getErrorMessage()); i++) {
            Thread.sleep(100);
        }
        return device.getDeviceStatus().getErrorMessage();
    }
}
