/*
 * Exercises DatabaseHelper's static lifecycle: correctPassword checks a password against the
 * database file, initialise opens the file, fetch returns the open instance, and dispose closes
 * it. The after-test hook calls dispose after every test. One test writes a property and a
 * transaction register entry, with the entry's queued offline request, and reads them back. The
 * other changes the password and checks that only the new password opens the file.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The encrypted database: unlocked with a password as ChipDnaStandardDevice does, then read and written. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Set before each test because getDatabaseFile needs it to resolve the file.
     */
    private Context context;

    @Before
    public void filesDirectory() {
        context = RuntimeEnvironment.getApplication();
        // ChipDnaStandardDevice's logging set-up creates this directory before the database opens.
        DatabaseHelper.getDatabaseFile(context).getParentFile().mkdirs();
    }

    @After
    public void close() {
        DatabaseHelper.dispose();
    }

    @Test
    public void keepsRegisterEntriesAndProperties() throws Exception {
        // On a database that has not been opened yet, the first password is expected to be
        // accepted.
        assertTrue(DatabaseHelper.correctPassword("first", context));
        DatabaseHelper.initialise("first", context);
        DatabaseHelper db = DatabaseHelper.fetch();

        db.insertString(DatabaseHelper.Table.PROPERTIES, "terminalId", "T100");
        assertEquals("T100", db.selectString(DatabaseHelper.Table.PROPERTIES, "terminalId", null));
        // The stored value is not a number, so selectInteger hands back its default of 7 instead
        // of failing.
        assertEquals(7, db.selectInteger(DatabaseHelper.Table.PROPERTIES, "terminalId", 7));

        Currency pound = new Currency("826", "£", "GBP", 2);
        TransactionDetails details = new TransactionDetails("1250", 150L, pound, "A1", "CER1", "476173******0010", null, "VISA",
                "16/12/2026 10:00:00", TransactionResultEnum.Approved, TransactionStateEnum.UnCommitted, ProcessTypeEnum.ICC,
                TransactionTypeEnum.SALE, "1250");
        OfflineQueueEntry conf = new OfflineQueueEntry();
        conf.setUserRef("REF1");
        conf.setDateTime("2026-12-16-10-00-00");
        conf.setType(OfflineRequest.OfflineRequestType.Conf);
        conf.setRequestXml("<Request/>");

        TransactionRegisterEntry entry = new TransactionRegisterEntry();
        entry.setUserRef("REF1");
        entry.setAmount("1250");
        entry.setGratuity("150");
        entry.setCurrency(pound);
        entry.setTransactionType(TransactionTypeEnum.SALE);
        entry.setTransactionState(TransactionRegisterEntry.TransactionState.Authorised);
        entry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Approved);
        entry.setTransactionDetails(details);
        entry.setDateTime("2026-12-16-10-00-00");
        // The entry carries its queued confirmation request, which is stored with it and read back
        // in the type check below.
        entry.setOfflineRequest(conf);
        db.addTransactionRegisterEntry(entry);

        TransactionRegisterEntry stored = db.getTransactionRegisterEntryByUserReference("REF1");
        assertEquals(pound, stored.getCurrency());
        // SALE, written as a TransactionTypeEnum, is read back as the register entry's own
        // TransactionType.Sale.
        assertEquals(TransactionRegisterEntry.TransactionType.Sale, stored.getTransactionType());
        // The 1250 amount plus the 150 gratuity gives the 1400 total in minor units.
        assertEquals("1400", stored.getTransactionDetails().getTotalAmountMinor());
        assertEquals(OfflineRequest.OfflineRequestType.Conf, stored.getOfflineRequest().getType());
        // With this one entry pending, the total of pending requests is the same 1400, gratuity
        // included.
        assertEquals(1400, db.getPendingTransactionRequestsTotalAmount());
        // An unknown reference gives null, not an exception.
        assertNull(db.getTransactionRegisterEntryByUserReference("REF2"));
    }

    @Test
    public void refusesWrongPasswordAndTakesChangedOne() throws Exception {
        DatabaseHelper.initialise("first", context);
        // changePassword runs on the open database; dispose then closes it, so both passwords are
        // checked against the file afresh.
        assertTrue(DatabaseHelper.fetch().changePassword("it's new"));
        DatabaseHelper.dispose();

        assertFalse(DatabaseHelper.correctPassword("first", context));
        assertTrue(DatabaseHelper.correctPassword("it's new", context));
        try {
            // initialise with the old password must throw FailedToOpen and leave nothing open, as
            // the isInitialised check below confirms.
            DatabaseHelper.initialise("first", context);
            fail("opened with the old password");
        } catch (ChipDnaMobileException e) {
            assertEquals(ChipDnaMobileErrorCode.FailedToOpen, e.getChipDnaMobileErrorCode());
        }
        assertFalse(DatabaseHelper.isInitialised());
    }
}
