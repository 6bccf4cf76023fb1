/*
 * Wraps encoder settings in stream parameters whose H.264 and AAC listeners copy each encoded
 * buffer into a byte array, log it at a throttled rate and, while saving is on, write it to files
 * under the root directory. BaseStreamParams owns the optional FileStream that both listeners
 * share. saveData swaps that FileStream and closes the old one's files, and each listener's
 * onRelease closes its own file. FileStream opens its files lazily on first write, naming each by
 * the current time to the millisecond plus the stream tag, so every new FileStream, or a reopen
 * after a close, starts a new file. The H.264 listener keeps the latest codec config and key frame
 * so that a file begun mid-stream still starts with them.
 */
package com.ralravex.cv200.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.camera.utils.Utils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.SlowLogControl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StreamParamsUtils {
    private final String cameraId;
    /**
     * Parent of the "h264" and "aac" folders that FileStream creates on demand.
     */
    private final File rootFile;
    /**
     * Ready-made stream for PARAMS_640_360 with a null suffix and saving off; call saveData(true)
     * on it to start writing files.
     */
    public BaseStreamParams stream640_360;

    public StreamParamsUtils(String cameraId, File rootFile) {
        this.cameraId = cameraId;
        this.rootFile = rootFile;
        this.stream640_360 = new BaseStreamParams(EncoderParamsUtils.PARAMS_640_360, null, false);
    }


    /**
     * Holds the two lazily opened output files of one saving; isWriteCodecConfig records whether
     * the H.264 file has already received its leading config and key frame.
     */
    private class FileStream{
        private final String suffix;
        private FileOutputStream aacOutputStream;
        private FileOutputStream h264OutputStream;
        public boolean isWriteCodecConfig = false;
        public FileStream(String suffix){
            this.suffix = suffix;
        }
        /**
         * Opens rootFile/h264/<time><suffix>.h264 on first call, creating folders as needed; if
         * opening fails the error is printed and null is returned, and the next call tries again.
         */
        public FileOutputStream getH264OutputStream(){
            if (h264OutputStream == null){
                try {
                    File h264Folder = new File(rootFile, "h264");
                    h264Folder.mkdirs();
                    h264OutputStream = new FileOutputStream(new File(h264Folder, new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(new Date()) + suffix + ".h264"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return h264OutputStream;
        }

        /**
         * Opens rootFile/aac/<time><suffix>.aac on first call; on failure it prints the error,
         * returns null and retries on the next call.
         */
        public FileOutputStream getAacOutputStream(){
            if (aacOutputStream == null){
                try {
                    File aacFolder = new File(rootFile, "aac");
                    aacFolder.mkdirs();
                    aacOutputStream = new FileOutputStream(new File(aacFolder, new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(new Date()) + suffix + ".aac"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return aacOutputStream;
        }

        public void closeAacStream(){
            try {
                if (aacOutputStream != null){
                    aacOutputStream.close();
                    // Cleared after a successful close so the next getAacOutputStream opens a
                    // fresh file instead of returning the closed stream.
                    aacOutputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void closeH264Stream(){
            try {
                if (h264OutputStream != null){
                    h264OutputStream.close();
                    // Cleared after a successful close so the next getH264OutputStream opens a
                    // fresh file instead of returning the closed stream.
                    h264OutputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class BaseStreamParams extends StreamRequest.StreamParams{
        private final String tag;
        private FileStream fileStream;

        /**
         * Saving is on exactly when a FileStream exists.
         */
        public boolean isSaveData(){
            return fileStream != null;
        }

        /**
         * Closes the current saving's files first, so calling saveData(true) while already saving
         * ends those files; the next buffers go to new files, with config and key frame written
         * again.
         */
        public void saveData(boolean save){
            if (fileStream != null){
                fileStream.closeAacStream();
                fileStream.closeH264Stream();
            }
            if (save){
                this.fileStream = new FileStream(tag);
            } else {
                this.fileStream = null;
            }
        }

        public BaseStreamParams(EncoderParams params, String suffix, boolean saveData) {
            // Example: with params of 1280x720 and suffix "rear" the tag is the logged camera id
            // followed by "1280_720_rear"; a null suffix drops the underscore and suffix entirely.
            this.tag = Utils.getCameraIdForLog(cameraId) + params.width + "_" + params.height + (suffix != null? "_" + suffix: "");
            if (saveData){
                this.fileStream = new FileStream(tag);
            } else {
                this.fileStream = null;
            }

            // The h264 and aac fields are set before this body runs, because Java runs field
            // initializers right after the implicit super call, so the listeners passed here are
            // non-null; AAC output is attached only when params.aac is set.
            setEncoderParams(params);
            setH264(h264);
            if (params.aac){
                setAac(aac);
            }
        }

        private final BaseEncoder.OnDataListener h264
                = new BaseEncoder.OnDataListener() {
            private byte[] codecConfig;
            private byte[] lastKeyFrame;
            private String getTag(){
                return tag + " H264";
            }

            @Override
            public void onOutputFormatChanged(MediaFormat format) {
                super.onOutputFormatChanged(format);
                LoggerUtil.i("0C", getTag(), "format changed " + format);
            }

            @Override
            public void onData(ByteBuffer byteBuffer, MediaCodec.BufferInfo info) {
                // Flags are compared with ==, so a buffer carrying the config or key-frame flag
                // together with any other flag is cached as neither.
                if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG){
                    LoggerUtil.e("0C", getTag(), "onData: Codec Config");
                    codecConfig = new byte[info.size];
                    // mark and reset copy info.size bytes from the current position without moving
                    // it.
                    byteBuffer.mark();
                    byteBuffer.get(codecConfig);
                    byteBuffer.reset();
                } else if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME){
                    lastKeyFrame = new byte[info.size];
                    byteBuffer.mark();
                    byteBuffer.get(lastKeyFrame);
                    byteBuffer.reset();
                }

                // The payload itself is always read from info.offset.
                byteBuffer.position(info.offset);
                byte[] data = new byte[info.size];
                byteBuffer.get(data);
                // Logs only when SlowLogControl.isLog allows it for this listener's hash code,
                // keeping per-buffer logging limited.
                if (SlowLogControl.isLog(hashCode())){
                    LoggerUtil.i("0C", getTag(), "onData, type=" + Utils.getH264Type(data));
                }

                if (fileStream != null){
                    try {
                        FileOutputStream h264OutputStream = fileStream.getH264OutputStream();
                        // When the file cannot be opened the buffer is dropped; the next buffer
                        // tries to open it again.
                        if (h264OutputStream == null){
                            return;
                        }

                        // On the first write of a saving the cached codec config goes first, then
                        // the last key frame unless this buffer is itself a key frame, so the file
                        // begins with the decoder configuration and a key frame.
                        if (!fileStream.isWriteCodecConfig){
                            fileStream.isWriteCodecConfig = true;
                            if (codecConfig != null){
                                h264OutputStream.write(codecConfig);
                            }
                            if (lastKeyFrame != null && info.flags != MediaCodec.BUFFER_FLAG_KEY_FRAME){
                                h264OutputStream.write(lastKeyFrame);
                            }
                        }

                        h264OutputStream.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onRelease() {
                LoggerUtil.i("0C", getTag(), "Release");

                // Closes only the H.264 file; the AAC file is closed by the AAC listener's own
                // onRelease.
                if (fileStream != null){
                    fileStream.closeH264Stream();
                }
            }
        };

        private final BaseEncoder.OnDataListener aac = new BaseEncoder.OnDataListener(){

            private String getTag(){
                return tag + " AAC";
            }

            @Override
            public void onOutputFormatChanged(MediaFormat format) {
                super.onOutputFormatChanged(format);
                LoggerUtil.i("0C", getTag(), "format changed " + format);
            }

            @Override
            public void onData(ByteBuffer byteBuffer, MediaCodec.BufferInfo info) {
                byteBuffer.position(info.offset);
                // Seven bytes are reserved at the front for the header that Utils.addADTStoPacket
                // writes, and the payload is copied after them; a 200-byte frame becomes a
                // 207-byte array with the payload at indexes 7 to 206.
                int aaclen = info.size + 7;
                byte[] data = new byte[aaclen];
                Utils.addADTStoPacket(data, aaclen);
                byteBuffer.get(data, 7, info.size);

                if (SlowLogControl.isLog(hashCode())) {
                    LoggerUtil.i("0C", getTag(), "onData " + aaclen);
                }

                if (fileStream != null){
                    try {
                        FileOutputStream aacOutputStream = fileStream.getAacOutputStream();
                        if (aacOutputStream != null){
                            aacOutputStream.write(data);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onRelease() {
                LoggerUtil.i("0C", getTag(), "Release");

                if (fileStream != null){
                    fileStream.closeAacStream();
                }
            }
        };

        public BaseStreamParams(EncoderParams params){
            // Passes "" rather than null, so the tag ends in "_", for example "…1280_720_", and
            // saving starts on.
            this(params, "");
        }

        public BaseStreamParams(EncoderParams params, String suffix){
            // Saving is on from the start for this constructor.
            this(params, suffix, true);
        }
    }
}
