/*
 * Takes a cash sale while the gateway is closed, so the SDK approves it and queues its request. It
 * then reopens a gateway on the same port and watches the queued request through the stored
 * transaction information. queueCashSale sets the queue's timing, and the maximum age decides
 * whether the request stays pending or fails. gatewayBack registers the SDK's terminal on the new
 * gateway, and await polls until the expected value appears.
 */
package com.tellalix.chipdnamobile;

import static com.tellalix.chipdnamobile.AppFixture.request;
import static com.tellalix.chipdnamobile.AppFixture.sdk;
import static com.tellalix.chipdnamobile.TransactionJobsTest.information;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tellalix.standin.GatewayServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The offline queue as an app meets it through ChipDnaMobile: a cash sale taken while the gateway
 * stand-in is down is queued, the background sending (OfflineManager) sends it once the gateway is
 * back, and a queued request that has failed is retried or deleted on request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class OfflineQueueTest {

    /**
     * Passed to TransactionJobsTest.ready and pay for the transaction-finished results.
     */
    private final AppFixture.Events finished = new AppFixture.Events();
    /**
     * The closed gateway's port, kept so that gatewayBack listens where the SDK is already set up
     * to send.
     */
    private int port;

    @After
    public void tearDown() {
        AppFixture.stop();
    }

    /** The SDK sends its queue every second and fails requests older than maximumAge seconds. */
    private void queueCashSale(String maximumAge, String reference) throws Exception {
        TransactionJobsTest.ready(finished, "Config.OfflineSupport=2\nConfig.OfflineTransactionVolumeLimits=-1,-1\n"
                + "Config.RequestQueueMinimumTimeInterval=1\nConfig.RequestQueueRandomTimeInterval=0\n"
                + "Config.OfflineRequestRetryMaximumTimeInterval=" + maximumAge + "\n");
        port = AppFixture.gateway.getPort();
        // With the gateway closed, the cash sale below is still expected to be APPROVED, with its
        // request left in the queue.
        AppFixture.gateway.close();
        Parameters queued = TransactionJobsTest.pay(finished, "CASH", "SALE", "2500", reference);
        assertEquals(queued.getValue("ERRORS"), "APPROVED", queued.getValue("TRANSACTION_RESULT"));
    }

    private void gatewayBack() throws Exception {
        // A new server on the saved port knows no terminal until addTerminal registers the SDK's
        // own terminal id and transaction key.
        GatewayServer gateway = new GatewayServer(port, false);
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
        gateway.addTerminal(properties.getCardEaseTerminalId(), properties.getCardEaseTransactionKey());
        // Replaced so that later lookups, such as the confirmation check, ask the new gateway.
        AppFixture.gateway = gateway;
    }

    /** Waits up to 20 s for the stored transaction's key to take the value. */
    private static void await(String reference, String key, String value) throws InterruptedException {
        for (int i = 0; i < 200 && !value.equals(information(reference).getValue(key)); i++) Thread.sleep(100);
        // On timeout, the failure message is the whole transaction information.
        assertEquals(information(reference).toString(), value, information(reference).getValue(key));
    }

    @Test
    public void sendsAQueuedSaleWhenTheGatewayIsBack() throws Exception {
        // With a maximum age of 86400 seconds, the request stays pending while the gateway is
        // down.
        queueCashSale("86400", "OFF-1");
        assertEquals("OFFLINE_PENDING", information("OFF-1").getValue("OFFLINE_STATUS"));

        gatewayBack();
        await("OFF-1", "OFFLINE_COMPLETION_STATE", "PROCESSED");
        // The gateway's record for the reference stored with the sale shows the queued request was
        // sent and confirmed.
        assertEquals("confirmed", AppFixture.gateway.transaction(information("OFF-1").getValue("CARD_EASE_REFERENCE")).state);
    }

    @Test
    public void retriesAFailedRequestOnRequest() throws Exception {
        // A maximum age of 0 makes the request fail instead of staying pending.
        queueCashSale("0", "OFF-2");
        await("OFF-2", "OFFLINE_STATUS", "OFFLINE_FAILED");

        // The gateway is still closed, so the retry is expected to be DECLINED with a server
        // communication error.
        Parameters down = sdk().retryFailedOfflineRequest(request("USER_REFERENCE", "OFF-2"));
        assertEquals("DECLINED", down.getValue("TRANSACTION_RESULT"));
        assertEquals(TransactionErrorCode.ServerCommunicationError.getErrorString(), down.getValue("ERRORS"));

        gatewayBack();
        // Once the gateway is back, processOfflineRequest on the same reference is expected to
        // approve the request and mark it PROCESSED.
        Parameters sent = sdk().processOfflineRequest(request("USER_REFERENCE", "OFF-2"));
        assertEquals(sent.getValue("ERRORS"), "APPROVED", sent.getValue("TRANSACTION_RESULT"));
        assertEquals("PROCESSED", information("OFF-2").getValue("OFFLINE_COMPLETION_STATE"));
    }

    @Test
    public void deletesAFailedRequest() throws Exception {
        queueCashSale("0", "OFF-3");
        await("OFF-3", "OFFLINE_STATUS", "OFFLINE_FAILED");

        // Deleting keeps the transaction information with completion state DELETED but removes its
        // OFFLINE_STATUS key.
        Parameters deleted = sdk().deleteFailedOfflineRequest(request("USER_REFERENCE", "OFF-3"));
        assertEquals(deleted.getValue("ERRORS"), "True", deleted.getValue("RESULT"));
        assertEquals("DELETED", information("OFF-3").getValue("OFFLINE_COMPLETION_STATE"));
        assertFalse(information("OFF-3").containsKey("OFFLINE_STATUS"));
    }
}
