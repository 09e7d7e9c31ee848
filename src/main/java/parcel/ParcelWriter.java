package parcel;

import android.os.Parcel;
import android.os.Parcelable;

// Writes the field-tagged parcel format that ParcelReader reads. An object is a header holding
// its payload's size, then its fields; a field is its id, then its own size and value. A null
// value is a field with no value.
public final class ParcelWriter {

    private interface ValueWriter<T> {
        void write(Parcel dest, T value);
    }

    private ParcelWriter() {
    }

    // Returns the header's position, for finishObjectHeader
    public static int beginObjectHeader(Parcel dest) {
        int headerStart = dest.dataPosition();
        dest.writeInt(0);
        return headerStart;
    }

    // Fills in the size of all written since beginObjectHeader
    public static void finishObjectHeader(Parcel dest, int headerStart) {
        int end = dest.dataPosition();
        dest.setDataPosition(headerStart);
        dest.writeInt(end - headerStart - 4);
        dest.setDataPosition(end);
    }

    private static <T> void writeField(Parcel dest, int id, T value, ValueWriter<T> writer) {
        dest.writeInt(id);
        int headerStart = beginObjectHeader(dest);
        if (value != null) {
            writer.write(dest, value);
        }
        finishObjectHeader(dest, headerStart);
    }

    public static void writeInt(Parcel dest, int id, int value) {
        writeField(dest, id, value, Parcel::writeInt);
    }

    public static void writeBoolean(Parcel dest, int id, boolean value) {
        writeInt(dest, id, value ? 1 : 0);
    }

    public static void writeString(Parcel dest, int id, String value) {
        writeField(dest, id, value, Parcel::writeString);
    }

    public static void writeStringArray(Parcel dest, int id, String[] value) {
        writeField(dest, id, value, Parcel::writeStringArray);
    }

    public static void writeByteArray(Parcel dest, int id, byte[] value) {
        writeField(dest, id, value, Parcel::writeByteArray);
    }

    public static void writeParcelable(Parcel dest, int id, Parcelable value, final int flags) {
        writeField(dest, id, value, (parcel, parcelable) -> parcelable.writeToParcel(parcel, flags));
    }
}
