/*
 * Tests the module's own WifiConfiguration: its Parcel form, read back through CREATOR, and its
 * conversions to and from android.net.wifi.WifiConfiguration. The Parcel tests write either with
 * writeToParcel or by hand with ParcelWriter, whose objects carry a size header and numbered
 * fields, then rewind and read. The conversion tests set fields on one side and check them on the
 * other, including the nested IP and enterprise settings. The last test checks the mapping from
 * security type to auth type and what toString prints.
 */
package ashy.earl.valberen.module.net.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import ashy.earl.valberen.module.net.IpConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.BitSet;

import parcel.ParcelReader;
import parcel.ParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigurationTest {

    /**
     * Writing leaves the data position at the end, so it is rewound to 0 before CREATOR reads the
     * object.
     */
    private static WifiConfiguration throughParcel(Parcel parcel) {
        parcel.setDataPosition(0);
        return WifiConfiguration.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void everyFieldSurvivesAParcelRoundTrip() {
        WifiConfiguration config = new WifiConfiguration();
        config.networkId = 4;
        config.SSID = "\"Office\"";
        config.BSSID = "02:00:00:00:00:02";
        config.preSharedKey = "\"officekey\"";
        // The null entries must come back as null in the same slots.
        config.wepKeys = new String[] {"k0", null, "k2", null};
        config.wepTxKeyIndex = 2;
        config.hiddenSSID = true;
        // This sets the key management and other bit sets that the copy is compared against below.
        config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_PSK);
        // A null group cipher set is written so that its read-back form can be checked.
        config.allowedGroupCiphers = null;
        config.enterpriseConfig.eapMethod = android.net.wifi.WifiEnterpriseConfig.Eap.TTLS;
        config.enterpriseConfig.identity = "alice";
        config.getIpConfiguration().ipAssignment = IpConfiguration.IpAssignment.STATIC;
        config.priority = 7;
        config.providerFriendlyName = "Provider";
        config.meteredOverride = WifiConfiguration.METERED_OVERRIDE_METERED;
        config.macRandomizationSetting = WifiConfiguration.RANDOMIZATION_NONE;
        config.carrierId = 310;
        config.creatorUid = 1000;
        config.creatorName = "settings";
        config.setSendDhcpHostnameEnabled(true);
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);

        WifiConfiguration copy = throughParcel(parcel);

        assertEquals(4, copy.networkId);
        assertEquals("\"Office\"", copy.SSID);
        assertEquals("02:00:00:00:00:02", copy.BSSID);
        assertEquals("\"officekey\"", copy.preSharedKey);
        assertArrayEquals(config.wepKeys, copy.wepKeys);
        assertEquals(2, copy.wepTxKeyIndex);
        assertTrue(copy.hiddenSSID);
        assertEquals(config.allowedKeyManagement, copy.allowedKeyManagement);
        assertEquals(config.allowedProtocols, copy.allowedProtocols);
        assertEquals(config.allowedAuthAlgorithms, copy.allowedAuthAlgorithms);
        assertEquals(config.allowedPairwiseCiphers, copy.allowedPairwiseCiphers);
        // A null BitSet comes back as an empty one, not as null.
        assertEquals(new BitSet(), copy.allowedGroupCiphers);
        assertEquals(android.net.wifi.WifiEnterpriseConfig.Eap.TTLS,
                copy.enterpriseConfig.eapMethod);
        assertEquals("alice", copy.enterpriseConfig.identity);
        assertEquals(IpConfiguration.IpAssignment.STATIC,
                copy.getIpConfiguration().ipAssignment);
        assertEquals(7, copy.priority);
        assertEquals("Provider", copy.providerFriendlyName);
        assertEquals(WifiConfiguration.METERED_OVERRIDE_METERED, copy.meteredOverride);
        assertEquals(WifiConfiguration.RANDOMIZATION_NONE, copy.macRandomizationSetting);
        assertEquals(310, copy.carrierId);
        assertEquals(1000, copy.creatorUid);
        assertEquals("settings", copy.creatorName);
        assertTrue(copy.isSendDhcpHostnameEnabled());
    }

    @Test
    public void theReaderSkipsUnknownFieldsAndRejectsAnOverrun() {
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader returns the header's position, which finishObjectHeader takes once all
        // fields are written; field 1 is networkId and field 2 the SSID.
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, 9);
        // The reader has no field 99; it must skip it and still read field 2 after it.
        ParcelWriter.writeString(parcel, 99, "from a newer writer");
        ParcelWriter.writeString(parcel, 2, "\"Porch\"");
        ParcelWriter.finishObjectHeader(parcel, header);

        WifiConfiguration config = throughParcel(parcel);
        assertEquals(9, config.networkId);
        assertEquals("\"Porch\"", config.SSID);

        Parcel overrun = Parcel.obtain();
        // A bare 4 stands where the header goes, declaring an object too short for the field
        // written after it, so reading must throw ParseException.
        overrun.writeInt(4);
        ParcelWriter.writeInt(overrun, 1, 9);
        try {
            throughParcel(overrun);
            fail("a field past the object's end was accepted");
        } catch (ParcelReader.ParseException expected) {
            // the field ends past the object's size
        }
    }

    @Test
    public void aFrameworkConfigurationBecomesACopy() {
        android.net.wifi.WifiConfiguration source = new android.net.wifi.WifiConfiguration();
        source.networkId = 3;
        source.SSID = "\"Lab\"";
        source.preSharedKey = "\"labkey\"";
        source.wepKeys = new String[] {"w0", "w1", null, null};
        source.priority = 6;
        // The WPA_EAP bit shows the bit sets are copied; the IP assignment and the EAP method and
        // identity come from nested objects and must arrive as the module's IpConfiguration and
        // enterprise fields.
        source.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_EAP);
        source.setIpAssignment(android.net.IpConfiguration.IpAssignment.STATIC);
        source.enterpriseConfig.setEapMethod(android.net.wifi.WifiEnterpriseConfig.Eap.PEAP);
        source.enterpriseConfig.setIdentity("bob");

        WifiConfiguration copy = new WifiConfiguration(source);

        assertEquals(3, copy.networkId);
        assertEquals("\"Lab\"", copy.SSID);
        assertEquals("\"labkey\"", copy.preSharedKey);
        assertArrayEquals(source.wepKeys, copy.wepKeys);
        assertEquals(6, copy.priority);
        assertEquals(source.allowedKeyManagement, copy.allowedKeyManagement);
        assertEquals(IpConfiguration.IpAssignment.STATIC, copy.getIpConfiguration().ipAssignment);
        assertEquals(android.net.wifi.WifiEnterpriseConfig.Eap.PEAP,
                copy.enterpriseConfig.eapMethod);
        assertEquals("bob", copy.enterpriseConfig.identity);
    }

    @Test
    public void aCopyBecomesAFrameworkConfigurationWithItsHiddenMembers() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Shed\"";
        config.priority = 5;
        config.creatorUid = 1010;
        config.creatorName = "shell";
        config.providerFriendlyName = "Carrier";
        // The IP assignment and EAP settings must become the framework's enum and
        // WifiEnterpriseConfig values, read back below through their getters.
        config.getIpConfiguration().ipAssignment = IpConfiguration.IpAssignment.STATIC;
        config.enterpriseConfig.eapMethod = android.net.wifi.WifiEnterpriseConfig.Eap.TLS;
        config.enterpriseConfig.identity = "carol";

        android.net.wifi.WifiConfiguration result = config.toAndroidConfig();

        assertEquals("\"Shed\"", result.SSID);
        assertEquals(5, result.priority);
        assertEquals(1010, result.creatorUid);
        assertEquals("shell", result.creatorName);
        assertEquals("Carrier", result.providerFriendlyName);
        assertEquals(android.net.IpConfiguration.IpAssignment.STATIC, result.getIpAssignment());
        assertEquals(android.net.wifi.WifiEnterpriseConfig.Eap.TLS,
                result.enterpriseConfig.getEapMethod());
        assertEquals("carol", result.enterpriseConfig.getIdentity());

        // An enterprise configuration without an EAP method converts too
        assertEquals(android.net.wifi.WifiEnterpriseConfig.Eap.NONE,
                new WifiConfiguration().toAndroidConfig().enterpriseConfig.getEapMethod());
    }

    @Test
    public void securityParamsSetTheAuthTypeAndToStringHidesTheKey() {
        WifiConfiguration config = new WifiConfiguration();
        // The expected auth types are the framework's KeyMgmt indexes for each type: NONE 0,
        // WPA_PSK 1, WPA_EAP 2, SAE 8, OWE 9, SUITE_B_192 10.
        int[][] typeToAuth = {
                {WifiConfiguration.SECURITY_TYPE_OPEN, 0},
                {WifiConfiguration.SECURITY_TYPE_PSK, 1},
                {WifiConfiguration.SECURITY_TYPE_EAP, 2},
                {WifiConfiguration.SECURITY_TYPE_SAE, 8},
                {WifiConfiguration.SECURITY_TYPE_OWE, 9},
                {WifiConfiguration.SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT, 10},
        };
        // One object is reused, so each row also depends on setSecurityParams replacing what the
        // row before set.
        for (int[] pair : typeToAuth) {
            config.setSecurityParams(pair[0]);
            assertEquals("security type " + pair[0], pair[1], config.getAuthType());
        }

        // Bits 4 (WPA2_PSK) and 1 (WPA_PSK) join what the 192-bit row left, a mix getAuthType
        // refuses with IllegalStateException.
        config.allowedKeyManagement.set(4);
        config.allowedKeyManagement.set(1);
        try {
            config.getAuthType();
            fail("WPA_PSK with WPA2_PSK was accepted");
        } catch (IllegalStateException expected) {
            // only {2, 3} and {2, 3, 10} may combine
        }

        config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_PSK);
        // toString must name the key management and leave out the key's text.
        config.preSharedKey = "\"hunter22\"";
        String text = config.toString();
        assertTrue(text, text.contains("KeyMgmt: WPA_PSK"));
        assertFalse(text, text.contains("hunter22"));
    }
}
