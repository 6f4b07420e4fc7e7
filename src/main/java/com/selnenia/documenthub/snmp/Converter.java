package com.selnenia.documenthub.snmp;

import java.io.UnsupportedEncodingException;

import org.snmp4j.smi.OctetString;

/**
 * Converts hex text from OctetString values into Shift-JIS text or into 8-bit binary strings.
 */
public class Converter {
    static final int BYTE_LENGTH = 8;
    static final int TWO_BYTE_LENGTH = 16;
    //「:」区切りのHex文字列ならShift-jisとして文字列に変換する。
    //Converts a ":" separated hex string into a Shift-JIS decoded string.
    public static String encode(String text){
        //エンコードされていないかチェック 半角スペースが入らない可能性も
        if(text.matches("\\p{XDigit}{1,2}(:\\p{XDigit}{1,2})+")){
            // Only colon-separated hex bytes are decoded; other text, colons and all, is kept.
            OctetString os = OctetString.fromHexString(text);
            byte[] b = os.getValue();
            try {
                // If Shift-JIS is unavailable, the input is returned unchanged.
                String s = new String(b, "shift-jis");
                text = s;
            } catch (UnsupportedEncodingException e) {
                //何もしない
            }
        }
        return text;
    }
    //「:」で区切ったbyte型を1バイトずつ2進数に直して返す
    //Returns each byte divided by ":" in binary number
    public static String[] decodeByte(String bytecode) throws SnmpException{

        // Empty input is reported as an error, not as an empty array.
        if(bytecode.length() == 0)
            throw new SnmpException();

        String[] hex;

        //0:0: 対策のため、「:」で分割せずに下の処理をする、ってのもありか...
        if(bytecode.matches(".*:.*")) {
            hex = bytecode.split(":");
        }
        else{
            // A single byte without colons gets a "00" second byte, so "40" yields {"40","00"} and
            // callers always see at least two bytes.
            hex = new String[]{bytecode, "00"}; //coverOpen2バイト考慮版
        }
        /* 1バイトずつ16進数→2進数へ変化
           Converted 1 byte from hexadecimal to binary*/
        String[] binary = new String[hex.length];
        for(int i = 0;i < hex.length; i++){
            // Example: "0a" decodes to 10 and becomes "1010".
            int iHex = Integer.decode("0x" + hex[i]); //16進数
            binary[i] = Integer.toBinaryString(iHex); //2進数に変換
        }
        return binary;
    }
    //8ビットに桁数を整える
    //adjust digit
    public static StringBuffer[] adjastDigit(String[] binary){
        StringBuffer[] bitstring = new StringBuffer[binary.length];
        for(int i = 0; i < binary.length; i++){
            bitstring[i] = new StringBuffer(binary[i]);
            // toBinaryString drops leading zeros, so "1010" (length 4) gets four zeros in front to
            // give "00001010". A full 8-bit string has remainder 0 and is left as is.
            int digit = binary[i].length()%BYTE_LENGTH; //digit := 8で割った余りの桁数
            if(digit != 0) {
                for (int j = 0; j < BYTE_LENGTH - digit; j++) {
                    bitstring[i].insert(0, 0);
                }
            }
        }
        return bitstring;
    }
    public static String[] toBinary(String bytecode) throws SnmpException{
        // Example: "80:01" gives {"10000000","00000001"}.
        StringBuffer[] digits = adjastDigit(decodeByte(bytecode));
        String[] result = new String[digits.length];
        for(int i = 0; i < digits.length; i++){
            result[i] = digits[i].toString();
        }
        return result;
    }

}
