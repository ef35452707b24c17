/*
 * Builds and reads the byte payloads for the call messages. Each message type has a parseContent
 * that writes fields into a little-endian buffer and a parseToStruct that reads them back in
 * exactly the same order. The private helpers are shared by all three types. For example, a 2305
 * request with two other participants is 32*2 + 12 + 2*64 = 204 bytes, and a 2306 response is
 * always 4 + 32 = 36 bytes.
 */
package com.tutk.mediasdk.custom.command;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * IOCTRL payloads of the call protocol: 2304 call end, 2305 call request, 2306 call response.
 * Ints are little-endian, strings are fixed 32-byte zero-padded fields, so byte 0 of a 2306
 * payload is the answer.
 */
public class CustomCommand {

    /**
     * Byte width of every string field, both on write and on read.
     */
    private static final int STRING_SIZE = 32;

    private static void putString(ByteBuffer buffer, String value) {
        byte[] field = new byte[STRING_SIZE];
        // A null string becomes 32 zero bytes, which reads back as "".
        if (value != null) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // UTF-8 bytes beyond 32 are cut off. A string of exactly 32 bytes leaves no
            // terminating zero, which getString allows for.
            System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, STRING_SIZE));
        }
        buffer.put(field);
    }

    private static String getString(ByteBuffer buffer) {
        byte[] field = new byte[STRING_SIZE];
        buffer.get(field);
        int length = 0;
        while (length < STRING_SIZE && field[length] != 0) length++;
        return new String(field, 0, length, StandardCharsets.UTF_8);
    }

    private static ByteBuffer allocate(int size) {
        // The buffer's size is exact, so array() returns the payload with no spare bytes.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * One participant of a call: its account ID and device UID.
     */
    public static class StructAccountInfo implements Parcelable {
        public String UID;
        public String ID;

        public StructAccountInfo() {
        }

        protected StructAccountInfo(Parcel in) {
            // Must read in the same order writeToParcel writes: UID, then ID.
            UID = in.readString();
            ID = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(UID);
            dest.writeString(ID);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<StructAccountInfo> CREATOR = new Creator<StructAccountInfo>() {
            @Override
            public StructAccountInfo createFromParcel(Parcel in) {
                return new StructAccountInfo(in);
            }

            @Override
            public StructAccountInfo[] newArray(int size) {
                return new StructAccountInfo[size];
            }
        };
    }

    /**
     * 2305: myID, myUID, int callType (1 double), int invited (1 join), int count, count x (UID, ID).
     */
    public static class SMsgAVIoctrlCallReq {

        public static byte[] parseContent(String myID, String myUID, int callType, int invited, List<StructAccountInfo> otherUID) {
            // A null list is sent as a count of 0 with no entries.
            int count = otherUID == null ? 0 : otherUID.size();
            ByteBuffer buffer = allocate(STRING_SIZE * 2 + 12 + count * STRING_SIZE * 2);
            putString(buffer, myID);
            putString(buffer, myUID);
            buffer.putInt(callType);
            buffer.putInt(invited);
            buffer.putInt(count);
            for (int i = 0; i < count; i++) {
                // Each entry is written UID first, then ID. parseToStruct reads them in that
                // order.
                putString(buffer, otherUID.get(i).UID);
                putString(buffer, otherUID.get(i).ID);
            }
            return buffer.array();
        }

        public static Struct parseToStruct(byte[] data) {
            ByteBuffer buffer = wrap(data);
            Struct struct = new Struct();
            struct.myID = getString(buffer);
            struct.myUID = getString(buffer);
            struct.callType = buffer.getInt();
            struct.invited = buffer.getInt();
            // The count comes from the data itself. If the array is shorter than it claims,
            // getString throws BufferUnderflowException.
            int count = buffer.getInt();
            for (int i = 0; i < count; i++) {
                StructAccountInfo info = new StructAccountInfo();
                info.UID = getString(buffer);
                info.ID = getString(buffer);
                struct.otherUID.add(info);
            }
            return struct;
        }

        public static class Struct {
            public String myID;
            public String myUID;
            public int callType;
            public int invited;
            public ArrayList<StructAccountInfo> otherUID = new ArrayList<>();
        }
    }

    /**
     * 2306: int answer (1 accept, 0 reject), myID.
     */
    public static class SMsgAVIoctrlCallResp {

        public static byte[] parseContent(int answer, String myID) {
            ByteBuffer buffer = allocate(4 + STRING_SIZE);
            buffer.putInt(answer);
            putString(buffer, myID);
            return buffer.array();
        }

        /**
         * Data shorter than 36 bytes throws BufferUnderflowException.
         */
        public static Struct parseToStruct(byte[] data) {
            ByteBuffer buffer = wrap(data);
            Struct struct = new Struct();
            struct.answer = buffer.getInt();
            struct.myID = getString(buffer);
            return struct;
        }

        public static class Struct {
            public int answer;
            public String myID;
        }
    }

    /**
     * 2304: myID.
     */
    public static class SMsgAVIoctrlCallEnd {
        public String myID;

        public static byte[] parseContent(String myID) {
            ByteBuffer buffer = allocate(STRING_SIZE);
            putString(buffer, myID);
            return buffer.array();
        }

        public static SMsgAVIoctrlCallEnd parseToStruct(byte[] data) {
            SMsgAVIoctrlCallEnd callEnd = new SMsgAVIoctrlCallEnd();
            // Reads only the first 32 bytes, so any extra bytes in data are ignored.
            callEnd.myID = getString(wrap(data));
            return callEnd;
        }
    }
}
