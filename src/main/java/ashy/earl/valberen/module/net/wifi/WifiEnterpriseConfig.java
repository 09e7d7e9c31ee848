/*
 * Carries a Wi-Fi enterprise configuration across binder calls. It copies the framework object's
 * EAP method, phase-2 method, identities and password, writes them as tagged fields 1 to 5, and
 * rebuilds a framework object through toAndroidConfig.
 */
package ashy.earl.valberen.module.net.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;
import parcel.ParcelWriter;

// Parcelable copy of android.net.wifi.WifiEnterpriseConfig: the EAP method and credentials
public class WifiEnterpriseConfig implements Parcelable {
    // android.net.wifi.WifiEnterpriseConfig.Eap.NONE and Phase2.NONE
    public static final int EAP_NONE = -1;
    public static final int PHASE2_NONE = 0;

    public static final Parcelable.Creator<WifiEnterpriseConfig> CREATOR =
            new Parcelable.Creator<WifiEnterpriseConfig>() {
                @Override
                public WifiEnterpriseConfig createFromParcel(Parcel in) {
                    return new WifiEnterpriseConfig(in);
                }

                @Override
                public WifiEnterpriseConfig[] newArray(int size) {
                    return new WifiEnterpriseConfig[size];
                }
            };

    /**
     * Defaults to EAP_NONE, so a new or partly parsed config skips setEapMethod in
     * toAndroidConfig.
     */
    public int eapMethod = EAP_NONE;
    public int phase2Method = PHASE2_NONE;
    public String identity;
    public String anonymousIdentity;
    public String password;

    public WifiEnterpriseConfig() {
    }

    public WifiEnterpriseConfig(WifiEnterpriseConfig source) {
        eapMethod = source.eapMethod;
        phase2Method = source.phase2Method;
        identity = source.identity;
        anonymousIdentity = source.anonymousIdentity;
        password = source.password;
    }

    public WifiEnterpriseConfig(android.net.wifi.WifiEnterpriseConfig source) {
        eapMethod = source.getEapMethod();
        phase2Method = source.getPhase2Method();
        identity = source.getIdentity();
        anonymousIdentity = source.getAnonymousIdentity();
        password = source.getPassword();
    }

    /**
     * The field initializers run before this body, so a missing field keeps EAP_NONE, PHASE2_NONE
     * or null. Unknown ids are skipped, and a final position that is not end throws
     * ParseException.
     */
    private WifiEnterpriseConfig(Parcel in) {
        int end = ParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < end) {
            int header = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    eapMethod = ParcelReader.readInt(in, header);
                    break;
                case 2:
                    phase2Method = ParcelReader.readInt(in, header);
                    break;
                case 3:
                    identity = ParcelReader.createString(in, header);
                    break;
                case 4:
                    anonymousIdentity = ParcelReader.createString(in, header);
                    break;
                case 5:
                    password = ParcelReader.createString(in, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(in, header);
            }
        }
        if (in.dataPosition() != end) {
            throw new ParcelReader.ParseException(end, in);
        }
    }

    public android.net.wifi.WifiEnterpriseConfig toAndroidConfig() {
        android.net.wifi.WifiEnterpriseConfig config = new android.net.wifi.WifiEnterpriseConfig();
        // The framework rejects NONE as an EAP method: a config without one stays at its default
        if (eapMethod != EAP_NONE) {
            config.setEapMethod(eapMethod);
        }
        // Set even when it is PHASE2_NONE (0); the string fields are passed even when null.
        config.setPhase2Method(phase2Method);
        config.setIdentity(identity);
        config.setAnonymousIdentity(anonymousIdentity);
        config.setPassword(password);
        return config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string is written as a field with an empty value, which readField turns back into
        // null. So identity == null round-trips as null.
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, eapMethod);
        ParcelWriter.writeInt(dest, 2, phase2Method);
        ParcelWriter.writeString(dest, 3, identity);
        ParcelWriter.writeString(dest, 4, anonymousIdentity);
        ParcelWriter.writeString(dest, 5, password);
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
