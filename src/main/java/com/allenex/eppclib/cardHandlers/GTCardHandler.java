/*
 * Adapts the GTElectricityLib calls to the PrePaidCard operations, turning each library status
 * into a CardResponse with a fixed message. All card access uses the gtElectricityLib instance
 * created with the handler. Status 0 means success, 200 an existing charge, and any other value an
 * error; the raw code is kept in responseCode in every case.
 */
package com.allenex.eppclib.cardHandlers;

import com.welrirel.gtliba4.GTElectricityLib;

class GTCardHandler extends PrePaidCard {
    static int CARD_SUCCESS = 0;
    static int CARD_ERROR = 99;
    static int EXISTING_CHARGE = 200;
    /**
     * One library instance per handler; the factory creates a fresh handler for each detection.
     */
    GTElectricityLib gtElectricityLib = new GTElectricityLib();
    public GTCardHandler(){}

    @Override
    public  CardResponse getVendorName(){
        return  new CardResponse(CARD_SUCCESS,"Processed Successfully","GT");
    }

    @Override
    public  CardResponse readCardData(){
        StringBuffer meterFeedBack = new StringBuffer();
        StringBuffer identifier = new StringBuffer();
        // The identifier read has no effect on the result: its buffer and status are both dropped
        // before the feedback is read.
        gtElectricityLib.ReadIdentifier(identifier);
        int response = gtElectricityLib.ReadMeterFeedBack(meterFeedBack);
        // Only the feedback status is checked, so a failed identifier read still yields success if
        // the feedback read returns 0.
        if(response == CARD_SUCCESS)
            return new CardResponse(response,"Processed Successfully",meterFeedBack.toString());
        else
        if(response == EXISTING_CHARGE)
            return new CardResponse(response,"Existing Charge","");
        else
            return new CardResponse(response,"Card Reading Error","");
    }

    @Override
    public  CardResponse getCardID(){
        StringBuffer cardID = new StringBuffer();
        int response = gtElectricityLib.ReadIdentifier(cardID);
        // A successful read prefixes "GT-", so identifier "A7" becomes "GT-A7"; status 200 or any
        // error gives empty data.
        if(response == CARD_SUCCESS)
            return new CardResponse(response,"Processed Successfully","GT-"+cardID.toString());
        else
        if(response == EXISTING_CHARGE)
            return new CardResponse(response,"Existing Charge","");
        else
            return new CardResponse(response,"Error in Retrieving Card ID","");
    }

    @Override
    public  CardResponse getMeterType(){

        return  new CardResponse(CARD_SUCCESS,"Processed Successfully","Not Supported");
    }

    @Override
    public  CardResponse checkCardExists(){
        // Detection depends on the vendor string being exactly "GT"; a null vendor throws
        // NullPointerException rather than returning CARD_ERROR.
        String vendor  = gtElectricityLib.readVendor();
        if(vendor.equals("GT")){
            return  new CardResponse(CARD_SUCCESS,"Processed Successfully","Card Exists");
        }
        return  new CardResponse(CARD_ERROR,"Card Detection Error","");
    }



    @Override
    public  int writeCardCharge(String chargeDataBase64){
        // The library's write status is returned without mapping, so it may differ from the
        // constants above.
        return  gtElectricityLib.WriteCharge(chargeDataBase64);
    }
}
