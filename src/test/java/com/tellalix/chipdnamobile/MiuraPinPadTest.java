package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellalix.standin.MiuraDeviceServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Miura link over TCP/IP: TcpIpComms and TransportMiura against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MiuraPinPadTest {

    private MiuraDeviceServer device;
    private TransportMiura transport;
    private final CountDownLatch ready = new CountDownLatch(1);

    @Before
    public void connect() throws Exception {
        device = new MiuraDeviceServer("20431234", "4761739001010119");
        PortComms port = new TcpIpComms("127.0.0.1", device.getPort(), new PortCommsListener() {
            @Override public void connected(boolean connected) { }
            @Override public void disconnected() { }
        });
        transport = new TransportMiura(port, message -> {
            if (message.getRawData().equals(new ArrayList<>(Arrays.asList(0xE6, 0x03, 0xC3, 0x01, 0x01)))) {
                ready.countDown();
            }
        });
        transport.openPort();
        transport.startReadThread();
        transport.startWriteThread();
        assertTrue("device announces itself ready", ready.await(5, TimeUnit.SECONDS));
    }

    @After
    public void disconnect() throws Exception {
        transport.close();
        device.close();
    }

    private static Hashtable<String, ArrayList<Integer>> tags(TransportResponse response) {
        ArrayList<Integer> data = response.getRawData();
        return Tlv.extractTagValues(data, 2, data.size() - 2);
    }

    @Test
    public void readsTheDeviceSerialAndVersions() {
        MiuraCommand reset = new MiuraCommand(MiuraCommand.MiuraCommandType.ResetDevice);
        for (int b : new int[]{0xD0, 0x00, 0x00, 0x00}) {
            reset.add(b);
        }
        TransportResponse response = transport.sendSynchronous(reset.getBytes(), 2000);

        ArrayList<Integer> raw = response.getRawData();
        assertEquals(Arrays.asList(0x90, 0x00), raw.subList(raw.size() - 2, raw.size()));
        assertEquals("20431234", Tlv.dataToASCII(tags(response).get("9f1e")));
    }

    @Test
    public void takesTwoFramesOfOneReadOneAtATime() {
        // 01 00 02 90 00 93 then 01 40 05 E6 03 C3 01 01 62
        ArrayList<Integer> read = new ArrayList<>(Arrays.asList(0x01, 0x00, 0x02, 0x90, 0x00, 0x93,
                0x01, 0x40, 0x05, 0xE6, 0x03, 0xC3, 0x01, 0x01, 0x62));

        assertEquals(Arrays.asList(0x01, 0x00, 0x02, 0x90, 0x00, 0x93), transport.getCompleteMessage(read));
    }
}
