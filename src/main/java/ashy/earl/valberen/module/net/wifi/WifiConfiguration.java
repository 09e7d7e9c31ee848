/*
 * Holds a Wi-Fi network configuration that can travel between processes as a Parcelable and be
 * converted to and from android.net.wifi.WifiConfiguration. The constructor that takes the
 * framework object reads its public fields and picks up IP settings through cached reflection,
 * choosing the mechanism by SDK level; toAndroidConfig runs the same mapping in the other
 * direction. writeToParcel emits tagged fields that the Parcel constructor reads back, skipping
 * unknown tags. setSecurityParams fills the five BitSets, and getAuthType reads the key-management
 * set back into a single bit index. The reflection caches are static and shared by every instance.
 */
package ashy.earl.valberen.module.net.wifi;

import android.net.IpConfiguration;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ashy.earl.valberen.module.util.MethodCache;

import parcel.ParcelReader;
import parcel.ParcelWriter;

import reflect.FieldCache;

import java.util.BitSet;
import java.util.Objects;

// Parcelable copy of android.net.wifi.WifiConfiguration that converts to and from the framework class
public class WifiConfiguration implements Parcelable {
    /**
     * Values for meteredOverride; the no-arg constructor sets NONE, and the value travels as
     * parcel field 18.
     */
    public static final int METERED_OVERRIDE_NONE = 0;
    public static final int METERED_OVERRIDE_METERED = 1;
    public static final int METERED_OVERRIDE_NOT_METERED = 2;
    /**
     * Values for macRandomizationSetting; the no-arg constructor and the Parcel constructor both
     * default to PERSISTENT.
     */
    public static final int RANDOMIZATION_NONE = 0;
    public static final int RANDOMIZATION_PERSISTENT = 1;
    public static final int RANDOMIZATION_NON_PERSISTENT = 2;
    /**
     * Security type codes passed to setSecurityParams. Only OPEN, PSK, EAP, SAE, the 192-bit value
     * 5 and OWE change the BitSets there.
     */
    public static final int SECURITY_TYPE_OPEN = 0;
    public static final int SECURITY_TYPE_WEP = 1;
    public static final int SECURITY_TYPE_PSK = 2;
    public static final int SECURITY_TYPE_EAP = 3;
    public static final int SECURITY_TYPE_SAE = 4;
    @Deprecated
    public static final int SECURITY_TYPE_EAP_SUITE_B = 5;
    /**
     * Shares the value 5 with the deprecated SECURITY_TYPE_EAP_SUITE_B, so either constant selects
     * the same case in setSecurityParams.
     */
    public static final int SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT = 5;
    public static final int SECURITY_TYPE_OWE = 6;
    public static final int SECURITY_TYPE_WAPI_PSK = 7;
    public static final int SECURITY_TYPE_WAPI_CERT = 8;
    public static final int SECURITY_TYPE_EAP_WPA3_ENTERPRISE = 9;
    public static final int SECURITY_TYPE_OSEN = 10;
    public static final int SECURITY_TYPE_PASSPOINT_R1_R2 = 11;
    public static final int SECURITY_TYPE_PASSPOINT_R3 = 12;
    public static final int SECURITY_TYPE_DPP = 13;
    public static final int SECURITY_TYPE_NUM = 13;
    public static final String[] SECURITY_TYPE_NAMES = {"open", "wep", "wpa2-psk", "wpa2-enterprise", "wpa3-sae",
            "wpa3 enterprise 192-bit", "owe", "wapi-psk", "wapi-cert", "wpa3 enterprise", "wpa3 enterprise 192-bit",
            "passpoint r1/r2", "passpoint r3", "dpp"};
    private static final Class<android.net.wifi.WifiConfiguration> sAndroidClass = android.net.wifi.WifiConfiguration.class;
    // Framework members that are not public API, accessed through reflection
    private static final FieldCache sIpAssignment = new FieldCache(sAndroidClass, "ipAssignment",
            "android.net.wifi.WifiConfiguration.IpAssignment");
    /**
     * Like sIpAssignment, this accesses an enum-typed field by constant name, which lets it map
     * onto the module's ProxySettings enum through valueOf and name().
     */
    private static final FieldCache sProxySettings = new FieldCache(sAndroidClass, "proxySettings",
            "android.net.wifi.WifiConfiguration.ProxySettings");
    /**
     * This class calls it only when SDK_INT is LOLLIPOP or later; older levels go through the two
     * enum field caches instead.
     */
    private static final MethodCache<android.net.wifi.WifiConfiguration, IpConfiguration> sGetIpConfiguration =
            new MethodCache<>(sAndroidClass, "getIpConfiguration");
    private static final MethodCache<android.net.wifi.WifiConfiguration, Void> sSetIpConfiguration =
            new MethodCache<>(sAndroidClass, "setIpConfiguration", IpConfiguration.class);
    private static final FieldCache sCreatorUid = new FieldCache(sAndroidClass, "creatorUid");
    private static final FieldCache sCreatorName = new FieldCache(sAndroidClass, "creatorName");
    private static final FieldCache sMeteredOverride = new FieldCache(sAndroidClass, "meteredOverride");
    private static final FieldCache sMacRandomizationSetting = new FieldCache(sAndroidClass, "macRandomizationSetting");
    private static final MethodCache<android.net.wifi.WifiConfiguration, Boolean> sIsSendDhcpHostnameEnabled =
            new MethodCache<>(sAndroidClass, "isSendDhcpHostnameEnabled");
    private static final MethodCache<android.net.wifi.WifiConfiguration, Void> sSetSendDhcpHostnameEnabled =
            new MethodCache<>(sAndroidClass, "setSendDhcpHostnameEnabled", boolean.class);
    private static final FieldCache sCarrierId = new FieldCache(sAndroidClass, "carrierId");
    private static final FieldCache sShared = new FieldCache(sAndroidClass, "shared");

    /**
     * Rebuilds instances through the Parcel constructor, which expects the tagged layout produced
     * by writeToParcel.
     */
    public static final Parcelable.Creator<WifiConfiguration> CREATOR = new Parcelable.Creator<WifiConfiguration>() {
        @Override
        public WifiConfiguration createFromParcel(Parcel in) {
            return new WifiConfiguration(in);
        }

        @Override
        public WifiConfiguration[] newArray(int size) {
            return new WifiConfiguration[size];
        }
    };

    /**
     * -1 means no ID assigned. toString omits the ID in that case, and together with SSID this
     * value decides equals and hashCode.
     */
    public int networkId;
    public int priority;
    public WifiEnterpriseConfig enterpriseConfig;
    public String SSID;
    public String BSSID;
    public String preSharedKey;
    public int creatorUid;
    public String providerFriendlyName;
    /**
     * Defaults to -1 in both the no-arg and the Parcel constructors.
     */
    public int carrierId;
    public String creatorName;
    public boolean hiddenSSID;
    public boolean shared;
    @Deprecated
    public String[] wepKeys;
    @Deprecated
    public int wepTxKeyIndex;
    /**
     * transient affects only Java serialization. The Parcel path writes these five sets explicitly
     * as byte arrays under fields 8 to 12. Key-management bit positions index
     * KeyMgmt.keyMgmtNames.
     */
    public transient BitSet allowedKeyManagement;
    public transient BitSet allowedProtocols;
    public transient BitSet allowedAuthAlgorithms;
    public transient BitSet allowedPairwiseCiphers;
    public transient BitSet allowedGroupCiphers;
    /**
     * The module's own IpConfiguration, distinct from the imported android.net.IpConfiguration. It
     * is converted through that class's copy constructor and its toAndroidConfig.
     */
    private ashy.earl.valberen.module.net.IpConfiguration mIpConfiguration;
    public int meteredOverride;
    public int macRandomizationSetting;
    /**
     * Travels only as parcel field 23. Neither the framework-object constructor nor
     * toAndroidConfig touches it.
     */
    private boolean mIsSendDhcpHostnameEnabled;

    /**
     * Gives every reference field a non-null starting value: empty BitSets, a four-slot wepKeys
     * array, and fresh enterprise and IP configurations. The two conversion constructors rely on
     * these defaults for anything they do not copy.
     */
    public WifiConfiguration() {
        networkId = -1;
        SSID = null;
        BSSID = null;
        priority = 0;
        hiddenSSID = false;
        shared = true;
        allowedKeyManagement = new BitSet();
        allowedProtocols = new BitSet();
        allowedAuthAlgorithms = new BitSet();
        allowedPairwiseCiphers = new BitSet();
        allowedGroupCiphers = new BitSet();
        wepKeys = new String[4];
        this.meteredOverride = METERED_OVERRIDE_NONE;
        this.macRandomizationSetting = RANDOMIZATION_PERSISTENT;
        this.carrierId = -1;
        this.mIsSendDhcpHostnameEnabled = false;

        int i;
        for (i = 0; i < this.wepKeys.length; ++i) {
            this.wepKeys[i] = null;
        }

        this.enterpriseConfig = new WifiEnterpriseConfig();
        this.mIpConfiguration = new ashy.earl.valberen.module.net.IpConfiguration();
    }

    /**
     * Makes a deep copy. BitSets are cloned and the enterprise and IP configurations go through
     * their copy constructors, so changing either object later leaves the other untouched. The
     * source BitSets must be non-null, and a non-null source wepKeys needs at least four entries.
     * A null source yields plain defaults.
     */
    public WifiConfiguration(WifiConfiguration source) {
        this();
        if(source != null) {
            this.networkId = source.networkId;
            this.SSID = source.SSID;
            this.BSSID = source.BSSID;
            this.preSharedKey = source.preSharedKey;
            // A null source array keeps the four null slots from this().
            if(source.wepKeys != null) {
                this.wepKeys = new String[4];
                for(int i = 0; i < 4; ++i) {
                    this.wepKeys[i] = source.wepKeys[i];
                }
            }

            this.wepTxKeyIndex = source.wepTxKeyIndex;
            this.priority = source.priority;
            this.hiddenSSID = source.hiddenSSID;
            this.shared = source.shared;
            this.allowedKeyManagement = (BitSet)source.allowedKeyManagement.clone();
            this.allowedProtocols = (BitSet)source.allowedProtocols.clone();
            this.allowedAuthAlgorithms = (BitSet)source.allowedAuthAlgorithms.clone();
            this.allowedPairwiseCiphers = (BitSet)source.allowedPairwiseCiphers.clone();
            this.allowedGroupCiphers = (BitSet)source.allowedGroupCiphers.clone();
            if(source.enterpriseConfig != null) {
                this.enterpriseConfig = new WifiEnterpriseConfig(source.enterpriseConfig);
            }

            if(source.mIpConfiguration != null) {
                this.mIpConfiguration = new ashy.earl.valberen.module.net.IpConfiguration(source.mIpConfiguration);
            }

            this.providerFriendlyName = source.providerFriendlyName;
            this.meteredOverride = source.meteredOverride;
            this.macRandomizationSetting = source.macRandomizationSetting;
            this.carrierId = source.carrierId;
            this.creatorUid = source.creatorUid;
            this.creatorName = source.creatorName;
            this.mIsSendDhcpHostnameEnabled = source.mIsSendDhcpHostnameEnabled;
        }
    }

    /**
     * Copies only the fields listed here. shared, providerFriendlyName, creatorUid, creatorName,
     * carrierId, meteredOverride, macRandomizationSetting and the DHCP hostname flag keep their
     * no-arg defaults. A null source BitSet leaves the empty set from this() in place.
     */
    public WifiConfiguration(android.net.wifi.WifiConfiguration source) {
        this();
        if(source != null) {
            this.networkId = source.networkId;
            this.SSID = source.SSID;
            this.BSSID = source.BSSID;
            this.preSharedKey = source.preSharedKey;
            if(source.wepKeys != null) {
                this.wepKeys = new String[4];
                System.arraycopy(source.wepKeys, 0, this.wepKeys, 0, 4);
            }

            this.wepTxKeyIndex = source.wepTxKeyIndex;
            this.priority = source.priority;
            this.hiddenSSID = source.hiddenSSID;
            if(source.allowedKeyManagement != null) {
                this.allowedKeyManagement = (BitSet)source.allowedKeyManagement.clone();
            }

            if(source.allowedProtocols != null) {
                this.allowedProtocols = (BitSet)source.allowedProtocols.clone();
            }

            if(source.allowedAuthAlgorithms != null) {
                this.allowedAuthAlgorithms = (BitSet)source.allowedAuthAlgorithms.clone();
            }

            if(source.allowedPairwiseCiphers != null) {
                this.allowedPairwiseCiphers = (BitSet)source.allowedPairwiseCiphers.clone();
            }

            if(source.allowedGroupCiphers != null) {
                this.allowedGroupCiphers = (BitSet)source.allowedGroupCiphers.clone();
            }

            if(source.enterpriseConfig != null) {
                this.enterpriseConfig = new WifiEnterpriseConfig(source.enterpriseConfig);
            }

            // Before LOLLIPOP the framework keeps IP assignment and proxy settings as separate
            // enum fields; from LOLLIPOP on it exposes them through getIpConfiguration. Exactly
            // one of the two blocks below runs.
            int sdk = Build.VERSION.SDK_INT;
            if(sdk < Build.VERSION_CODES.LOLLIPOP) {
                this.mIpConfiguration = new ashy.earl.valberen.module.net.IpConfiguration();
                // The framework enum's constant name is passed to valueOf on the module enum,
                // which throws IllegalArgumentException when the name has no matching constant
                // there.
                String ipAssignment = sIpAssignment.getEnumName(source);
                if(ipAssignment != null) {
                    this.mIpConfiguration.ipAssignment =
                            ashy.earl.valberen.module.net.IpConfiguration.IpAssignment.valueOf(ipAssignment);
                }

                String proxySettings = sProxySettings.getEnumName(source);
                if(proxySettings != null) {
                    this.mIpConfiguration.proxySettings =
                            ashy.earl.valberen.module.net.IpConfiguration.ProxySettings.valueOf(proxySettings);
                }
            }

            if(sdk >= Build.VERSION_CODES.LOLLIPOP) {
                // If the framework returns null, the empty configuration created by this() stays
                // in place.
                IpConfiguration ipConfiguration = sGetIpConfiguration.invoke(source);
                if(ipConfiguration != null) {
                    this.mIpConfiguration = new ashy.earl.valberen.module.net.IpConfiguration(ipConfiguration);
                }
            }
        }
    }

    /**
     * Does not call this(). Any field whose tag is absent from the parcel keeps its Java default,
     * so a missing field 8 leaves allowedKeyManagement null, while fields 16 to 23 fall back to
     * the values set just below.
     */
    protected WifiConfiguration(Parcel input) {
        BitSet bitSet;
        int priority = 0;
        String providerFriendlyName = null;
        String creatorName = null;
        int meteredOverride = METERED_OVERRIDE_NONE;
        int creatorUid = 0;
        boolean sendDhcpHostnameEnabled = false;
        // These starting values match the no-arg constructor; -1 is the carrierId default.
        int macRandomizationSetting = RANDOMIZATION_PERSISTENT;
        int carrierId = -1;
        // Returns the offset where this object's data ends; the loop consumes tagged fields until
        // the read position reaches it.
        int end = ParcelReader.validateObjectHeader(input);

        while(input.dataPosition() < end) {
            // Each header carries a field ID and the information the typed read calls use to
            // consume that field's value.
            int header = ParcelReader.readHeader(input);
            switch(ParcelReader.getFieldId(header)) {
                case 1:
                    this.networkId = ParcelReader.readInt(input, header);
                    break;
                case 2:
                    this.SSID = ParcelReader.createString(input, header);
                    break;
                case 3:
                    this.BSSID = ParcelReader.createString(input, header);
                    break;
                case 4:
                    this.preSharedKey = ParcelReader.createString(input, header);
                    break;
                case 5:
                    this.wepKeys = ParcelReader.createStringArray(input, header);
                    break;
                case 6:
                    this.wepTxKeyIndex = ParcelReader.readInt(input, header);
                    break;
                case 7:
                    this.hiddenSSID = ParcelReader.readBoolean(input, header);
                    break;
                case 8:
                    byte[] bytes = ParcelReader.createByteArray(input, header);
                    if(bytes != null) {
                        // BitSet.valueOf reads bytes little-endian: the byte 0x06 gives bits 1 and
                        // 2, matching what toByteArray wrote for the set {1, 2}. Null bytes turn
                        // into an empty set rather than a null field.
                        bitSet = BitSet.valueOf(bytes);
                    } else {
                        bitSet = new BitSet();
                    }

                    this.allowedKeyManagement = bitSet;
                    break;
                case 9:
                    bytes = ParcelReader.createByteArray(input, header);
                    if(bytes != null) {
                        bitSet = BitSet.valueOf(bytes);
                    } else {
                        bitSet = new BitSet();
                    }

                    this.allowedProtocols = bitSet;
                    break;
                case 10:
                    bytes = ParcelReader.createByteArray(input, header);
                    if(bytes != null) {
                        bitSet = BitSet.valueOf(bytes);
                    } else {
                        bitSet = new BitSet();
                    }

                    this.allowedAuthAlgorithms = bitSet;
                    break;
                case 11:
                    bytes = ParcelReader.createByteArray(input, header);
                    if(bytes != null) {
                        bitSet = BitSet.valueOf(bytes);
                    } else {
                        bitSet = new BitSet();
                    }

                    this.allowedPairwiseCiphers = bitSet;
                    break;
                case 12:
                    bytes = ParcelReader.createByteArray(input, header);
                    if(bytes != null) {
                        bitSet = BitSet.valueOf(bytes);
                    } else {
                        bitSet = new BitSet();
                    }

                    this.allowedGroupCiphers = bitSet;
                    break;
                case 13:
                    this.enterpriseConfig = ParcelReader.createParcelable(input, header, WifiEnterpriseConfig.CREATOR);
                    break;
                case 14:
                    this.mIpConfiguration = ParcelReader.createParcelable(input, header,
                            ashy.earl.valberen.module.net.IpConfiguration.CREATOR);
                    break;
                case 15:
                    break;
                case 16:
                    priority = ParcelReader.readInt(input, header);
                    break;
                case 17:
                    providerFriendlyName = ParcelReader.createString(input, header);
                    break;
                case 18:
                    meteredOverride = ParcelReader.readInt(input, header);
                    break;
                case 19:
                    macRandomizationSetting = ParcelReader.readInt(input, header);
                    break;
                case 20:
                    carrierId = ParcelReader.readInt(input, header);
                    break;
                case 21:
                    creatorUid = ParcelReader.readInt(input, header);
                    break;
                case 22:
                    creatorName = ParcelReader.createString(input, header);
                    break;
                case 23:
                    sendDhcpHostnameEnabled = ParcelReader.readBoolean(input, header);
                    break;
                default:
                    // Unknown IDs are skipped, so a parcel carrying extra fields still decodes.
                    ParcelReader.skipUnknownField(input, header);
            }
        }

        // A read position past end means the last field overran the object's declared length, and
        // the parse is rejected before any locals are applied.
        if(input.dataPosition() != end) {
            throw new ParcelReader.ParseException(end, input);
        } else {
            this.priority = priority;
            this.providerFriendlyName = providerFriendlyName;
            this.meteredOverride = meteredOverride;
            this.macRandomizationSetting = macRandomizationSetting;
            this.carrierId = carrierId;
            this.creatorUid = creatorUid;
            this.creatorName = creatorName;
            this.mIsSendDhcpHostnameEnabled = sendDhcpHostnameEnabled;
        }
    }

    /**
     * Identity is networkId plus SSID only. Two configurations with different keys or security
     * settings compare equal if those two fields match.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof WifiConfiguration)) {
            return false;
        } else {
            WifiConfiguration that = (WifiConfiguration)o;
            if(this.networkId != that.networkId) {
                return false;
            } else {
                return Objects.equals(this.SSID, that.SSID);
            }
        }
    }

    /**
     * Returns a key-management bit index, not a SECURITY_TYPE code. After setSecurityParams it
     * gives OPEN 0, PSK 1, EAP 2, SAE 8, 192-bit 10 and OWE 9. Requires allowedKeyManagement to be
     * non-null.
     */
    public int getAuthType() {
        // Only two multi-bit sets are accepted: {2, 3} returns 2, and {2, 3, 10} returns 10. Any
        // other set with two or more bits, such as {1, 8}, throws.
        if(this.allowedKeyManagement.cardinality() > 1) {
            if(this.allowedKeyManagement.get(2)) {
                if(this.allowedKeyManagement.cardinality() == 2 && this.allowedKeyManagement.get(3)) {
                    return 2;
                }

                if(this.allowedKeyManagement.cardinality() == 3 && this.allowedKeyManagement.get(3) && this.allowedKeyManagement.get(10)) {
                    return 10;
                }
            }

            throw new IllegalStateException("Invalid auth type set: " + this.allowedKeyManagement);
        } else if(this.allowedKeyManagement.get(1)) {
            return 1;
        } else if(this.allowedKeyManagement.get(4)) {
            return 4;
        } else if(this.allowedKeyManagement.get(2)) {
            return 2;
        } else if(this.allowedKeyManagement.get(3)) {
            return 3;
        } else if(this.allowedKeyManagement.get(8)) {
            return 8;
        } else if(this.allowedKeyManagement.get(9)) {
            return 9;
        } else if(this.allowedKeyManagement.get(10)) {
            return 10;
        } else if(this.allowedKeyManagement.get(13)) {
            return 13;
        } else if(this.allowedKeyManagement.get(14)) {
            return 14;
        } else if(this.allowedKeyManagement.get(17)) {
            return 17;
        } else {
            // Reached for an empty set, for bit 0 (NONE) alone, or for a single bit outside the
            // listed ones, such as 5 (OSEN).
            return 0;
        }
    }

    public ashy.earl.valberen.module.net.IpConfiguration getIpConfiguration() {
        return this.mIpConfiguration;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects always share a hash.
        return Objects.hash(this.SSID, this.networkId);
    }

    public boolean isPasspoint() {
        // TextUtils.isEmpty treats both null and "" as empty, so only a non-empty friendly name
        // marks the configuration as Passpoint.
        return !TextUtils.isEmpty(this.providerFriendlyName);
    }

    public boolean isSendDhcpHostnameEnabled() {
        return this.mIsSendDhcpHostnameEnabled;
    }

    public void setIpConfiguration(ashy.earl.valberen.module.net.IpConfiguration ipConfiguration) {
        this.mIpConfiguration = ipConfiguration;
    }

    /**
     * Overwrites all five BitSets from a security type code. Any value without a case below,
     * including WEP, WAPI and DPP, leaves all five sets empty.
     */
    public void setSecurityParams(int securityType) {
        // Clearing first stops bits from an earlier security type from surviving, which would
        // otherwise make getAuthType see several bits and throw.
        this.allowedKeyManagement.clear();
        this.allowedProtocols.clear();
        this.allowedAuthAlgorithms.clear();
        this.allowedPairwiseCiphers.clear();
        this.allowedGroupCiphers.clear();
        switch(securityType) {
            case SECURITY_TYPE_OPEN:
                // Key-management bit 0 is NONE in keyMgmtNames.
                this.allowedKeyManagement.set(0);
                this.allowedAuthAlgorithms.set(0);
                break;
            case SECURITY_TYPE_PSK:
                // Bit 1 is WPA_PSK, so getAuthType returns 1 for this setup.
                this.allowedKeyManagement.set(1);
                this.allowedProtocols.set(0);
                this.allowedProtocols.set(1);
                this.allowedAuthAlgorithms.set(0);
                this.allowedPairwiseCiphers.set(1);
                this.allowedPairwiseCiphers.set(2);
                this.allowedGroupCiphers.set(2);
                this.allowedGroupCiphers.set(3);
                this.allowedGroupCiphers.set(0);
                this.allowedGroupCiphers.set(1);
                break;
            case SECURITY_TYPE_EAP:
                // WPA_EAP and IEEE8021X, bits 2 and 3 in keyMgmtNames; 3 is the securityType
                // value itself.
                this.allowedKeyManagement.set(2);
                this.allowedKeyManagement.set(securityType);
                this.allowedProtocols.set(0);
                this.allowedProtocols.set(1);
                this.allowedAuthAlgorithms.set(0);
                this.allowedPairwiseCiphers.set(1);
                this.allowedPairwiseCiphers.set(2);
                this.allowedGroupCiphers.set(2);
                this.allowedGroupCiphers.set(3);
                this.allowedGroupCiphers.set(0);
                this.allowedGroupCiphers.set(1);
                break;
            case SECURITY_TYPE_SAE:
                // Bit 8 is SAE in keyMgmtNames.
                this.allowedKeyManagement.set(8);
                this.allowedProtocols.set(1);
                this.allowedAuthAlgorithms.set(0);
                this.allowedPairwiseCiphers.set(2);
                this.allowedPairwiseCiphers.set(5);
                this.allowedPairwiseCiphers.set(3);
                this.allowedGroupCiphers.set(3);
                this.allowedGroupCiphers.set(7);
                this.allowedGroupCiphers.set(5);
                break;
            case SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT:
                // Bit 10 is SUITE_B_192 in keyMgmtNames; getAuthType returns 10 for this single
                // bit.
                this.allowedKeyManagement.set(10);
                this.allowedProtocols.set(1);
                this.allowedAuthAlgorithms.set(0);
                this.allowedPairwiseCiphers.set(3);
                this.allowedGroupCiphers.set(5);
                break;
            case SECURITY_TYPE_OWE:
                // Bit 9 is OWE in keyMgmtNames.
                this.allowedKeyManagement.set(9);
                this.allowedProtocols.set(1);
                this.allowedAuthAlgorithms.set(0);
                this.allowedPairwiseCiphers.set(2);
                this.allowedPairwiseCiphers.set(5);
                this.allowedPairwiseCiphers.set(3);
                this.allowedGroupCiphers.set(3);
                this.allowedGroupCiphers.set(7);
                this.allowedGroupCiphers.set(5);
                break;
        }

    }

    public void setSendDhcpHostnameEnabled(boolean enabled) {
        this.mIsSendDhcpHostnameEnabled = enabled;
    }

    /**
     * Builds a new framework object instead of changing an existing one. The fields written depend
     * on SDK level: enums before LOLLIPOP, IP configuration from LOLLIPOP, creator UID and
     * provider name from M, creator name from N. meteredOverride, macRandomizationSetting,
     * carrierId, shared and the DHCP hostname flag are not written here.
     */
    public android.net.wifi.WifiConfiguration toAndroidConfig() {
        android.net.wifi.WifiConfiguration config = new android.net.wifi.WifiConfiguration();
        config.networkId = this.networkId;
        config.SSID = this.SSID;
        config.BSSID = this.BSSID;
        config.preSharedKey = this.preSharedKey;
        if(this.wepKeys != null) {
            config.wepKeys = new String[4];
            // Copies exactly four keys, so a non-null wepKeys must have at least four entries; a
            // Parcel-read array shorter than that makes arraycopy throw.
            System.arraycopy(this.wepKeys, 0, config.wepKeys, 0, 4);
        }

        config.wepTxKeyIndex = this.wepTxKeyIndex;
        config.priority = this.priority;
        config.hiddenSSID = this.hiddenSSID;
        if(this.allowedKeyManagement != null) {
            // Clones so that later changes to this object do not reach the returned framework
            // object.
            config.allowedKeyManagement = (BitSet)this.allowedKeyManagement.clone();
        }

        if(this.allowedProtocols != null) {
            config.allowedProtocols = (BitSet)this.allowedProtocols.clone();
        }

        if(this.allowedAuthAlgorithms != null) {
            config.allowedAuthAlgorithms = (BitSet)this.allowedAuthAlgorithms.clone();
        }

        if(this.allowedPairwiseCiphers != null) {
            config.allowedPairwiseCiphers = (BitSet)this.allowedPairwiseCiphers.clone();
        }

        if(this.allowedGroupCiphers != null) {
            config.allowedGroupCiphers = (BitSet)this.allowedGroupCiphers.clone();
        }

        if(this.enterpriseConfig != null) {
            config.enterpriseConfig = this.enterpriseConfig.toAndroidConfig();
        }

        // Writes by constant name, the reverse of the valueOf mapping in the framework-object
        // constructor.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && this.mIpConfiguration != null) {
            if(this.mIpConfiguration.ipAssignment != null) {
                sIpAssignment.setEnumByName(config, this.mIpConfiguration.ipAssignment.name());
            }

            if(this.mIpConfiguration.proxySettings != null) {
                sProxySettings.setEnumByName(config, this.mIpConfiguration.proxySettings.name());
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sCreatorName.set(config, this.creatorName);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sCreatorUid.set(config, this.creatorUid);
            // Sets the Passpoint friendly name through WifiCompat rather than by direct field
            // access.
            WifiCompat.setProviderFriendlyName(config, this.providerFriendlyName);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(this.mIpConfiguration != null) {
                // The module configuration is turned into a framework IpConfiguration and passed
                // in through the reflected setter.
                sSetIpConfiguration.invoke(config, this.mIpConfiguration.toAndroidConfig());
            }
        }

        return config;
    }

    /**
     * Gives a one-line summary ending in a newline; when a pre-shared key is present, a newline
     * comes right after the masked PSK. Requires allowedKeyManagement to be non-null.
     */
    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        if(this.networkId != -1) {
            sbuf.append("ID: ").append(this.networkId).append(" ");
        }

        if(this.SSID != null) {
            sbuf.append("SSID: ").append(this.SSID).append(" ");
        }

        if(this.BSSID != null) {
            sbuf.append("BSSID: ").append(this.BSSID).append(" ");
        }

        if(this.preSharedKey != null) {
            // Only the presence of a key is shown, never its value.
            sbuf.append("PSK: ").append("*").append("\n");
        }

        sbuf.append("KeyMgmt:");

        // length() is the highest set bit plus one, so every set bit is visited. For {1, 8} the
        // output is "KeyMgmt: WPA_PSK SAE"; a bit at 18 or above prints "??".
        for(int k = 0; k < this.allowedKeyManagement.length(); ++k) {
            if(this.allowedKeyManagement.get(k)) {
                sbuf.append(" ");
                if(k < KeyMgmt.keyMgmtNames.length) {
                    sbuf.append(KeyMgmt.keyMgmtNames[k]);
                } else {
                    sbuf.append("??");
                }
            }
        }

        sbuf.append('\n');
        return sbuf.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field IDs written here must match the cases in the Parcel constructor; adding a
        // field means giving it a new ID in both places. Strings, arrays and parcelables go
        // through the ParcelWriter calls even when null.
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, this.networkId);
        ParcelWriter.writeString(dest, 2, this.SSID);
        ParcelWriter.writeString(dest, 3, this.BSSID);
        ParcelWriter.writeString(dest, 4, this.preSharedKey);
        ParcelWriter.writeStringArray(dest, 5, this.wepKeys);
        ParcelWriter.writeInt(dest, 6, this.wepTxKeyIndex);
        ParcelWriter.writeBoolean(dest, 7, this.hiddenSSID);
        // A null set is passed on as a null array, which the reader turns back into an empty
        // BitSet.
        byte[] bytes = this.allowedKeyManagement != null?this.allowedKeyManagement.toByteArray():null;
        ParcelWriter.writeByteArray(dest, 8, bytes);
        bytes = this.allowedProtocols != null?this.allowedProtocols.toByteArray():null;
        ParcelWriter.writeByteArray(dest, 9, bytes);
        bytes = this.allowedAuthAlgorithms != null?this.allowedAuthAlgorithms.toByteArray():null;
        ParcelWriter.writeByteArray(dest, 10, bytes);
        bytes = this.allowedPairwiseCiphers != null?this.allowedPairwiseCiphers.toByteArray():null;
        ParcelWriter.writeByteArray(dest, 11, bytes);
        bytes = this.allowedGroupCiphers != null?this.allowedGroupCiphers.toByteArray():null;
        ParcelWriter.writeByteArray(dest, 12, bytes);
        ParcelWriter.writeParcelable(dest, 13, this.enterpriseConfig, flags);
        ParcelWriter.writeParcelable(dest, 14, this.mIpConfiguration, flags);
        ParcelWriter.writeInt(dest, 16, this.priority);
        ParcelWriter.writeString(dest, 17, this.providerFriendlyName);
        ParcelWriter.writeInt(dest, 18, this.meteredOverride);
        ParcelWriter.writeInt(dest, 19, this.macRandomizationSetting);
        ParcelWriter.writeInt(dest, 20, this.carrierId);
        ParcelWriter.writeInt(dest, 21, this.creatorUid);
        ParcelWriter.writeString(dest, 22, this.creatorName);
        ParcelWriter.writeBoolean(dest, 23, this.mIsSendDhcpHostnameEnabled);
        // Closes the object header begun at headerStart, which gives the reader the end position
        // its final check compares against.
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }

    /**
     * Names indexed by key-management bit position; toString and the bit choices in
     * setSecurityParams and getAuthType follow this order.
     */
    public abstract static class KeyMgmt {
        public static final String[] keyMgmtNames = new String[]{"NONE", "WPA_PSK", "WPA_EAP", "IEEE8021X", "WPA2_PSK", "OSEN", "FT_PSK", "FT_EAP", "SAE", "OWE", "SUITE_B_192", "WPA_PSK_SHA256", "WPA_EAP_SHA256", "WAPI_PSK", "WAPI_CERT", "FILS_SHA256", "FILS_SHA384", "DPP"};
    }
}
