package com.allenex.eppclib;

import com.allenex.eppclib.cardHandlers.CardResponse;
import com.allenex.eppclib.cardHandlers.PrePaidCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Uses the library as an app on a PAX terminal does, on the card file named by -Dpax.card:
 * mvn -q test -Dtest=CardExample -Dpax.card=stubs/gt-card.txt [-Dcharge=Base64]
 * Robolectric plays the app and the stand-in in stubs/ plays the card reader.
 */
@RunWith(RobolectricTestRunner.class)
public class CardExample {

    @Test
    public void run() {
        // The host's part: the terminal reports its maker.
        ShadowBuild.setManufacturer("PAX");
        try {
            PrePaidCard card = PrePaidCard.createCardObject();
            if (card == null) {
                System.out.println("No handler for this unified card's vendor ID");
                return;
            }
            CardResponse type = card.getCardType();
            System.out.println("Card type: " + type.responseCode + " " + type.responseData);
            System.out.println("Vendor: " + card.getVendorName().responseData);
            System.out.println("Meter type: " + card.getMeterType().responseData);
            CardResponse id = card.getCardID();
            System.out.println("Card ID: " + id.responseData + " (" + id.responseMessage + ")");
            CardResponse data = card.readCardDataUnified();
            System.out.println("Card data: " + data.responseCode + " " + data.responseMessage + " "
                    + data.responseData);
            String charge = System.getProperty("charge");
            if (charge != null) {
                System.out.println("Charge written, status " + card.writeCardChargeUnified(charge));
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
