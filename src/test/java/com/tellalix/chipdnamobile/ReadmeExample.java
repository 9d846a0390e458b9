/*
 * Walks through an app's whole session with the SDK and prints each step's result. The steps are:
 * unlock, set properties pointing at the local gateway, TMS and PIN pad servers, connect and
 * configure, a card sale with signature verification, a cash sale, a lookup, a void of the card
 * sale, and a disconnect. Asynchronous outcomes come through listeners that feed AppFixture.Events
 * queues, and the test reads each one with next after the call that triggers it. The test makes no
 * assertions of its own.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's example of an app's use of the SDK, run under Robolectric against the stand-ins of
 * stubs/ started in-process (AppFixture.start): mvn -B test -Dtest=ReadmeExample
 * It prints each result (to target/surefire-reports/com.tellalix.chipdnamobile.ReadmeExample-output.txt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class ReadmeExample {

    @After
    public void tearDown() {
        // Stops the servers that the test body starts.
        AppFixture.stop();
    }

    /** Prints a result without its receipt (RECEIPT_DATA, PREFORMATTED_*_RECEIPT). */
    private static void print(String step, Parameters result) {
        // Each result becomes one line: the step name, then KEY=value pairs, for example
        // "initialize: RESULT=True".
        StringBuilder line = new StringBuilder(step).append(':');
        for (Parameter parameter : result.toList()) {
            // The match is on a substring, so any key containing RECEIPT is dropped, not only the
            // named ones.
            if (!parameter.getKey().contains("RECEIPT")) {
                line.append(' ').append(parameter.getKey()).append('=').append(parameter.getValue());
            }
        }
        System.out.println(line);
    }

    @Test
    public void example() throws Exception {
        AppFixture.start(); // gateway, TMS and Miura PIN pad stand-ins on 127.0.0.1
        Context context = AppFixture.context();

        Parameters unlock = new Parameters();
        unlock.add("PASSWORD", "Secret-1");
        print("initialize", ChipDnaMobile.initialize(context, unlock));
        // getInstance is called only after initialize has unlocked the SDK.
        ChipDnaMobile sdk = ChipDnaMobile.getInstance();

        Parameters properties = new Parameters();
        properties.add("APPLICATION_IDENTIFIER", "EXAMPLE-APP");
        properties.add("API_KEY", "example-api-key");
        // The registration address is built by the running gateway server for this path.
        properties.add("REGISTRATION_URL", AppFixture.gateway.url("/gw.cex"));
        properties.add("ENVIRONMENT", "DEV"); // the TMS: its dev host, which the test hosts file sends to 127.0.0.1
        properties.add("PIN_PAD_NAME", AppFixture.pinPad.getDeviceName());
        properties.add("PIN_PAD_CONNECTION_TYPE", "TCPIP_CONNECTION_TYPE");
        properties.add("PIN_PAD_IP_ADDRESS", "127.0.0.1");
        // The PIN pad's name and port come from the running PIN pad server, so the SDK connects to
        // that server.
        properties.add("PIN_PAD_IP_PORT", String.valueOf(AppFixture.pinPad.getPort()));
        print("setProperties", sdk.setProperties(properties));

        AppFixture.Events configured = new AppFixture.Events();
        // Each listener is added before the call whose event it waits for, so the event is queued
        // and next can return it.
        sdk.addConnectAndConfigureFinishedListener(configured::add);
        print("connectAndConfigure", sdk.connectAndConfigure(new Parameters()));
        print("connectAndConfigure finished", configured.next());

        AppFixture.Events finished = new AppFixture.Events();
        sdk.addTransactionFinishedListener(finished::add);
        AppFixture.Events signature = new AppFixture.Events();
        sdk.addSignatureVerificationListener(signature::add);

        Parameters cardSale = new Parameters();
        cardSale.add("AMOUNT", "1234");
        cardSale.add("CURRENCY", "GBP");
        cardSale.add("USER_REFERENCE", "CARD-1");
        cardSale.add("TRANSACTION_TYPE", "SALE");
        print("startTransaction (card)", sdk.startTransaction(cardSale));
        // The card insertion leads to the signature verification event below, which is answered
        // before the card sale's result is read.
        AppFixture.insertCard(); // the customer inserts the card and confirms the amount on the PIN pad
        print("signature verification asked", signature.next());
        Parameters verified = new Parameters();
        verified.add("RESULT", "True");
        verified.add("OPERATOR_PIN", AppFixture.OPERATOR_PIN);
        // The signature is accepted with RESULT=True and the operator PIN; finished.next then
        // gives the card sale's result.
        print("continueSignatureVerification", sdk.continueSignatureVerification(verified));
        print("card sale finished", finished.next());

        Parameters cashSale = new Parameters();
        cashSale.add("AMOUNT", "500");
        cashSale.add("CURRENCY", "GBP");
        cashSale.add("USER_REFERENCE", "CASH-1");
        cashSale.add("TRANSACTION_TYPE", "SALE");
        cashSale.add("PAYMENT_METHOD", "CASH");
        // The cash sale needs no card step here, and its result arrives on the same finished
        // queue.
        print("startTransaction (cash)", sdk.startTransaction(cashSale));
        print("cash sale finished", finished.next());

        Parameters lookUp = new Parameters();
        lookUp.add("USER_REFERENCE", "CARD-1");
        print("getTransactionInformation", sdk.getTransactionInformation(lookUp));

        Parameters voidCard = new Parameters();
        voidCard.add("USER_REFERENCE", "CARD-1");
        // The void names the card sale by its user reference.
        print("voidTransaction", sdk.voidTransaction(voidCard));

        print("disconnect", sdk.disconnect(new Parameters()));
    }
}
