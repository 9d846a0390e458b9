/*
 * Checks the SDK's password unlock from the outside. ChipDnaMobile.initialize takes a Parameters
 * request and answers with a Parameters result, and the tests read its RESULT, ERRORS and
 * REMAINING_ATTEMPTS keys. The SDK's state is static and shared across calls, so the after-test
 * hook disposes it whenever a test leaves it unlocked.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Unlocking the SDK through the public ChipDnaMobile, as an app does. The SDK's package is
 * instrumented so that Robolectric turns its System.loadLibrary("sqlcipher") into a no-op: the
 * encrypted database is the SQLCipher stand-in over Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalix.chipdnamobile")
public class ChipDnaMobileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void disposeSdk() {
        // Guarded because a test may end with the SDK still locked, as it is after a refused
        // password.
        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.dispose(null);
        }
    }

    /**
     * Builds a one-entry request; each initialize call here needs only a single key.
     */
    private static Parameters request(String key, String value) {
        Parameters parameters = new Parameters();
        parameters.add(key, value);
        return parameters;
    }

    @Test
    public void unlocksWithPasswordAndRefusesAWrongOne() {
        Parameters unlocked = ChipDnaMobile.initialize(context, request("PASSWORD", "Secret-1"));
        assertEquals("True", unlocked.getValue("RESULT"));
        assertTrue(ChipDnaMobile.isInitialized());
        // Disposing locks the SDK again, so the next initialize is a real password check and not
        // an AlreadyInitialized refusal.
        assertEquals("True", ChipDnaMobile.dispose(null).getValue("RESULT"));

        Parameters refused = ChipDnaMobile.initialize(context, request("PASSWORD", "wrong"));
        assertEquals("False", refused.getValue("RESULT"));
        assertEquals(ConfigurationErrorCode.IncorrectPassword.getErrorString(), refused.getValue("ERRORS"));
        // One wrong password is expected to leave four attempts, and the failed unlock must not
        // leave the SDK initialized.
        assertEquals("4", refused.getValue("REMAINING_ATTEMPTS"));
        assertFalse(ChipDnaMobile.isInitialized());
    }

    @Test
    public void refusesASecondUnlockAndARequestWithoutAction() {
        assertEquals("True", ChipDnaMobile.initialize(context, request("PASSWORD", "Secret-1")).getValue("RESULT"));

        // The SDK is still unlocked from the line above, so even the right password is refused;
        // the after-test hook disposes it.
        Parameters again = ChipDnaMobile.initialize(context, request("PASSWORD", "Secret-1"));
        assertEquals(ConfigurationErrorCode.AlreadyInitialized.getErrorString(), again.getValue("ERRORS"));

        // A request carrying DESTROY=False and no PASSWORD is answered with ParameterMissing.
        Parameters nothing = ChipDnaMobile.initialize(context, request("DESTROY", "False"));
        assertEquals(ConfigurationErrorCode.ParameterMissing.getErrorString(), nothing.getValue("ERRORS"));
    }
}
