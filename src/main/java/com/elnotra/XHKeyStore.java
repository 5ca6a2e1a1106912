/*
 * Cordova plugin that encrypts and decrypts strings with an RSA key pair kept in the Android
 * Keystore under one fixed alias. createKeys must run first to create that pair. encrypt uses the
 * certificate's public key and returns Base64. decrypt takes that Base64 back, uses the private
 * key and returns the text. execute dispatches on the action name, and exceptions from a known
 * action are sent to the error callback.
 */
package com.elnotra;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class XHKeyStore extends CordovaPlugin {

    /**
     * Returns false only for unknown action names. A known action that throws still returns true,
     * because its failure has already been reported through callbackContext.error with the
     * exception message.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try
        {
            if (action.equals("encrypt")) {
                encrypt(args, callbackContext);
            }
            else if (action.equals("decrypt")) {
                decrypt(args, callbackContext);
            }
            else if (action.equals("createKeys")) {
                createKeys(callbackContext);
            }
            else {
                return false;
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
        return true;
    }
    
    private void createKeys(CallbackContext callbackContext)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = new GregorianCalendar(); 
        Calendar end = new GregorianCalendar();
        // Certificate validity runs from now until 100 years ahead.
        end.add(Calendar.YEAR, 100);
        Context context = webView.getContext();
        
        // Generating through the AndroidKeyStore provider stores the pair under the alias given in
        // the spec, where encrypt and decrypt look it up.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
    	// Before API 23 only the older KeyPairGeneratorSpec is available. From API 23 on,
    	// KeyGenParameterSpec must also declare the encrypt and decrypt purposes and the PKCS#1
    	// padding that the RSA/NONE/PKCS1Padding cipher below relies on. Both branches use the
    	// same alias, subject, serial and validity.
    	kpg.initialize(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ?
				new KeyPairGeneratorSpec.Builder(context)
						.setAlias("XHSettingsKeyStore")
						.setSubject(new X500Principal("CN=XHSettingsKeyStore"))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(start.getTime())
						.setEndDate(end.getTime())
						.build()
				:
				new KeyGenParameterSpec.Builder("XHSettingsKeyStore",
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setCertificateSubject(new X500Principal("CN=XHSettingsKeyStore"))
						.setDigests(KeyProperties.DIGEST_SHA256)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
						.setCertificateSerialNumber(BigInteger.ONE)
						.setCertificateNotBefore(start.getTime())
						.setCertificateNotAfter(end.getTime())
						.build());

        kpg.generateKeyPair();

        callbackContext.success();
    }

    public void encrypt(JSONArray args, CallbackContext callbackContext) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The string is encoded in the default charset. PKCS#1 v1.5 limits the input to the key
        // size in bytes minus 11, so a 2048-bit key takes at most 245 bytes. Longer input makes
        // doFinal throw, and execute reports the message.
        byte[] data = args.getString(0).getBytes();
        
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, here with null, before entries can be read.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry("XHSettingsKeyStore", null);
        
        // The entry is null until createKeys has generated the pair.
        if (entry == null || !(entry instanceof KeyStore.PrivateKeyEntry)) {
            callbackContext.error("Entry null, or entry is not a private key.");
        } else {
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey());

            // Base64.DEFAULT inserts line breaks, and decrypt's DEFAULT decoding accepts them.
            callbackContext.success(Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT));
        }
    }

    public void decrypt(JSONArray args, CallbackContext callbackContext) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Expects the Base64 text produced by encrypt.
        byte[] data = Base64.decode(args.getString(0), Base64.DEFAULT);

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry("XHSettingsKeyStore", null);

        if (entry == null || !(entry instanceof KeyStore.PrivateKeyEntry)) {
            callbackContext.error("Entry null, or entry is not a private key.");
        } else {
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.PrivateKeyEntry) entry).getPrivateKey());

            byte[] retArr = cipher.doFinal(data);

            // Decodes with the default charset, mirroring the encoding in encrypt.
            callbackContext.success(new String(retArr));
        }
    }
}
