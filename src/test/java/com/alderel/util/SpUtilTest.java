/*
 * Tests SpUtil's storage against a Robolectric application context. setUp calls Host.freshInstall
 * first and then takes the SpUtil instance for that context. The tests check that initDb moves
 * data written under the older preference keys into the database, that certificates are kept apart
 * by domain and updated by container id, that local data reads the newest record, and what the
 * string-list and default getters return when a key is missing.
 */
package com.alderel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alderel.dao.Cert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpUtilTest {

    private Context context;
    private SpUtil spUtil;

    @Before
    public void setUp() {
        com.alderel.example.Host.freshInstall();
        context = RuntimeEnvironment.getApplication();
        spUtil = SpUtil.getInstance(context);
    }

    /**
     * Key and certificate values are derived from the container id, so each cert's fields are
     * distinct; the pin is passed in separately so tests can tell versions of a cert apart.
     */
    private static Cert cert(String containerId, String pin) {
        Cert cert = new Cert();
        cert.setContainerId(containerId);
        cert.setPrivateKey("key-" + containerId);
        cert.setSignCert("sign-" + containerId);
        cert.setEncryptCert("enc-" + containerId);
        cert.setPin(pin);
        return cert;
    }

    @Test
    public void initDbMovesPreferenceEraDataIntoTheDatabaseOnce() {
        // The old layout keys each container's values by a CommonValue prefix plus the container
        // id. c1 gets a private key, c2 gets a pin and user info, and both get sign and encrypt
        // certificates.
        spUtil.setStringWithEncrypt(CommonValue.SP_KEY_LOCAL_DATA, "old local data");
        spUtil.setStringList(CommonValue.SP_KEY_CONTAINER_ID, new String[]{"c1", "c2"});
        spUtil.setStringWithEncrypt(CommonValue.SP_KEY_PRIVATE_KEY + "c1", "k1");
        spUtil.setStringWithEncrypt(CommonValue.SP_KEY_PIN + "c2", "1234");
        spUtil.setStringWithEncrypt(CommonValue.SP_KEY_USER_INFO + "c2", "{\"signAlg\":\"2\"}");
        for (String containerId : new String[]{"c1", "c2"}) {
            spUtil.setStringWithEncrypt(CommonValue.SP_KEY_SIGN_CERT + containerId, "sign");
            spUtil.setStringWithEncrypt(CommonValue.SP_KEY_ENCRYPT_CERT + containerId, "enc");
        }

        // initDb runs twice. The asserts below show the second run adds no duplicates, since the
        // cert list still has exactly 2 entries.
        spUtil.initDb();
        spUtil.initDb();

        assertEquals("old local data", spUtil.getLocalData());
        assertEquals("k1", spUtil.getCert("c1").getPrivateKey());
        assertEquals("1234", spUtil.getCert("c2").getPin());
        assertEquals("{\"signAlg\":\"2\"}", spUtil.getCert("c2").getUserInfo());
        assertEquals(2, spUtil.getCertList().size());
    }

    @Test
    public void certStoreKeepsDomainsApartAndUpdatesByContainer() {
        // c1 is saved in the default domain and in "shop" with different pins, so a read that
        // mixed up domains would show the wrong pin.
        spUtil.saveCert(cert("c1", "1111"));
        spUtil.saveCert(cert("c1", "2222"), "shop");
        spUtil.saveCert(cert("c2", "3333"), "shop");
        Cert updated = spUtil.getCert("c1", "shop");
        updated.setPin("4444");
        // Saving a cert that was read back, with a changed pin, replaces the entry; "shop" still
        // holds 2 certs afterwards.
        spUtil.saveCert(updated, "shop");

        assertEquals("1111", spUtil.getCert("c1").getPin());
        // An empty domain string reads the same store as the call without a domain.
        assertEquals("1111", spUtil.getCert("c1", "").getPin());
        assertEquals("4444", spUtil.getCert("c1", "shop").getPin());
        assertEquals(2, spUtil.getCertList("shop").size());
        assertEquals(1, spUtil.getCertList().size());

        // Deleting c1 from "shop" leaves the default domain's c1 in place.
        spUtil.deleteCert("c1", "shop");
        assertNull(spUtil.getCert("c1", "shop"));
        assertEquals("1111", spUtil.getCert("c1").getPin());
    }

    @Test
    public void localDataReadsAndUpdatesTheNewestRecord() {
        // Records are added straight through LocalDataDao, twice per domain, and getLocalData
        // returns the one added last ("newer").
        com.alderel.dao.LocalDataDao dao = new com.alderel.dao.LocalDataDao(context);
        for (String raw : new String[]{"older", "newer"}) {
            com.alderel.dao.LocalData data = new com.alderel.dao.LocalData();
            data.setRaw(raw);
            dao.addData(data);
            dao.addData(data, "shop");
        }
        assertEquals("newer", spUtil.getLocalData());
        assertEquals("newer", spUtil.getLocalData("shop"));
        // saveLocalData writes to the newest record, and the next read returns the new value.
        spUtil.saveLocalData("saved", "shop");
        assertEquals("saved", spUtil.getLocalData("shop"));
    }

    @Test
    public void stringListsAndDefaults() {
        // Missing keys give null for a string list and -1 for an int, and an unknown domain gives
        // "" for local data.
        assertNull(spUtil.getStringList("none"));
        spUtil.setStringList("list", new String[]{"a", "b"});
        assertEquals(2, spUtil.getStringList("list").length);
        assertEquals(-1, spUtil.getInt("none"));
        assertEquals("", spUtil.getLocalData("unknownDomain"));
    }
}
