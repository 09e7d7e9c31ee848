/*
 * Converts between this class and the framework's hidden IpConfiguration by enum constant name, in
 * both directions, and across binder calls through the ParcelWriter/ParcelReader field format. On
 * the wire the two settings are string fields 1 and 2, each holding the constant's name.
 */
package ashy.earl.valberen.module.net;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;
import parcel.ParcelWriter;

// Parcelable copy of the framework's hidden android.net.IpConfiguration: how the address and the
// proxy are set. The enum constants carry the framework's names.
public class IpConfiguration implements Parcelable {

    public enum IpAssignment {
        STATIC,
        DHCP,
        UNASSIGNED
    }

    public enum ProxySettings {
        NONE,
        STATIC,
        UNASSIGNED,
        PAC
    }

    public static final Parcelable.Creator<IpConfiguration> CREATOR =
            new Parcelable.Creator<IpConfiguration>() {
                @Override
                public IpConfiguration createFromParcel(Parcel in) {
                    return new IpConfiguration(in);
                }

                @Override
                public IpConfiguration[] newArray(int size) {
                    return new IpConfiguration[size];
                }
            };

    public IpAssignment ipAssignment;
    public ProxySettings proxySettings;

    public IpConfiguration() {
        ipAssignment = IpAssignment.UNASSIGNED;
        proxySettings = ProxySettings.UNASSIGNED;
    }

    public IpConfiguration(IpConfiguration source) {
        ipAssignment = source.ipAssignment;
        proxySettings = source.proxySettings;
    }

    /**
     * valueOf throws IllegalArgumentException when the framework returns a constant that this enum
     * lacks.
     */
    public IpConfiguration(android.net.IpConfiguration source) {
        ipAssignment = IpAssignment.valueOf(source.getIpAssignment().name());
        proxySettings = ProxySettings.valueOf(source.getProxySettings().name());
    }

    /**
     * Fields may arrive in any order, and unknown ids are skipped. Because this constructor
     * doesn't run the defaults of the no-argument one, a missing field stays null, not UNASSIGNED.
     */
    private IpConfiguration(Parcel in) {
        int end = ParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < end) {
            int header = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    ipAssignment = IpAssignment.valueOf(ParcelReader.createString(in, header));
                    break;
                case 2:
                    proxySettings = ProxySettings.valueOf(ParcelReader.createString(in, header));
                    break;
                default:
                    ParcelReader.skipUnknownField(in, header);
            }
        }
        // A field whose size runs past the object's end leaves the position beyond end, and that
        // is rejected here.
        if (in.dataPosition() != end) {
            throw new ParcelReader.ParseException(end, in);
        }
    }

    /**
     * Builds a new framework object by name mapping, for example DHCP maps to the framework's
     * IpAssignment.DHCP.
     */
    public android.net.IpConfiguration toAndroidConfig() {
        android.net.IpConfiguration config = new android.net.IpConfiguration();
        config.setIpAssignment(android.net.IpConfiguration.IpAssignment.valueOf(ipAssignment.name()));
        config.setProxySettings(
                android.net.IpConfiguration.ProxySettings.valueOf(proxySettings.name()));
        return config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a size placeholder, both fields, then fills in the payload's size.
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, ipAssignment.name());
        ParcelWriter.writeString(dest, 2, proxySettings.name());
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
