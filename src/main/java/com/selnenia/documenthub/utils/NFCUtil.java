/*
 * Pulls printer connection data out of an NFC tag intent and runs a printer registration started
 * from that intent. getPrinterInfoFromNFC checks that the tag offers Ndef, then getNdefString
 * walks every NDEF record and fills four slots: [0] a host from a wsdMimeString record, [1] the
 * printable text of a deviceMimeString record, [2] a colon-separated MAC-style string and [3] a
 * decrypted password, both from a tapToWifiString record. The password is decrypted with AES/CBC,
 * using a SHA-256 key built from the record's MAC bytes and a fixed IV. connectPrinterByNFC keeps
 * the running PrinterRegisterNFC in the static register field, and cancelRegister and the progress
 * dialog's dismissal use that field to stop it.
 */
package com.selnenia.documenthub.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.PrinterRegisterNFC;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NFCUtil {
    static String TAG = NFCUtil.class.getSimpleName();
    /**
     * Its bytes are the CBC IV in decryptPassword, so changing this string changes every decrypted
     * password.
     */
    private static String IV_STRING = "AdhocTagVersion1";
    /**
     * The registration in progress, or null when none is running; connectPrinterByNFC sets it, and
     * both its finish callback and cancelRegister clear it.
     */
    static PrinterRegisterNFC register = null;

    /**
     * True only for the three NFC dispatch actions; an intent with no action gives false, but the
     * intent itself must not be null.
     */
    public static boolean isNFCIntent(Intent intent) {
        String action = intent.getAction();
        return action != null && !TextUtils.isEmpty(action)
                && (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)
                || action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED));
    }

    /**
     * With no tag, or a tag without Ndef tech, the result is four nulls; otherwise it comes from
     * getNdefString, where unfilled slots are "" instead. Callers must handle both.
     */
    public static String[] getPrinterInfoFromNFC(Intent intent) {
        boolean bNdef = false;
        String[] NdefInfo = new String[4];
        Tag nfcTagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (nfcTagFromIntent != null) {
            String[] techList = nfcTagFromIntent.getTechList();
            // The loop does not stop at a match; any Ndef entry in the tech list is enough to set
            // the flag.
            for (String tech : techList) {
                if (tech.equals(Ndef.class.getName())) {
                    bNdef = true;
                }

            }
        }
        if (bNdef) {
            NdefInfo = getNdefString(intent);
        }
        return NdefInfo;
    }

    /**
     * Each matching record overwrites its slot, so when several messages or records share a MIME
     * type the last one wins.
     */
    private static String[] getNdefString(Intent intent) {

        String[] info = new String[4];

        Parcelable[] ndefMessage = intent
                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        final String BeforeKeyword = "http://";
        final String AfterKeyword = "/StableWSDiscoveryEndpoint";
        final String wsdMimeString = "application/vnd.ms-windows.wsd.oob";
        final String deviceMimeString = "application/vnd.ms-windows.devicepairing";
        final String tapToWifiString = "application/vnd.dell.wifipairing";

        info[0] = "";
        info[1] = "";
        info[2] = "";
        info[3] = "";
        if (ndefMessage != null) {
            NdefMessage[] msgs = new NdefMessage[ndefMessage.length];
            for (int i = 0; i < ndefMessage.length; i++) {
                msgs[i] = (NdefMessage) ndefMessage[i];
                NdefRecord[] records = msgs[i].getRecords();
                for (NdefRecord rec : records) {
                    // Records without a MIME type give null here and are skipped; MIME names are
                    // compared case-insensitively.
                    if (rec.toMimeType() != null) {
                        if (rec.toMimeType().equalsIgnoreCase(wsdMimeString)) {
                            String str = getPayloadFromRecordByString(rec);
                            int beforeIndex = str.indexOf(BeforeKeyword);
                            if (beforeIndex < 0) {
                                continue;
                            }
                            int IPStart = beforeIndex + BeforeKeyword.length();
                            int IPEnd = str.indexOf(AfterKeyword, IPStart);
                            if (IPEnd < 0) {
                                continue;
                            }
                            String IPAddress = str.substring(IPStart, IPEnd);
                            info[0] = IPAddress;

                        } else if (rec.toMimeType().equalsIgnoreCase(
                                deviceMimeString)) {
                            // The whole payload, reduced to printable ASCII, is stored as-is.
                            info[1] = getPayloadFromRecordByString(rec);
                        } else if (rec.toMimeType().equalsIgnoreCase(
                                tapToWifiString)) {
                            // Bytes 4-9 hold the MAC address, bytes 10-11 the
                            // password length digits, followed by the encrypted password.
                            byte[] payload = rec.getPayload();
                            // Indexes 4 to 11 are read below, so a payload under 12 bytes is
                            // skipped and info[2] and info[3] stay "".
                            if (payload == null || payload.length < 12) {
                                continue;
                            }
                            // The displayed address forces bit 0x02 on in byte 4 and flips the top
                            // bit of byte 8: raw bytes 00 11 22 33 44 55 show as
                            // "02:11:22:33:c4:55".
                            byte firstOctet = payload[4];
                            firstOctet |= (byte) 0x02;
                            info[2] = String.format("%02x", firstOctet) + ":"
                                    + String.format("%02x", payload[5]) + ":"
                                    + String.format("%02x", payload[6]) + ":"
                                    + String.format("%02x", payload[7]) + ":"
                                    + String.format("%02x", (byte) (payload[8] ^ 0x80))
                                    + ":"
                                    + String.format("%02x", payload[9]);
                            // The length is the decimal text of the two bytes joined together:
                            // bytes 1 and 6 give "16", bytes 12 and 3 give "123". A negative
                            // second byte makes text like "1-1" that fails to parse, and a
                            // negative first byte gives a negative number that is rejected below.
                            String strLen = String.format("%d%d", payload[10],
                                    payload[11]);
                            int PasswordLength;
                            try {
                                PasswordLength = Integer.valueOf(strLen);
                            } catch (NumberFormatException e) {
                                continue;
                            }
                            // The length must fit in the bytes after offset 12; a 40-byte payload
                            // allows at most 28.
                            if (PasswordLength < 0
                                    || PasswordLength > payload.length - 12) {
                                continue;
                            }

                            // The ciphertext starts at byte 12; any bytes after PasswordLength are
                            // ignored.
                            byte[] password = new byte[PasswordLength];
                            for (int j = 0; j < PasswordLength; j++) {
                                password[j] = (byte) payload[j + 12];
                            }
                            // The key input uses the unmodified bytes 4 to 9, in lowercase hex
                            // with no separators (e.g. "001122334455"), not the altered string in
                            // info[2].
                            String mac = String
                                    .format("%02x%02x%02x%02x%02x%02x",
                                            payload[4],
                                            payload[5],
                                            payload[6],
                                            payload[7],
                                            payload[8],
                                            payload[9]);
                            // This can be null when decryption throws, unlike the other slots,
                            // which are never null here.
                            info[3] = getWifiPassword(password, mac);
                        }

                    }
                }

            }

            return info;
        }

        // With no NDEF messages in the intent, all four slots are "".
        return info;

    }

    /**
     * Only bytes 0x20 to 0x7E are kept; bytes of 0x80 and above are negative as Java bytes and
     * fail the first test. A null payload gives "".
     */
    private static String getPayloadFromRecordByString(NdefRecord rec) {
        byte[] payload = rec.getPayload();
        String str = "";
        if (payload != null) {
            StringBuffer sb = new StringBuffer(str);
            for (byte data : payload) {
                if (data >= 0x20 && data < 0x7F)
                    sb.append(String.format("%c", data));
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * Returns "" when SHA-256 is unavailable and null when decryption fails.
     */
    private static String getWifiPassword(byte[] payload, String mac) {
        String passWord = "";
        byte[] hashKey = getSHA256Hash(mac);
        if (hashKey != null) {
            passWord = decryptPassword(hashKey, payload);
        }
        return passWord;
    }

    /**
     * The 32-byte SHA-256 digest makes this an AES-256 key. Because of PKCS5 padding, a ciphertext
     * that is not a multiple of 16 bytes, or a wrong key, makes doFinal throw; the exception is
     * logged and null is returned. The plaintext is decoded with the platform default charset.
     */
    private static String decryptPassword(byte[] keybyte, byte[] encryptedByte) {
        SecretKeySpec key = new SecretKeySpec(keybyte, "AES");
        String s = null;
        Cipher c;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ips = new IvParameterSpec(IV_STRING.getBytes());
            c.init(Cipher.DECRYPT_MODE, key, ips);
            byte[] protectedStr = c.doFinal(encryptedByte);
            s = new String(protectedStr);

        } catch (Exception e) {

            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return s;
    }

    /**
     * The digest covers the MAC hex text plus a fixed suffix, encoded with the default charset;
     * null is returned if SHA-256 is unavailable.
     */
    private static byte[] getSHA256Hash(String maacaddress) {
        byte[] returnByte = null;
        String keyword = maacaddress + "opsprinter";
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(keyword.getBytes());
            returnByte = md.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return returnByte;

    }

    /**
     * Nulling after cancel makes a second call do nothing, and it also stops the finish callback
     * below from reporting.
     */
    public static void cancelRegister() {
        if (register != null) {
            register.cancel();
            register = null;
        }
    }

    /**
     * Receives the status passed to onPrinterRegistrationNFCFinished.
     */
    public static interface connectByNFCCallbacks {
        public void onConnectionFinished(int status);
    }

    /**
     * A cancelable spinner dialog shown during registration; dismissing it in any way cancels the
     * registration.
     */
    public static class connectProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(true);
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(
                    R.string.dlg_addprinter_msg_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return progressDialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // After a normal finish, register is already null, so this call does nothing.
            NFCUtil.cancelRegister();
        }
    }

    public static void connectPrinterByNFC(final Intent intent,
            final Activity activity, final connectByNFCCallbacks callback) {
        // Stored before registerByNFC runs, so cancelRegister can reach the registration while it
        // is in progress.
        register = new PrinterRegisterNFC(activity) {
            @Override
            public void onPrinterRegistrationNFCFinished(int status,
                    String id) {
                super.onPrinterRegistrationNFCFinished(status, id);
                // The caller is told only while register is still set: clearing it first means the
                // callback fires once, and a registration already cancelled through cancelRegister
                // is not reported.
                if (NFCUtil.register != null) {
                    NFCUtil.register = null;
                    if (callback != null) {
                        callback.onConnectionFinished(status);
                    }
                }
            }
        };
            register.registerByNFC(intent);
    }
}
