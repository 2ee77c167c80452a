/*
 * Wraps an ESMC instance in a string and StringBuffer API that converts data between bytes, UTF-8
 * text and Base64. The static block loads two native libraries once, when the class is
 * initialised. readVendor powers up and runs the test call before it reads the vendor.
 * ReadIdentifier and ReadMeterFeedBack clear the caller's buffer, fill it, and report through an
 * int code: 0 on success, -2 when the result is empty, and 200 when the identifier text is "err".
 * WriteCharge decodes Base64 into raw bytes and passes them on together with their length.
 */
package com.welrenor;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.fenlera.ESMC;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class ESMCLIB  {

    ESMC esmcObj;
    Context mContext;
    Intent mIntent;
    private int CommandStage = 0;
    private int CommandState = 0;
    private int CommandResult = 0;
    private  byte[] ApduRes = new byte[257];
   

    static {
        // Runs once at class initialisation, so both libraries are loaded before any instance
        // exists.
        System.loadLibrary("native-lib");
        System.loadLibrary("ESMCCardPAXAndroid");
    }

    public ESMCLIB(){
          esmcObj = new ESMC();
    }
    
    public ESMCLIB(Context context){
          esmcObj = new ESMC();
          mContext = context;
    }

    public native String  ESMCReadVendor();
    public native byte[]   ESMCReadIdentifier();
    public native byte[] ESMCReadClientIdentifier();
    public native  int ESMCTestfn();
    
    public native int ESMCWriteCharge(String chargeBuffer) ;
	
    public native String  ESMCReadMeterFeedBack();


    private void logMsg(String iText) {
    }

    public String readVendor() {
            // The results of powerUp and ESMCTestfn are discarded; only the vendor string is
            // returned, after these two calls in this order.
            esmcObj.powerUp();

           esmcObj.ESMCTestfn();
            return esmcObj.ESMCReadVendor();
}

    public int ReadIdentifier(StringBuffer Sidentifier){
            // Cleared first so the buffer holds only this read and an empty result can be detected
            // by its length.
            Sidentifier.setLength(0);

            byte[] Ret =  esmcObj.ESMCReadIdentifier();

            // A zero-length array decodes to an empty string, which leads to the -2 code below.
            String sRet =   new String(Ret, StandardCharsets.UTF_8);

            Sidentifier.append(sRet);


            if (Sidentifier.length() == 0)
                return -2;

                // Tested after the empty check, so only the exact text "err" maps to 200 and any
                // other non-empty text counts as success.
                if(Sidentifier.toString().equals("err"))
                return 200;

            return 0;
    }


    public int ReadMeterFeedBack(StringBuffer SMeterFeedBack)
    {
            SMeterFeedBack.setLength(0);


            byte[] BRet = esmcObj.ESMCReadMeterFeedBack();

            // NO_WRAP gives one line with no breaks: 3 bytes become 4 characters, and an empty
            // array becomes an empty string, so the method returns -2.
            String encodded_data = new String (Base64.encode(BRet, Base64.NO_WRAP));

            SMeterFeedBack.append(encodded_data);

            if(SMeterFeedBack.length()==0)
                return -2;

            return  0;
}

    public String getBase64(String text) {

        try {
            byte[] data = text.getBytes("UTF-8");
            // DEFAULT breaks long output into lines and ends it with a newline, unlike the NO_WRAP
            // used for meter feedback.
            return Base64.encodeToString(data, Base64.DEFAULT);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }


    public String decodeBase64(String text) {

        try {
            byte[] data = text.getBytes("UTF-8");
            // This is the inverse of getBase64: the Base64 text is decoded and its bytes are read
            // back as UTF-8.
            return new String (Base64.decode(data, Base64.DEFAULT),StandardCharsets.UTF_8);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each pair of hex characters becomes one byte, high digit first, so "0AFF" gives {0x0A,
     * (byte)0xFF}. With an odd length the last pair reads past the end and throws
     * StringIndexOutOfBoundsException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public int WriteCharge(String ChargeBuffer)
    {
    // The charge arrives Base64-encoded; the native layer takes the decoded bytes and their length
   byte[] charge = Base64.decode(ChargeBuffer, Base64.DEFAULT);
   // This is the count of decoded bytes.
   int lenth = charge.length;

   // The native int result is returned unchanged; input that is not valid Base64 makes
   // Base64.decode throw IllegalArgumentException before this call.
   return esmcObj.ESMCWriteCharge(charge,lenth);

    }


}
