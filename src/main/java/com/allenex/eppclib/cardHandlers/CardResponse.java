/*
 * Mutable holder of a numeric result code, a message and a data string, filled by its constructors
 * or by native methods.
 */
package com.allenex.eppclib.cardHandlers;

public class CardResponse {
    public CardResponse(){}
    public CardResponse(int responseCode,String responseMessage,String responseData){
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseData =responseData;
    }
    public  int responseCode;
    public  String responseMessage;
    public String responseData;
}
