/*
 * Declares only native methods with no Java bodies; ESMCLIB creates an instance of this class and
 * calls these methods.
 */
package com.fenlera;

public class ESMC {

    public native int powerUp();
    public native String  ESMCReadVendor();
    public native byte[]   ESMCReadIdentifier();
    public native  int ESMCTestfn();
    
    public native int ESMCWriteCharge(byte[] chargeBuffer,int payloadLen) ;

	
    public native byte[]  ESMCReadMeterFeedBack();
}
