/*
 * Tests the library through PrePaidCard.createCardObject as an app calls it, one card file per
 * test: setUp reports a PAX terminal and points the pax.card property at a file in a fresh
 * temporary folder, insert writes key=value lines there and builds the handler, and the assertions
 * check its class, codes and data. Within one test the file persists, so an insert with no lines
 * or a second call on the same handler sees what earlier steps wrote.
 */
package com.allenex.eppclib.cardHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.welrenor.ESMCLIB;
import com.welrirel.gtliba4.GTElectricityLib;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Each job of the library through PrePaidCard.createCardObject, as an app calls it, on the card
 * reader's stand-in in stubs/ with a card file per test.
 */
@RunWith(RobolectricTestRunner.class)
public class PrePaidCardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Path of this test's card file; it sits in the per-test folder, so no card carries over
     * between tests.
     */
    private File cardFile;

    @Before
    public void setUp() throws Exception {
        // Runs before every test because errorsBeforeDetection switches the maker away from PAX.
        ShadowBuild.setManufacturer("PAX");
        cardFile = new File(folder.getRoot(), "card");
        System.setProperty("pax.card", cardFile.getPath());
    }

    private PrePaidCard insert(String... lines) throws Exception {
        // With no lines the file is left as it is: absent in a fresh folder, or the earlier card
        // of the same test.
        if (lines.length > 0)
            Files.write(cardFile.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return PrePaidCard.createCardObject();
    }

    private String card() throws Exception {
        return new String(Files.readAllBytes(cardFile.toPath()), StandardCharsets.UTF_8);
    }

    /** Unified applet metadata: byte 24 the vendor ID, byte 25 the attribute. */
    private static String meta(int vendorID, int attribute) {
        // Only 26 bytes are needed to reach indices 24 and 25; all other bytes stay zero.
        byte[] meta = new byte[26];
        meta[24] = (byte) vendorID;
        meta[25] = (byte) attribute;
        // NO_WRAP keeps the encoded metadata on one line, since a line break would split the
        // key=value entry.
        return "meta=" + Base64.encodeToString(meta, Base64.NO_WRAP);
    }

    private static void assertResponse(int code, String data, CardResponse response) {
        assertEquals(code, response.responseCode);
        assertEquals(data, response.responseData);
    }

    private void assertThrowsCode(String code, String... lines) {
        try {
            insert(lines);
            fail("no exception");
        } catch (Exception e) {
            // Only the trailing "Error Code: N" of the message is compared, so the text before it
            // may change freely.
            assertTrue(e.getMessage(), e.getMessage().endsWith("Error Code: " + code));
        }
    }

    @Test
    public void unifiedMetadataChoosesTheHandler() throws Exception {
        // The metadata picks the GT handler even though the vendor line says ESMC, and a unified
        // card reports code 0 with empty data.
        PrePaidCard gt = insert(meta(1, 0), "vendor=ESMC");
        assertTrue(gt instanceof GTCardHandler);
        assertTrue(gt.isUnified);
        assertEquals(PrePaidCard.t_CardType.vendor_applet_without_vrification, gt.cardtype);
        assertResponse(0, "", gt.getCardType());
        assertTrue(insert(meta(2, 1)) instanceof IskraCardHandler);
        assertTrue(insert(meta(3, 0)) instanceof ElSewedyCardHandler);
        PrePaidCard es = insert(meta(4, 1));
        assertTrue(es instanceof ESCardHandler);
        assertEquals(PrePaidCard.t_CardType.vendor_applet_with_verification, es.cardtype);
        // An unknown vendor ID in the metadata yields null rather than an exception.
        assertNull(insert(meta(9, 0)));
        // Any other attribute falls through to probing.
        assertResponse(104, "GT CPU Card", insert(meta(4, 2), "vendor=GT").getCardType());
    }

    @Test
    public void probesRunInOrder() throws Exception {
        // Without metadata the failed read leaves the response data null.
        assertResponse(104, "GT CPU Card", insert("vendor=GT").getCardType());
        // Without metadata each vendor answers with its own code and name: 213 for ESMC, 101 for
        // Iskra, 103 for ElSewedy.
        assertResponse(213, "ESMC CPU Card", insert("vendor=ESMC").getCardType());
        assertResponse(101, "Iskra CPU Card", insert("vendor=IS").getCardType());
        assertResponse(103, "ElSewedy CPU Card", insert("vendor=SW").getCardType());
        // The memory=1 line turns an Iskra card into the memory-card handler with code 102.
        PrePaidCard memory = insert("vendor=IS", "memory=1");
        assertTrue(memory instanceof IskraMemCardHandler);
        assertResponse(102, "Iskra IC Memory Card", memory.getCardType());
        // A memory card that is not Iskra's, and a CPU card of no known vendor.
        assertThrowsCode("199", "vendor=SW", "memory=1");
        assertThrowsCode("199", "vendor=XX");
    }

    @Test
    public void errorsBeforeDetection() throws Exception {
        // No card file was written in this fresh folder, so detection fails with 299.
        assertThrowsCode("299");
        ShadowBuild.setManufacturer("Other");
        assertThrowsCode("18", "vendor=GT");
    }

    @Test
    public void readCardData() throws Exception {
        // GT and ESMC return the data's hex bytes as Base64, so data=0A1F reads back as Ch8=;
        // Iskra instead joins the meter and the data, giving M1abc.
        assertResponse(0, "Ch8=", insert("vendor=GT", "data=0A1F").readCardDataUnified());
        assertResponse(0, "Ch8=", insert("vendor=ESMC", "data=0A1F").readCardDataUnified());
        assertResponse(0, "M1abc", insert("vendor=IS", "meter=M1", "data=abc").readCardDataUnified());
        CardResponse unified = insert(meta(2, 0), "vendor=IS", "meter=M1", "data=abc").readCardDataUnified();
        assertResponse(0, "M1abc", unified);
        assertEquals("Processed Successfully", unified.responseMessage);
        // The meter feedback is blocked while the card holds a charge.
        assertResponse(200, "", insert("vendor=GT", "data=0A1F", "charge=00").readCardData());
        // A card with no data line yields -2 and empty data.
        assertResponse(-2, "", insert("vendor=ESMC").readCardData());
        assertEquals("Card Reading Error", insert("vendor=GT").readCardData().responseMessage);
    }

    @Test
    public void cardID() throws Exception {
        // GT prefixes the ID with GT-, ESMC with ES-, and ElSewedy returns it as stored.
        assertResponse(0, "GT-123", insert("vendor=GT", "id=123").getCardID());
        assertResponse(0, "ES-123", insert("vendor=ESMC", "id=123").getCardID());
        assertResponse(0, "123", insert("vendor=SW", "id=123").getCardID());
        CardResponse charged = insert("vendor=GT", "id=123", "charge=00").getCardID();
        assertResponse(200, "", charged);
        assertEquals("Existing Charge", charged.responseMessage);
        assertResponse(200, "", insert("vendor=ESMC", "id=123", "charge=00").getCardID());
        CardResponse empty = insert("vendor=ESMC").getCardID();
        assertResponse(-2, "", empty);
        assertEquals("Error in Retrieving Card ID", empty.responseMessage);
    }

    @Test
    public void writeCharge() throws Exception {
        PrePaidCard gt = insert("vendor=GT");
        // The first write succeeds and leaves charge=0A1F on the card, so the second write on the
        // same handler finds a charge and returns 200.
        assertEquals(0, gt.writeCardChargeUnified("Ch8="));
        assertTrue(card().contains("charge=0A1F\n"));
        assertEquals(200, gt.writeCardChargeUnified("Ch8="));

        assertEquals(0, insert("vendor=ESMC").writeCardChargeUnified("QUI="));
        assertTrue(card().contains("charge=4142\n"));
        // gP8= checks that a byte above 0x7F is written as 80 in upper-case hex, not as a negative
        // value.
        assertEquals(0, insert("vendor=ESMC").writeCardChargeUnified("gP8="));
        assertTrue(card().contains("charge=80FF\n"));

        // ElSewedy stores the Base64 text unchanged.
        assertEquals(0, insert("vendor=SW").writeCardChargeUnified("QUI="));
        assertTrue(card().contains("charge=QUI=\n"));

        // The unified charge goes through WriteUnifiedCardCharge to the vendor's write.
        assertEquals(0, insert(meta(1, 0), "vendor=GT").writeCardChargeUnified("Ch8="));
        assertTrue(card().contains("charge=0A1F\n"));
        // With verification, WriteVerifiedCharge's status replaces the vendor's 200.
        assertEquals(0, insert(meta(1, 1), "charge=00").writeCardChargeUnified("Ch8="));
        assertEquals(200, insert(meta(1, 0), "charge=00").writeCardChargeUnified("Ch8="));
    }

    @Test
    public void librariesUsedDirectly() throws Exception {
        insert("vendor=GT", "company=North");
        Context context = RuntimeEnvironment.getApplication();
        // getAndroidID reads this secure setting from the context; the no-argument constructor has
        // none and returns an empty string.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        GTElectricityLib gt = new GTElectricityLib(context);
        assertEquals("GT", gt.readVendor());
        // ReadElectrictyCompany replaces the buffer's old contents with the company line from the
        // card.
        StringBuffer company = new StringBuffer("old");
        assertEquals(0, gt.ReadElectrictyCompany(company));
        assertEquals("North", company.toString());
        assertTrue(gt.getLibVersion().length() > 0);
        assertEquals("a1b2", gt.getAndroidID());
        assertEquals("", new GTElectricityLib().getAndroidID());
        assertEquals("héllo", gt.decodeBase64(gt.getBase64("héllo")));
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0AFF00", gt.getStringX(bytes));
        // hexStringToByteArray accepts lower-case input, and getStringX always prints upper case,
        // so the round trip yields 0AFF00.
        assertEquals("0AFF00", gt.getStringX(GTElectricityLib.hexStringToByteArray("0aff00")));

        ESMCLIB esmc = new ESMCLIB(context);
        // Both libraries read the same card file, so ESMCLIB also reports the GT vendor written at
        // the start of the test.
        assertEquals("GT", esmc.readVendor());
        assertEquals("héllo", esmc.decodeBase64(esmc.getBase64("héllo")));
        assertEquals(0x1F, ESMCLIB.hexStringToByteArray("0A1F")[1]);
    }
}
