package parcel;

import android.os.Parcel;
import android.os.Parcelable;

// Reads the field-tagged parcel format that ParcelWriter writes
public final class ParcelReader {

    private interface ValueReader<T> {
        T read(Parcel in);
    }

    // The position did not land on the end of the object's payload
    public static class ParseException extends RuntimeException {

        public ParseException(int end, Parcel in) {
            super("Parcel position " + in.dataPosition() + " is not the object's end " + end);
        }
    }

    private ParcelReader() {
    }

    // Returns the position just past the object's payload
    public static int validateObjectHeader(Parcel in) {
        int size = in.readInt();
        return in.dataPosition() + size;
    }

    // Returns the header of the next field, which the field's reader then takes
    public static int readHeader(Parcel in) {
        return in.readInt();
    }

    public static int getFieldId(int header) {
        return header;
    }

    // Reads a field's value, null when it has none, and moves to the field's end
    private static <T> T readField(Parcel in, ValueReader<T> reader) {
        int end = validateObjectHeader(in);
        T value = in.dataPosition() < end ? reader.read(in) : null;
        in.setDataPosition(end);
        return value;
    }

    public static void skipUnknownField(Parcel in, int header) {
        in.setDataPosition(validateObjectHeader(in));
    }

    public static int readInt(Parcel in, int header) {
        return readField(in, Parcel::readInt);
    }

    public static boolean readBoolean(Parcel in, int header) {
        return readInt(in, header) != 0;
    }

    public static String createString(Parcel in, int header) {
        return readField(in, Parcel::readString);
    }

    public static String[] createStringArray(Parcel in, int header) {
        return readField(in, Parcel::createStringArray);
    }

    public static byte[] createByteArray(Parcel in, int header) {
        return readField(in, Parcel::createByteArray);
    }

    public static <T extends Parcelable> T createParcelable(Parcel in, int header,
            Parcelable.Creator<T> creator) {
        return readField(in, creator::createFromParcel);
    }
}
