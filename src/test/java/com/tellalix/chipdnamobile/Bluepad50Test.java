package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluepad50 over classic Bluetooth: Robolectric's socket carries the frames to a small pad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Bluepad50Test {

    private static final String NAME = "BluePad-50";
    private static final String ADDRESS = "00:11:22:33:44:77";

    /**
     * Answers GetInformation (serial, firmware 1.4.<n>, name); StartEMVTransaction with its card,
     * the amount of the command and a request to go online; ContinueEMVTransaction with an
     * approval (TC) when the host's 8A is "00", else a decline (AAC); other commands with no data.
     * A status other than 90 00 answers every command.
     */
    private static class Pad extends Thread {
        private final InputStream in;
        private final OutputStream out;
        volatile int status = 0x9000;
        private int requests;

        Pad(BluetoothSocket socket) {
            in = shadowOf(socket).getOutputStreamSink();
            out = shadowOf(socket).getInputStreamFeeder();
            setDaemon(true);
        }

        @Override
        public void run() {
            ArrayList<Integer> buffer = new ArrayList<>();
            try {
                for (int b; (b = in.read()) >= 0; ) {
                    buffer.add(b);
                    int length = Bluepad50Utils.checkMessageAndGetLength(buffer);
                    if (length > 0) {
                        answer(buffer);
                        buffer.clear();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        private void answer(ArrayList<Integer> command) throws Exception {
            int cla = command.get(6);
            int ins = command.get(7);
            requests++;
            byte[] data = new byte[0];
            if (status != 0x9000) {
                requests--;
            } else if (cla == 0xd1 && ins == 0x01) {
                data = new byte[] {(byte) 0xe1, 17, (byte) 0xc1, 3, 1, 4, (byte) requests, (byte) 0xc9, 3, 0x01, (byte) 0xe2, 0x40,
                        (byte) 0xc8, 5, 'B', 'P', '5', '0', '!'};
            } else if (cla == 0xd0 && ins == 0xd0) {
                // 9F02 is the first item of the command's E0 template, at byte 17 of the frame.
                data = new byte[] {(byte) 0xe2, 29, (byte) 0x9f, 0x02, 6, 0, 0, 0, 0, 0, 0, 0x5a, 8, 0x47, 0x61, 0x73, (byte) 0x90,
                        0x01, 0x01, 0x00, 0x10, 0x5f, 0x24, 3, 0x27, 0x12, 0x31, (byte) 0x9f, 0x27, 1, (byte) 0x80};
                for (int i = 0; i < 6; i++) {
                    data[5 + i] = (byte) (int) command.get(17 + i);
                }
            } else if (cla == 0xd0 && ins == 0xd1) {
                boolean approved = command.toString().contains("138, 2, 48, 48");
                data = new byte[] {(byte) 0xe2, 4, (byte) 0x9f, 0x27, 1, (byte) (approved ? 0x40 : 0x00)};
            }
            byte[] frame = new byte[data.length + 12];
            frame[0] = 0x01;
            frame[5] = (byte) (data.length + 4);
            frame[6] = (byte) cla;
            frame[7] = (byte) ins;
            frame[8] = (byte) (status >> 8);
            frame[9] = (byte) status;
            System.arraycopy(data, 0, frame, 10, data.length);
            int crc = Bluepad50Utils.getMessageCrc(Arrays.copyOf(frame, frame.length - 2));
            frame[frame.length - 2] = (byte) (crc >> 8);
            frame[frame.length - 1] = (byte) crc;
            out.write(frame);
            out.flush();
        }
    }

    private Context context;
    private ChipDnaMobileProperties properties;
    private Pad pad;
    private PinPad pinPad;
    private com.tellalix.standin.GatewayServer gateway;

    @Before
    public void pairedPad() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        context = application;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        // The shadow hands every caller the same socket: the pad stand-in takes its other ends.
        pad = new Pad(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        pad.start();

        DatabaseHelper.getDatabaseFile(context).getParentFile().mkdirs();
        DatabaseHelper.initialise("password", context);
        ChipDnaMobileProperties.initialise();
        TmsUpdateProperty.initialise();
        properties = ChipDnaMobileProperties.fetch();
        gateway = IdTechPinPadTest.registerTerminal(properties);
        properties.setPinPad(NAME, "BLUETOOTH_CONNECTION_TYPE", null, null);
        properties.setBluetoothDeviceId(ADDRESS);
        pinPad = PinPad.createPinPad(properties, context, null);
        assertTrue(pinPad instanceof Bluepad50);
        pinPad.connectAndWait(10);
    }

    @After
    public void dispose() {
        if (pinPad != null) {
            pinPad.close();
        }
        gateway.close();
        TmsUpdateProperty.dispose();
        ChipDnaMobileProperties.dispose();
        DatabaseHelper.dispose();
    }

    @Test
    public void readsThePinPadInformationThroughItsFrames() throws Exception {
        // job 4: the GetInformation reply's c9, c1 and c8 become the device status.
        PinPadInformationResponse information = pinPad.getPinPadInfo(properties);
        assertTrue(information.isSuccess());
        assertEquals("123456", pinPad.getDeviceStatus().getSerialNumber());
        assertEquals("1.4.1", pinPad.getDeviceStatus().getFirmwareVersion());
        assertEquals("BP50!", pinPad.getDeviceStatus().getModel());
    }

    @Test
    public void anErrorStatusFailsTheRequestWithItsCode() throws Exception {
        // Status 6F 02 is the pad's "invalid command or mode".
        pad.status = 0x6f02;
        PinPadInformationResponse information = pinPad.getPinPadInfo(properties);
        assertFalse(information.isSuccess());
        assertEquals(PaymentDeviceErrorCode.InvalidCommandOrMode.getErrorString(), information.getError());
    }

    @Test
    public void saleGoesOnlineAndTheCardTakesTheHostsAnswer() throws Exception {
        // job 11: the pad's cryptogram request carries 12.34; the gateway approves, the card gives a TC.
        assertTrue(pinPad.getPinPadInfo(properties).isSuccess());
        TransactionRegisterEntry entry = IdTechPinPadTest.sale(pinPad, properties, "1234", "bp-1");
        assertEquals(TransactionRegisterEntry.TransactionResult.Approved, entry.getTransactionResult());
        assertEquals("1234", entry.getTransactionDetails().getAmount());
    }
}
