/*
 * Gathers codec constants and device queries for the media library. getEncodeSupport picks an
 * encoding mode by first checking the static ENCODE_LIST of brands and models that
 * addSoftEncodeSupport fills, then scanning MediaCodecList for Qualcomm encoders.
 * getVideoSupportDecodeMax and getVideoSupportEncodeMax read limits from the system
 * media_codecs.xml through readXML, while isSupportDecode and isSupportEncode ask only
 * MediaCodecList. The remaining methods map mime types and audio codec ids to library ids and
 * buffer sizes.
 */
package com.tutk.libTUTKMedia.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Xml;

import com.tutk.libTUTKMedia.obj.EncodeSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class MediaCodecUtils {

    private static final String TAG = "MediaCodecUtils";

    public static final String DECODE_HEVC_CPU_QCOM = "OMX.qcom.video.decoder.hevc";

    public static final String DECODE_HEVC_CPU_GOOGLE = "OMX.google.hevc.decoder";

    public static final String ENCODE_H264_CPU_GOOGLE = "OMX.google.h264.encoder";

    public static final String ENCODE_H264_CPU_QCOM = "OMX.qcom.video.encoder.avc";

    public static final String ENCODE_H264_CPU_TOPAZ = "OMX.IMG.TOPAZ.VIDEO.Encoder";

    public static final String ENCODE_H264_CPU_EXYNOS = "OMX.Exynos.AVC.Encoder";

    public static final String ENCODE_H264_CPU_MTK = "OMX.MTK.VIDEO.ENCODER.AVC";

    public static final String ENCODE_HEVC_CPU_QCOM = "OMX.qcom.video.encoder.hevc";

    public static final String MEDIA_CODEC_H264 = "video/avc";

    public static final String MEDIA_CODEC_HEVC = "video/hevc";

    /**
     * Library video codec ids; getVideoID returns only the H264 and HEVC values.
     */
    public static final int TUTK_VIDEO_MPEG4   = 76;
    public static final int TUTK_VIDEO_H263    = 77;
    public static final int TUTK_VIDEO_H264    = 78;
    public static final int TUTK_VIDEO_MJPEG   = 79;
    public static final int TUTK_VIDEO_HEVC    = 80;

    /**
     * Library audio codec ids, switched on by getEncodeAudioInputBufferSize.
     */
    public static final int TUTK_AUDIO_AAC_RAW  = 134;
    public static final int TUTK_AUDIO_AAC_ADTS = 135;
    public static final int TUTK_AUDIO_AAC_LATM = 136;
    public static final int TUTK_AUDIO_G711U    = 137;
    public static final int TUTK_AUDIO_G711A    = 138;
    public static final int TUTK_AUDIO_ADPCM    = 139;
    public static final int TUTK_AUDIO_PCM      = 140;
    public static final int TUTK_AUDIO_SPEEX    = 141;
    public static final int TUTK_AUDIO_MP3      = 142;
    public static final int TUTK_AUDIO_G726     = 143;

    public static final int TUTK_AUDIO_SAMPLE_RATE_8K   = 8000;
    public static final int TUTK_AUDIO_SAMPLE_RATE_11K  = 11000;
    public static final int TUTK_AUDIO_SAMPLE_RATE_16K  = 16000;
    public static final int TUTK_AUDIO_SAMPLE_RATE_22K  = 22000;
    public static final int TUTK_AUDIO_SAMPLE_RATE_24K  = 24000;
    public static final int TUTK_AUDIO_SAMPLE_RATE_32K  = 32000;
    public static final int TUTK_AUDIO_SAMPLE_RATE_44K  = 44000;
    public static final int TUTK_AUDIO_SAMPLE_RATE_48K  = 48000;

    public static final int TUTK_AUDIO_BIT_16 = 16;
    public static final int TUTK_AUDIO_BIT_8 = 8;

    public static final int TUTK_AUDIO_CHANNEL_MONO = 0;
    public static final int TUTK_AUDIO_CHANNEL_STERO = 1;

    public static final int SCALE_ASPECT = 0;   //keep aspect ratio
    public static final int SCALE_ASPECT_FILL = 1;  //fill entire screen

    /**
     * Results of getEncodeSupport: ENCODE_SOFT for a listed brand or model, ENCODE_QCOM when a
     * Qualcomm encoder handles the mime type, ENCODE_NORMAL otherwise.
     */
    public static final int ENCODE_QCOM = 0;
    public static final int ENCODE_NORMAL = 1;
    public static final int ENCODE_SOFT = 2;

    public static final int[] PREVIEW_RESOLUTION_LOW = {320,240};
    public static final int[] PREVIEW_RESOLUTION_MIDDLE = {640,480};
    public static final int[] PREVIEW_RESOLUTION_HIGH = {1280,720};

    public static final float PREVIEW_BITRATE_LOWEST = 0.25f;
    public static final float PREVIEW_BITRATE_LOW = 0.5f;
    public static final float PREVIEW_BITRATE_MIDDLE = 1.0f;
    public static final float PREVIEW_BITRATE_HIGH = 2.0f;
    public static final float PREVIEW_BITRATE_HIGHEST = 4.0f;

    public static final int PREVIEW_FPS_LOWEST = 10;
    public static final int PREVIEW_FPS_LOW = 15;
    public static final int PREVIEW_FPS_MIDDLE = 20;
    public static final int PREVIEW_FPS_HIGH = 25;
    public static final int PREVIEW_FPS_HIGHEST = 30;

    public static final int PREVIEW_GOP_HIGH = 1;
    public static final int PREVIEW_GOP_MIDDLE = 2;
    public static final int PREVIEW_GOP_LOW = 3;

    /**
     * Input buffer sizes in bytes returned by getEncodeAudioInputBufferSize, where the AAC and MP3
     * sizes are doubled for any rate other than 8000.
     */
    public static final int AUDIO_ENCODE_AAC_IN =  320;
    public static final int AUDIO_ENCODE_ADPCM_IN = 1280;
    public static final int AUDIO_ENCODE_PCM_IN = 512;
    public static final int AUDIO_ENCODE_SPEEX_IN = 320;
    public static final int AUDIO_ENCODE_MP3_IN = 320;
    public static final int AUDIO_ENCODE_G7XX_IN = 320;

    /**
     * Element and attribute names that readXML matches case-insensitively.
     */
    private static final String XML_ENCODERS  = "Encoders";
    private static final String XML_DECODERS  = "Decoders";
    private static final String XML_MEDIACODEC = "MediaCodec";
    private static final String XML_TYPE = "type";
    private static final String XML_LIMIT = "Limit";
    private static final String XML_MAX = "max";

    /**
     * Shared, mutable brand list read by getEncodeSupport and extended by addSoftEncodeSupport;
     * brands are kept lowercase so they compare with the lowercased Build values.
     */
    private static final ArrayList<EncodeSettings> ENCODE_LIST = new ArrayList<>();

    static {
        // A null model is added as a list entry, which getEncodeSupport takes as every model of
        // the brand.
        ENCODE_LIST.add(new EncodeSettings("allwinner",null));
    }

    /**
     * Registers a brand, and optionally a model, to force ENCODE_SOFT, and returns the shared list
     * itself. modelList is stored as one string, not split. A known brand gets the model appended
     * once, a new brand gets a new entry, and a null model marks the whole brand. Example:
     * ("Brand","M1") adds entry brand with [m1], and a device reporting brand BRAND and model M1
     * then matches.
     */
    public static ArrayList<EncodeSettings> addSoftEncodeSupport(String brand,String modelList){
        MediaLogUtils.i(TAG, "addEncodeSupport brand = " + brand + " modelList = " + modelList);
        // A null brand changes nothing; the list is returned as is.
        if (brand == null) {
            return ENCODE_LIST;
        }
        // Lowercased here because getEncodeSupport lowercases Build.BRAND and Build.MODEL before
        // comparing.
        brand = brand.toLowerCase();
        if(modelList!=null) {
            modelList = modelList.toLowerCase();
        }
        for(int i = 0 ; i < ENCODE_LIST.size() ; i++){
            EncodeSettings encodeSettings = ENCODE_LIST.get(i);
            if(encodeSettings.mBrand.equals(brand)){
                // Only the first entry for the brand is updated before returning, so this method
                // never gives a brand a second entry.
                if (!encodeSettings.modeList.contains(modelList)){
                    encodeSettings.modeList.add(modelList);
                }
                return ENCODE_LIST;
            }
        }
        ENCODE_LIST.add(new EncodeSettings(brand,modelList));
        return ENCODE_LIST;
    }

    /**
     * The brand check ignores mimeType; only the MediaCodecList scan uses it, matching
     * case-insensitively.
     */
    public static int getEncodeSupport(String mimeType){
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        for(int i = 0 ; i < ENCODE_LIST.size() ; i++){
            EncodeSettings encodeSettings = ENCODE_LIST.get(i);
            // An empty model list or a null model means every model of the brand.
            if(encodeSettings.mBrand.equals(brand) && (encodeSettings.modeList.size() == 0 || encodeSettings.modeList.contains(null) || encodeSettings.modeList.contains(model))){
                return ENCODE_SOFT;
            }
        }
        // The first encoder that lists mimeType and carries one of the two Qualcomm names ends the
        // scan with ENCODE_QCOM.
        int numCodecs = MediaCodecList.getCodecCount();
        for(int i=0;i<numCodecs;i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if(codecInfo.isEncoder()){
                String[] types = codecInfo.getSupportedTypes();
                for(int j = 0 ; j < types.length ; j++){
                    String type =  types[j];
                    if(type.equalsIgnoreCase(mimeType)){
                        if(codecInfo.getName().equals(ENCODE_H264_CPU_QCOM)
                                || codecInfo.getName().equals(ENCODE_HEVC_CPU_QCOM)){
                            return ENCODE_QCOM;
                        }
                    }
                }
            }
        }
        // Reached when the brand is not listed and no Qualcomm encoder matched, including when
        // mimeType is null.
        return ENCODE_NORMAL;
    }

    /**
     * Matches exactly and case-sensitively; any other type returns 0, and a null mimeType throws
     * NullPointerException, as any switch on a null String does.
     */
    public static int getVideoID(String mimeType){
        switch (mimeType) {
            case MEDIA_CODEC_H264:
                return TUTK_VIDEO_H264;
            case MEDIA_CODEC_HEVC:
                return TUTK_VIDEO_HEVC;
        }
        return 0;
    }

    /**
     * Reads the fixed system codec list file; if it cannot be opened, returns null without
     * parsing. readXML closes the stream.
     */
    public static String getVideoSupportDecodeMax(String mimeType){
        File xml = new File("/system/etc/media_codecs.xml");
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(xml);
        } catch (Exception e) {
            e.printStackTrace();
            inputStream = null;
        }
        if(inputStream!=null)
            return readXML(inputStream,mimeType,XML_DECODERS);
        return null;
    }

    /**
     * Same as the decode variant, but searches the Encoders section.
     */
    public static String getVideoSupportEncodeMax(String mimeType){
        File xml = new File("/system/etc/media_codecs.xml");
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(xml);
        } catch (Exception e) {
            e.printStackTrace();
            inputStream = null;
        }
        if(inputStream!=null)
            return readXML(inputStream,mimeType,XML_ENCODERS);
        return null;
    }

    /**
     * Uses case-sensitive equals, unlike getEncodeSupport, so a type differing only in case is
     * reported unsupported.
     */
    public static boolean isSupportDecode(String mimeType){
        int numCodecs = MediaCodecList.getCodecCount();
        for(int i=0;i<numCodecs;i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if(!codecInfo.isEncoder()){
                String[] types = codecInfo.getSupportedTypes();
                for(String type : types ){
                    if(type.equals(mimeType)){
                        MediaLogUtils.w(TAG, "isSupportDecode mimeType = " + mimeType + " codecInfo = " +codecInfo.getName());
                        return true;
                    }
                }
            }
        }
        MediaLogUtils.e(TAG, "isSupportDecode mimeType = " + mimeType + " no support! ");
        return false;
    }

    public static boolean isSupportEncode(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for(int i=0;i<numCodecs;i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if(codecInfo.isEncoder()){
                String[] types = codecInfo.getSupportedTypes();
                for(String type : types ){
                    if(type.equals(mimeType)){
                        MediaLogUtils.w(TAG, "isSupportEncode mimeType = " + mimeType + " codecInfo = " +codecInfo.getName());
                        return true;
                    }
                }
            }
        }
        MediaLogUtils.e(TAG, "isSupportEncode mimeType = " + mimeType + " no support! ");
        return false;
    }

    /**
     * Logs every encoder and decoder listing mimeType, ignoring case; nothing is printed unless
     * debug mode is on, since MediaLogUtils gates all output.
     */
    public static void printfMediaCodec(String mimeType){
        MediaLogUtils.e(TAG, "printfMediaCodec mimeType = " + mimeType);
        int numCodecs = MediaCodecList.getCodecCount();
        for(int i=0;i<numCodecs;i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String[] types = codecInfo.getSupportedTypes();
            for(String type : types ){
                if(type.equalsIgnoreCase(mimeType)){
                    MediaLogUtils.e(TAG, "printfMediaCodec codec = " + codecInfo.getName());
                }
            }
        }
    }

    /**
     * Flags are set when Encoders or Decoders opens and when a matching MediaCodec is seen, and
     * cleared when that element closes, so only a Limit inside the matching codec of the
     * requested section is returned.
     */
    private static String readXML(InputStream inputStream,String mimeType,String section){
        // Trace for section Decoders and type video/avc: the Decoders start tag sets inSection, a
        // MediaCodec with type video/avc sets found, and the first Limit before that codec closes
        // returns its max attribute, whatever its name attribute is.
        boolean found = false;
        boolean inSection = false;
        String supportMax = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType!= XmlPullParser.END_DOCUMENT) {
                // Text and other non-tag events give a null name, and equalsIgnoreCase(null) is
                // false, so they never change the flags.
                final String name = parser.getName();
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (section.equalsIgnoreCase(name)){
                            inSection = true;
                            // Advancing here and continuing skips the parser.next() at the loop
                            // end; without the continue, one event would be skipped.
                            eventType = parser.next();
                            continue;
                        }
                        if(XML_MEDIACODEC.equalsIgnoreCase(name) && inSection){
                            // A MediaCodec outside the requested section is ignored, so an encoder
                            // entry cannot answer a decoder query.
                            if (mimeType.equalsIgnoreCase(parser.getAttributeValue(null, XML_TYPE))) {
                                found = true;
                            }
                            eventType = parser.next();
                            continue;
                        }
                        if(XML_LIMIT.equalsIgnoreCase(name) && found){
                            supportMax =parser.getAttributeValue(null, XML_MAX);
                            MediaLogUtils.i(TAG, mimeType +" supportMax: " + supportMax);
                            // Returning from inside try still runs the finally block, which closes
                            // the stream.
                            return supportMax;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (section.equalsIgnoreCase(name)) inSection = false;
                        if (XML_MEDIACODEC.equalsIgnoreCase(name)) found = false;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(inputStream!=null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // supportMax is set only right before the early return, so this yields null when no
        // matching Limit exists or parsing throws.
        return supportMax;
    }

    /**
     * Calculate the buffer size allocated to Codec send audio data .
     * @param audioCodecId  -> TUTK_AUDIO_CODECS
     * @param tutkSampleRate -> TUTK_SAMPLERATE
     * @return input buffer size in bytes, or 0 for an unknown codec
     */
    public static int getEncodeAudioInputBufferSize(int audioCodecId,int tutkSampleRate){
        // Sample rate matters only for AAC and MP3: 8000 gives 320 bytes, any other value 640, for
        // example 16000 gives 640. Speex returns the AAC size, 320, and unknown ids return 0.
        switch (audioCodecId) {
            case TUTK_AUDIO_AAC_LATM:
            case TUTK_AUDIO_AAC_RAW:
            case TUTK_AUDIO_AAC_ADTS:
                if(tutkSampleRate == MediaCodecUtils.TUTK_AUDIO_SAMPLE_RATE_8K){
                    return AUDIO_ENCODE_AAC_IN;
                }
                return AUDIO_ENCODE_AAC_IN * 2;
            case TUTK_AUDIO_G711U:
            case TUTK_AUDIO_G711A:
            case TUTK_AUDIO_G726:
                return AUDIO_ENCODE_G7XX_IN;
            case TUTK_AUDIO_ADPCM:
                return AUDIO_ENCODE_ADPCM_IN  ;
            case TUTK_AUDIO_PCM:
                return AUDIO_ENCODE_PCM_IN;
            case TUTK_AUDIO_SPEEX:
                return AUDIO_ENCODE_AAC_IN;
            case TUTK_AUDIO_MP3:
                if(tutkSampleRate == MediaCodecUtils.TUTK_AUDIO_SAMPLE_RATE_8K){
                    return AUDIO_ENCODE_MP3_IN;
                }
                return AUDIO_ENCODE_MP3_IN * 2;
        }
        return 0;
    }
}
