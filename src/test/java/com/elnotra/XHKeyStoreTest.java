/*
 * Tests the XHKeyStore plugin under Robolectric. Each test makes a fresh Bridge, calls an action
 * by name with a JSON argument array, and checks the boolean from exec and then the status and
 * message that last() holds. The round trip needs createKeys before encrypt and decrypt. Without
 * it, encrypt fails with the keystore's missing-entry message. A true from exec only means the
 * action was handled, so errors are read from the result's status.
 */
package com.elnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XHKeyStoreTest {
    /**
     * Statuses are compared by ordinal because getStatus gives an int, not the enum.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void createKeysThenEncryptThenDecryptGivesTheTextBack() throws Exception {
        Bridge bridge = new Bridge();
        assertTrue(bridge.exec("XHKeyStore", "createKeys", "[]"));
        assertEquals(OK, bridge.last().getStatus());

        assertTrue(bridge.exec("XHKeyStore", "encrypt", "[\"some text\"]"));
        assertEquals(OK, bridge.last().getStatus());
        String cipherText = bridge.last().getStrMessage();
        assertFalse(cipherText.contains("some text"));

        // JSONObject.quote escapes the cipher text so that it stays a valid string inside the JSON
        // argument array.
        assertTrue(bridge.exec("XHKeyStore", "decrypt", "[" + org.json.JSONObject.quote(cipherText) + "]"));
        assertEquals(OK, bridge.last().getStatus());
        assertEquals("some text", bridge.last().getStrMessage());
    }

    @Test
    public void encryptBeforeCreateKeysAnswersWithAnError() throws Exception {
        Bridge bridge = new Bridge();
        assertTrue(bridge.exec("XHKeyStore", "encrypt", "[\"some text\"]"));
        assertEquals(ERROR, bridge.last().getStatus());
        assertEquals("Entry null, or entry is not a private key.", bridge.last().getStrMessage());
    }

    @Test
    public void textThatDoesNotDecryptAnswersWithItsMessage() throws Exception {
        Bridge bridge = new Bridge();
        bridge.exec("XHKeyStore", "createKeys", "[]");
        // This fixed string is not cipher text made by the created key, so decrypt must answer
        // with ERROR and a non-empty message.
        assertTrue(bridge.exec("XHKeyStore", "decrypt", "[\"bm90IGNpcGhlcnRleHQ=\"]"));
        assertEquals(ERROR, bridge.last().getStatus());
        assertFalse(bridge.last().getStrMessage().isEmpty());
    }

    @Test
    public void anUnknownActionIsNotHandled() throws Exception {
        Bridge bridge = new Bridge();
        assertFalse(bridge.exec("XHKeyStore", "sign", "[]"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), bridge.last().getStatus());
    }
}
