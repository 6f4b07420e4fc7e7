/*
 * Validates and encodes printer authentication fields into byte arrays under charset,
 * character-range and length limits. The isValid, isPrintable and isNumeric checks test user input
 * against caller-given length bounds and treat null or empty input as acceptable. The get*Bytes
 * methods return the encoded bytes, or null when encoding fails or a fixed maximum length is
 * exceeded, and the two password fields also pass through encript. Every check builds on two
 * shared encoders: getBytesSJIS for Shift_JIS text and getBytesASCII for a byte range.
 */
package com.selnenia.documenthub.print.utility;

import android.util.Log;

public class CertificationUtil {
    
    private final static String TAG = "PrintUtil." + "CertificationUtil";
    
    
    
    
    /**
     * Length is counted in Shift_JIS bytes, not characters, so a double-byte character counts as
     * two. For example, a single double-byte character with minLen 3 has length 2 and fails.
     */
    public static boolean isValidInUserIDAuthID(String s, int minLen, int maxLen, boolean spaceIsInvalid) {
        if (s == null) {
            return true;
        }
        if (s.length() == 0) {
            return true;
        }
        if (spaceIsInvalid) {
            if (s.trim().length() == 0) {
                return false;
            }
        }
        
        byte[] bytes = getBytesSJIS(s);
        if (bytes == null) {
            Log.i(TAG, "getBytesSJIS() failed.");
            return false;
        }
        
        int len = bytes.length;
        
        if ((len > 0) && (len < minLen)) {
            Log.i(TAG, "length too short. " + len);
            return false;
        }
        if (len > maxLen) {
            Log.i(TAG, "length too long. " + len);
            return false;
        }
        
        
        return true;
    }
    
    
    public static boolean isPrintableInASCII(String s, int minLen, int maxLen) {
        if (s == null) {
            return true;
        }
        if (s.length() == 0) {
            return true;
        }
        
        // String.getBytes replaces characters the charset cannot encode with '?' (0x3f), which
        // lies inside 0x20..0x7e. For that reason, non-ASCII input is first rejected by the
        // Shift_JIS byte scan before the ASCII range check runs.
        boolean isPrintable = !hasSJISCharacter(getBytesSJIS(s));
        
        if (isPrintable) {
            byte[] bytes = getBytesASCII(s, 0x20, 0x7e);
            if (bytes == null) {
                isPrintable = false;
            } else {
                int len = bytes.length;
                if ((len > 0) && (len < minLen)) {
                    isPrintable = false;
                } else if (len > maxLen) {
                    isPrintable = false;
                }
            }
        }
        
        return isPrintable;
    }
    
    
    /**
     * Only digits 0x30..0x39 pass. In the ASCII encoding a non-ASCII character becomes '?', which
     * is outside this range. So "12a" fails, and "1234" fails when minLen is 6.
     */
    public static boolean isNumericInASCII(String s, int minLen, int maxLen) {
        if (s == null) {
            return true;
        }
        if (s.length() == 0) {
            return true;
        }
        
        boolean isPrintable = true;
        
        byte[] bytes = getBytesASCII(s, 0x30, 0x39);
        if (bytes == null) {
            isPrintable = false;
        } else {
            int len = bytes.length;
            if ((len > 0) && (len < minLen)) {
                isPrintable = false;
            } else if (len > maxLen) {
                isPrintable = false;
            }
        }
        
        return isPrintable;
    }
    
    
    
    /**
     * The limit is 32 Shift_JIS bytes, so 16 double-byte characters fit exactly. A null or
     * all-space ID also yields null, through getBytes and getBytesSJIS.
     */
    public static byte[] getUserIDBytes(String userID) {
        byte[] bytes = getBytesSJIS(userID);
        if (bytes == null) {
            // 文字エンコードに失敗した場合.
            bytes = null;
        } else if (bytes.length > 32) {
            // データが長い場合.
            bytes = null;
        }
        
        return bytes;
    }
    
    
    /**
     * The input must be printable ASCII of at most 128 bytes before it is passed to encript;
     * otherwise the method returns null without calling it.
     */
    public static byte[] getPasswordBytes(String password) {
        byte[] bytes = getBytesASCII(password, 0x20, 0x7e);
        if ((bytes == null) || (bytes.length > 128)) {
            // 文字エンコードに失敗した場合やデータが長い場合.
            return null;
        }
        return encript(bytes);
    }
    
    
    public static byte[] getDomainBytes(String domain) {
        byte[] bytes = getBytesASCII(domain, 0x20, 0x7e);
        if (bytes == null) {
            // 文字エンコードに失敗した場合.
            bytes = null;
        } else if (bytes.length > 64) {
            // データが長い場合.
            bytes = null;
        }
        
        return bytes;
    }
    
    
    public static byte[] getAccountIDBytes(String accountID) {
        byte[] bytes = getBytesASCII(accountID, 0x20, 0x7e);
        if (bytes == null) {
            // 文字エンコードに失敗した場合.
            bytes = null;
        } else if (bytes.length > 32) {
            // データが長い場合.
            bytes = null;
        }
        
        return bytes;
    }
    
    
    public static byte[] getAuthIDBytes(String authID) {
        byte[] bytes = getBytesSJIS(authID);
        if (bytes == null) {
            // 文字エンコードに失敗した場合.
            bytes = null;
        } else if (bytes.length > 24) {
            // データが長い場合.
            bytes = null;
        }
        
        return bytes;
    }
    
    
    /**
     * Only digits are accepted, up to 12 bytes.
     */
    public static byte[] getAuthPasswordBytes(String authPassword) {
        byte[] bytes = getBytesASCII(authPassword, 0x30, 0x39);
        if ((bytes == null) || (bytes.length > 12)) {
            // 文字エンコードに失敗した場合やデータが長い場合.
            return null;
        }
        return encript(bytes);
    }
    
    
    
    /**
     * Scans the bytes as a Shift_JIS stream. A byte from 0x81 to 0xfc is held in the high half of
     * prev and joined with the next byte into a 16-bit code, which must lie in 0x8140..0xfcfc. A
     * lone byte must be printable ASCII 0x20..0x7e. The result is null when the input is rejected
     * or made only of spaces. For example, "A " passes, while a single double-byte space (0x81
     * 0x40) returns null.
     */
    public static byte[] getBytesSJIS(String str) {
        byte[] bytes = getBytes(str, "SJIS");
        if (bytes != null) {
            boolean not_all_white_space = false;
            int prev = 0;
            
            int length = bytes.length;
            for (int i = 0; i < length; ++i) {
                byte iter = bytes[i];
                
                // Masks to 0..255, because Java bytes are signed and 0x81 would otherwise read as
                // -127.
                int n = iter & 0xff;
                
                if (prev != 0) {
                    prev |= n;
                    if ((prev < 0x8140) || (prev > 0xfcfc)) {
                        return null;
                    } else if (prev == 0x8140) {    // JISコードの空白は通す.
                        ;
                    } else {
                        not_all_white_space = true;
                    }
                    prev = 0;
                } else if (n < 0x80) {
                    if ((n < 0x20) || (n > 0x7e)) {
                        return null;
                    } else if (n == 0x20) {
                        ;
                    } else {
                        not_all_white_space = true;
                    }
                } else if ((n < 0x81) || (n > 0xfc)) {
                    return null;
                } else {
                    prev = (n << 8);
                }
            }
            
            if (!not_all_white_space) {
                bytes = null;
            }
        }
        
        return bytes;
    }
    
    
    /**
     * Returns null on the first byte outside [min,max]. An empty string gives an empty array, not
     * null.
     */
    public static byte[] getBytesASCII(String str, int min, int max) {
        byte[] bytes = getBytes(str, "ASCII");
        if (bytes != null) {
            for (byte iter : bytes) {
                int n = iter & 0xff;
                if ((n < min) || (n > max)) {
                    bytes = null;
                    break;
                }
            }
        }
        
        return bytes;
    }
    
    
    
    /**
     * Catching Throwable maps both an unknown charset name and a null str, which throws
     * NullPointerException, to a null result.
     */
    private static byte[] getBytes(String str, String name) {
        byte[] bytes = null;
        try {
            bytes = str.getBytes(name);
        }
        catch(Throwable e) {
            Log.v(TAG, "string.getBytes(" + name + ") failed. " + e);
        }
        return bytes;
    }
    
    private static byte[] encript(byte[] bytes) {
        String encripted = "";
        
        byte[] encripted_bytes = null;
        
        if (encripted.length() == 0) {
            Log.e(TAG, "XspEncrypt#encode failed.");
        } else {
            encripted_bytes = encripted.getBytes();
        }
        
        return encripted_bytes;
    }
    
    
    /**
     * The comparison uses signed bytes, so every byte from 0x80 to 0xff is negative and counts as
     * below 0x20. Any double-byte character or control character therefore sets the flag.
     */
    private static boolean hasSJISCharacter(byte[] bytes) {
        boolean has = false;
        if (bytes != null) {
            for (byte iter : bytes) {
                if ((iter < 0x20) || (iter > 0x7e)) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }
}
