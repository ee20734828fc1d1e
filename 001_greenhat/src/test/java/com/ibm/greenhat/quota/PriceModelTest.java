/*
 * Checks that PriceModel reads price models through the message's string pool, and that Secure
 * accepts only the signature of its own nonce.
 */
package com.ibm.greenhat.quota;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.quota.security.Secure;

import org.junit.jupiter.api.Test;

class PriceModelTest {

    /**
     * Pool indices used below: 0 is the lic key, 1 and 2 are the two model names, 3 is a key other
     * than lic.
     */
    private static final Bits.ClientMessage MSG = Bits.ClientMessage.newBuilder()
            .addStringPool("lic").addStringPool("METERED").addStringPool("UNMETERED").addStringPool("domain").build();

    private static Bits.Metric metric(int key, int value) {
        return Bits.Metric.newBuilder().addTags(Bits.MapString.newBuilder().setKeyString(key).setValueString(value)).build();
    }

    @Test
    void trackerPriceModelIsReadFromTheStringPool() {
        assertTrue(PriceModel.isCapped(MSG, Bits.Tracker.newBuilder().setPriceModelString(1).build()));
        assertFalse(PriceModel.isCapped(MSG, Bits.Tracker.newBuilder().setPriceModelString(2).build()));
    }

    @Test
    void metricIsCappedByItsLicTagOnly() {
        assertTrue(PriceModel.isCapped(MSG, metric(0, 1)));
        assertFalse(PriceModel.isCapped(MSG, metric(0, 2)));
        // Index 3 names a tag other than lic, so even a metered value leaves the metric uncapped;
        // a metric with no tags is uncapped too.
        assertFalse(PriceModel.isCapped(MSG, metric(3, 1)));
        assertFalse(PriceModel.isCapped(MSG, Bits.Metric.getDefaultInstance()));
    }

    @Test
    void secureAcceptsOnlyTheSignatureOfItsOwnNonce() {
        byte[] nonce = Secure.nonce();
        byte[] other = Secure.nonce();
        assertTrue(Secure.isSecure(nonce, Secure.sign(nonce)));
        assertFalse(Secure.isSecure(nonce, Secure.sign(other)));
        assertFalse(Secure.isSecure(nonce, nonce));
        // HMAC signing is deterministic, so the same nonce always gives the same signature.
        assertArrayEquals(Secure.sign(nonce), Secure.sign(nonce));
    }
}
