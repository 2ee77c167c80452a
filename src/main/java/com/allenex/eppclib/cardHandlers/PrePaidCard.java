/*
 * Defines the card operations each vendor handler must supply, and a factory that finds the
 * inserted prepaid card on a PAX terminal and returns the matching handler. createCardObject first
 * reads base64 metadata through native code: byte 25 selects the applet mode and byte 24 the
 * vendor, giving a handler marked unified. Otherwise it tries the GT, ES, Iskra CPU, ElSewedy and
 * Iskra memory handlers in that order and tags the first one that reports the card. Unified
 * handlers run reads and writes through native converters wrapped around the vendor's own abstract
 * methods.
 */
package com.allenex.eppclib.cardHandlers;

import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public abstract class PrePaidCard<T> {

    /**
     * Loads the shared native libraries when the class initialises, so the static native methods
     * below are bound before the factory calls them.
     */
    static
    {
        System.loadLibrary("native-lib");
        System.loadLibrary("ESMCCardPAXAndroid");
    }
    /**
     * DetectCard must return 5 for a card to count as present; 0 is the success value for both
     * responseCode and the native reset and open calls.
     */
    static int CARD_DETECTED = 5;
    static int CARD_EXISTS = 0;
    /**
     * Type codes stored in cardType by the probing path of the factory.
     */
    static  int ISKRA_CPU_CARD = 101;
    static  int ISKRA_MEMORY_CARD = 102;
    static  int ELSEWEDY_CARD = 103;
    static  int GT_CARD = 104;


    /**
     * Error codes placed only in the exception messages of createCardObject.
     */
    static  int  CORRUPTED_CARD = 199;
    static  int POS_NOT_SUPPORTED = 18;
    static  int  NO_EXISTING_CARD = 299;
    static  int  ES_Card = 213;
    /**
     * cardName and cardType are set only by the probing path, so unified handlers keep "" and 0.
     */
    String  cardName = "";
    int cardType = 0;
    /**
     * Base64 metadata copied from the card for unified handlers and passed to
     * ProcessUnifiedDataCard on each unified read.
     */
    String METADATA;
    boolean isUnified = false;
    /**
     * Applet mode, separate from the int cardType; only vendor_applet_with_verification changes
     * the write path.
     */
    t_CardType cardtype;

    public enum t_CardType {
        vendor_NativeCard, vendor_applet_without_vrification, vendor_applet_with_verification
    };
    private static native int DetectCard();
    private static native boolean InitDevice();

    private static native int OpenICCard();

    private static native int ResetISCard();

    private static native int ResetSWCard();
    private static native int GetMetaData(CardResponse cardResponse );

    private static native  int  ProcessUnifiedDataCard(String META,String Data,CardResponse cardResponse);

    private static native  int  WriteUnifiedCardCharge(String Data,CardResponse cardResponse);
    private static native  int  WriteVerifiedCharge();


    /**
     * Defaults describe a non-unified native card; the factory overwrites them for unified cards
     * after construction.
     */
    public PrePaidCard() {
        isUnified = false;
        METADATA="";
        cardtype = t_CardType.vendor_NativeCard;
    }

    public abstract CardResponse getVendorName();
    public abstract CardResponse readCardData();
    /**
     * Always reads the vendor data first. For a unified card, the native converter fills a
     * separate response from METADATA and the raw data, and the raw response's code is not
     * checked. For vendor "IS", the meter type's responseMessage is put before the data, so
     * message "M1" and data "ABC" give "M1ABC".
     */
    public   CardResponse readCardDataUnified(){
        CardResponse cardResponses = new CardResponse();
        CardResponse cardResponse = readCardData();
        if (isUnified)
        {
            ProcessUnifiedDataCard(METADATA,cardResponse.responseData,cardResponses);
            String vendor = getVendorName().responseData;
            CardResponse meterType = getMeterType();
            // Vendor data is compared with equals, so a handler whose vendor data is null throws
            // NullPointerException here.
            if (vendor.equals("IS")) {
                cardResponses.responseData =   meterType.responseMessage + cardResponses.responseData;
            }
        }
        else
        {
            String vendor = getVendorName().responseData;
            CardResponse meterType = getMeterType();
            if (vendor.equals("IS")) {
                cardResponse.responseData =   meterType.responseMessage + cardResponse.responseData;
            }
            return cardResponse;
        }
        return cardResponses;
    }
    public abstract  CardResponse getCardID();

    public abstract CardResponse getMeterType();
    public abstract int writeCardCharge(String chargeDataBase64);
    public abstract  CardResponse checkCardExists();
    public int writeCardChargeUnified(String chargeDataBase64){

        // The -2 start value is always replaced, since both branches assign ret.
        int ret = -2;
        CardResponse chargeCardDatareturn = new CardResponse();

        if(isUnified) {
            // Native code converts the input into vendor data in responseData, which the subclass
            // then writes; the converter's own return value is ignored.
            WriteUnifiedCardCharge(chargeDataBase64,chargeCardDatareturn);
            ret = writeCardCharge(chargeCardDatareturn.responseData);
            // For verified applets, the status of WriteVerifiedCharge replaces the status of the
            // write just made.
            if(cardtype == t_CardType.vendor_applet_with_verification)
            {
                ret = WriteVerifiedCharge();
            }
        }
        else
        {
            ret = writeCardCharge(chargeDataBase64);
        }
        return ret;
    }
    /**
     * The type code goes in responseCode and the name in responseData, with an empty message.
     */
    public CardResponse getCardType(){

        return  new CardResponse(cardType,"",cardName);
    }

    public static String getDeviceManufacturer(){
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }

    /**
     * Decodes base64 with DEFAULT flags and reads the bytes as UTF-8. It returns null only if the
     * UTF-8 lookup throws. Malformed base64 raises Base64's IllegalArgumentException, which is not
     * caught here.
     */
    public String decodeBase64(String text){
        try {
            byte[] data = text.getBytes("UTF-8");
            return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return  null;
    }

    public static String getVersion(){
        return  "1.0.0";
    }

    /**
     * Returns a handler for the detected card, or null when a unified card carries an unknown
     * vendor byte; other failures throw an exception whose message includes the error code.
     */
    public static PrePaidCard createCardObject() throws Exception {
        // Because of short-circuit evaluation, InitDevice runs only when the manufacturer is
        // exactly "PAX".
        if (Build.MANUFACTURER.equals("PAX")&&InitDevice()) {
            PrePaidCard prePaidCard = null;
            if(DetectCard() == CARD_DETECTED)
            {
                t_CardType cardType = t_CardType.vendor_NativeCard;
                boolean isunifiedflag = false;
                int ret;
                byte vendorID;
                // The software-card reset runs before the metadata read, and its result is not
                // checked.
                ResetSWCard();
                CardResponse cardResponse = new CardResponse();
                ret = GetMetaData(cardResponse);
                String MetaData = cardResponse.responseData;
                if (ret == 0)
                {
                    // The decoded metadata must hold at least 26 bytes; a shorter array throws
                    // ArrayIndexOutOfBoundsException at the index reads.
                    byte[] metaData = Base64.decode(MetaData, Base64.NO_WRAP);
                    // Byte 25 equal to 0 or 1 marks a unified card; any other value leaves the
                    // flag false and falls through to probing.
                    if (metaData[25] == 0x00)
                    {
                        cardType = t_CardType.vendor_applet_without_vrification;
                        isunifiedflag = true;  // Set isUnified to true if attribute == 0x00 or 0x01
                    }
                    if (metaData[25] == 0x01)
                    {
                        cardType = t_CardType.vendor_applet_with_verification;
                        isunifiedflag = true;  // Set isUnified to true if attribute == 0x00 or 0x01
                    }
                    vendorID = metaData[24];
                    if (isunifiedflag)
                    {
                        // Vendor byte 1 maps to GT, 2 to Iskra CPU, 3 to ElSewedy and 4 to ES; any
                        // other byte returns null without probing.
                        switch (vendorID) {
                            case 0x01:
                                prePaidCard = new GTCardHandler();
                                break;
                            case 0x02:
                                prePaidCard = new IskraCardHandler();
                                break;
                            case 0x03:
                                prePaidCard = new ElSewedyCardHandler();
                                break;
                            case 0x04:
                                prePaidCard = new ESCardHandler();
                                break;
                            default:
                                return null;
                        }
                        // The metadata, the unified flag and the applet mode are set on the new
                        // handler so that the unified read and write paths can use them.
                        prePaidCard.METADATA = MetaData;
                        prePaidCard.isUnified = true;
                        prePaidCard.cardtype = cardType;
                        return prePaidCard;
                    }
                }
                // Probing order matters: GT and ES are checked without a reset, while Iskra and
                // ElSewedy each need their own native reset to return 0 first.
                prePaidCard = new GTCardHandler();
                CardResponse cardGT = prePaidCard.checkCardExists();
                if (cardGT.responseCode == CARD_EXISTS) {
                    prePaidCard.cardType = GT_CARD;
                    prePaidCard.cardName = "GT CPU Card";
                    return prePaidCard;
                }
                prePaidCard = new ESCardHandler();
                CardResponse cardES = prePaidCard.checkCardExists();
                if (cardES.responseCode == CARD_EXISTS) {
                    prePaidCard.cardType = ES_Card;
                    prePaidCard.cardName = "ESMC CPU Card";
                    return prePaidCard;
                }
                if(ResetISCard() == CARD_EXISTS) {
                    prePaidCard = new IskraCardHandler();
                    CardResponse cardIskra = prePaidCard.checkCardExists();
                    if (cardIskra.responseCode == CARD_EXISTS) {
                        prePaidCard.cardType = ISKRA_CPU_CARD;
                        prePaidCard.cardName = "Iskra CPU Card";

                        return prePaidCard;
                    }
                }
                if(ResetSWCard() == CARD_EXISTS) {
                    prePaidCard = new ElSewedyCardHandler();
                    CardResponse cardSewedy = prePaidCard.checkCardExists();
                    if (cardSewedy.responseCode == CARD_EXISTS) {
                        prePaidCard.cardType = ELSEWEDY_CARD;
                        prePaidCard.cardName = "ElSewedy CPU Card";

                        return prePaidCard;
                    }
                }
                    // The memory card is tried last, and only after OpenICCard succeeds.
                    if(OpenICCard() == CARD_EXISTS) {
                        prePaidCard = new IskraMemCardHandler();
                        CardResponse cardIskraMem = prePaidCard.checkCardExists();
                    if (cardIskraMem.responseCode == CARD_EXISTS) {
                        prePaidCard.cardType = ISKRA_MEMORY_CARD;
                        prePaidCard.cardName = "Iskra IC Memory Card";

                        return prePaidCard;
                    }

                }

                // Reached when every probe fails, including a unified read whose status was
                // non-zero; the message ends with code 199.
                throw new Exception("Corrupted or Not Supported Card - Error Code: "+CORRUPTED_CARD);
            }

            else{
                // DetectCard returned something other than 5, so the message carries code 299.
                throw new Exception("No Existing Card - Error Code: "+NO_EXISTING_CARD);

            }

        }
        else {
            // Thrown for a manufacturer other than "PAX" or a failed InitDevice, with code 18.
            throw new Exception("General Error- Error Code: "+POS_NOT_SUPPORTED);

        }

    }
}
