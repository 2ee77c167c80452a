/*
 * Exposes a string-based meter API over its own private native methods and loads one native
 * library when the class is initialised. Read methods clear the caller's StringBuffer, let the
 * native method fill it, and return the native int code unchanged. Meter feedback and charge data
 * cross the native boundary as hex text, while callers see Base64. ReadMeterFeedBack converts hex
 * to bytes and then to Base64, and WriteCharge converts Base64 to bytes and then to uppercase hex.
 * The Context given to the constructor is kept for getAndroidID.
 */
package com.welrirel.gtliba4;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class GTElectricityLib {

    Context mContext;
    Intent mIntent;
    private int CommandStage = 0;
    private int CommandState = 0;
    private int CommandResult = 0;
    private byte[] ApduRes = new byte[257];


    static {
        // Loaded once at class initialisation, before any instance can call the private native
        // methods below.
        System.loadLibrary("GTNLib4");
    }

    public GTElectricityLib() {
    }

    public GTElectricityLib(Context context) {
        // Kept for getAndroidID; with the no-argument constructor the field stays null, and that
        // null is what the native call receives.
        mContext = context;
    }



    private native String CReadVendor();

    private native int CReadIdentifier(StringBuffer InstrIden);

    private native int CReadElectrictyCompany(StringBuffer SCompanyIden);

    private native int CReadMeterFeedBack(StringBuffer MeterBin);

    private native String getversion();

    private native String CgetAndroidID(Context mContext);

    private native String CgetIMEI(Context mContext);

    private native int CWriteCharge(String ChargeBuffer);


    public String getLibVersion()
    {
	return getversion();
    }

    public String getAndroidID() {

        return CgetAndroidID(mContext);
    }


    private String getIMEI(Context oContext) {

        return CgetIMEI(oContext);
    }

    public String readVendor() {
        return CReadVendor();
    }

    public int ReadIdentifier(StringBuffer Sidentifier) {

            Sidentifier.setLength(0);

            // The native method fills the cleared buffer in place, and its int result is returned
            // as is.
            return CReadIdentifier(Sidentifier);
    }

    public int ReadElectrictyCompany(StringBuffer SCompanyIdentifier) {
  
        SCompanyIdentifier.setLength(0);
        // The same clear-then-fill pattern as ReadIdentifier, with the native code passed straight
        // back.
        return CReadElectrictyCompany(SCompanyIdentifier);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public int ReadMeterFeedBack(StringBuffer SMeterFeedBack) {
        // The version string is fetched and discarded before the read.
        getversion();

            SMeterFeedBack.setLength(0);

           StringBuffer sBinary = new StringBuffer();


            // The native layer returns the feedback as a hex string; it is re-encoded as Base64
            int sRet =  CReadMeterFeedBack(sBinary);

            String Ret = sBinary.toString();

            // Two hex characters make one byte, so "1A2B" becomes {0x1A, 0x2B}. An empty buffer
            // gives an empty array and an empty Base64 string, and an odd length throws here.
            byte[] bytesCardData = hexStringToByteArray(Ret);

            String cardData = new String (Base64.encode(bytesCardData, Base64.NO_WRAP));

            SMeterFeedBack.append(cardData);


            // The Base64 text is appended whatever the native code is, and that code is returned
            // unchanged.
            return sRet;
    }


    /**
     * Each byte is masked to 0 to 255 and printed as two uppercase hex digits, so {0x0A,
     * (byte)0xFF} gives "0AFF", the inverse of hexStringToByteArray.
     */
    public String getStringX(byte[] decoddedData) {
        String x = "";
        for (int i = 0; i < decoddedData.length; i++) {
            x += String.format("%02X", decoddedData[i] & 0xFF);
        }
        return x;
    }



    public int WriteCharge(String ChargeBuffer) {

        // Base64 "Cv8=" decodes to {0x0A, 0xFF}, which getStringX then turns into "0AFF" for the
        // native call.
        byte[] payload = Base64.decode(ChargeBuffer, Base64.NO_WRAP);

        String payloadDecoded = getStringX(payload);

        // The native result is returned as is; invalid Base64 throws IllegalArgumentException from
        // decode before any native call.
        return CWriteCharge(payloadDecoded);
    }

    private void logMsg(String iText) {
    }

    public String getBase64(String text) {

        try {
            byte[] data = text.getBytes("UTF-8");
            // DEFAULT wraps long output and ends it with a newline, unlike the NO_WRAP used in
            // ReadMeterFeedBack.
            return Base64.encodeToString(data, Base64.DEFAULT);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }


    public String decodeBase64(String text) {

        try {
            byte[] data = text.getBytes("UTF-8");
            // Decodes Base64 and reads the resulting bytes back as UTF-8, the inverse of
            // getBase64.
            return new String (Base64.decode(data, Base64.DEFAULT),StandardCharsets.UTF_8);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    }
