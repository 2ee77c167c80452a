/*
 * Routes each PrePaidCard operation to a same-named native method of the ElSewedyCardHandler
 * library, which is loaded once when the class initialises. Each read creates an empty
 * CardResponse, lets the native side fill it, and returns it. The native int results of these
 * calls are ignored, so callers only see what the native code stores in the response.
 */
package com.allenex.eppclib.cardHandlers;

class ElSewedyCardHandler extends PrePaidCard {

    static{
        // Binds the private native methods below; a missing library fails class initialisation, so
        // the handler cannot be constructed.
        System.loadLibrary("ElSewedyCardHandler");
    }


    public ElSewedyCardHandler(){

    }

    @Override
    public  CardResponse getVendorName(){
        CardResponse cardResponse = new CardResponse();
        // If the native call leaves the object untouched, the caller gets code 0, which matches
        // CARD_EXISTS, with null message and data.
        GetVendorName(cardResponse);
        return cardResponse;
    }

    @Override
    public  CardResponse readCardData(){
        CardResponse cardResponse = new CardResponse();
        ReadCardData(cardResponse);
        return cardResponse;
    }

    @Override
    public  CardResponse getCardID(){
        CardResponse cardResponse = new CardResponse();
        GetCardID(cardResponse);
        return cardResponse;
    }

    @Override
    public  CardResponse getMeterType(){
        CardResponse cardResponse = new CardResponse();
        GetMeterType(cardResponse);
        return cardResponse;
    }

    @Override
    public  CardResponse checkCardExists(){
        CardResponse cardResponse = new CardResponse();
        CheckCardExists(cardResponse);
        return cardResponse;
    }

    @Override
    public  int writeCardCharge(String chargeDataBase64){
        // Unlike the reads, the write returns the native status directly.
        return  WriteCardCharge(chargeDataBase64);
    }

    private native  int GetVendorName(CardResponse cardResponse);

    private native  int ReadCardData(CardResponse cardResponse);

    private native  int GetCardID(CardResponse cardResponse);

    private native  int GetMeterType(CardResponse cardResponse);

    private native  int CheckCardExists(CardResponse cardResponse);

    private native  int WriteCardCharge(String chargeDataBase64);

}
