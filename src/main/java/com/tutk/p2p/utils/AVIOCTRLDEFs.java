package com.tutk.p2p.utils;

/**
 * IOCtrl types and payloads of the AV channel.
 */
public class AVIOCTRLDEFs {

    /** asks the other side to start / stop sending audio */
    public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x300;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x301;

    /** payload of the stream start / stop requests: channel (LE int) + 4 reserved bytes */
    public static class SMsgAVIoctrlAVStream {
        public static byte[] parseContent(int channel) {
            // Bytes 4..7 stay zero as the reserved part.
            byte[] result = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
            return result;
        }
    }

    /**
     * 16-byte frame info: [0..1] codec id LE, [2] flags (1 = key frame), [3] camera index, [4] online number,
     * [12..15] timestamp LE int.
     */
    public static class SFrameInfo {
        public static byte[] parseContent(short codec_id, byte flags, byte cam_index, byte onlineNum, long timestamp) {
            byte[] result = new byte[16];
            // Low byte first: codec 0x004E is written as 4E 00.
            result[0] = (byte) codec_id;
            result[1] = (byte) (codec_id >>> 8);
            result[2] = flags;
            result[3] = cam_index;
            result[4] = onlineNum;
            // Only the low 32 bits of the timestamp are kept: 0x1_0000_0005 is written as 05 00 00
            // 00. Bytes 5..11 stay zero.
            System.arraycopy(Packet.intToByteArray_Little((int) timestamp), 0, result, 12, 4);
            return result;
        }
    }
}
