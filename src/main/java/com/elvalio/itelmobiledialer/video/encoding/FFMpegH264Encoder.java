/*
 * Feeds camera preview frames to a native FFmpeg H.264 encoder and splits its Annex B output into
 * NAL units, which it queues for an H264Packetizer. The constructor opens the native encoder in
 * configureEncoder and then calls startEncoder, which marks the encoder running only if that open
 * succeeded. Each encode call rotates the YV12 preview into planar YUV, encodes it and queues one
 * Frame per unit. SPS and PPS units are also kept in static fields, which stopEncoder clears.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.util.Log;

import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.stream.packetizer.H264Packetizer;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

public class FFMpegH264Encoder extends Encoder {
    /**
     * Latest parameter-set NAL units, held without start codes and shared across instances; each
     * is set whenever a type 7 or 8 unit is queued, and both are cleared by stopEncoder.
     */
    public static byte[] SPS, PPS;
    public static int frameID;
    /**
     * Busy flag: encode sets it false on entry and true on every exit, and returns at once if it
     * is already false, so an overlapping call drops its frame.
     */
    public boolean encodingDone = true;
    FFMPEGInterface ffmpegInterface;
    private byte[] encodedData = null;
    private boolean nativeEncoderOpen;

    public FFMpegH264Encoder(int width, int height,
                             Context context) throws SocketException,
            ColorFormatNotSupportedException {
        super(width, height, context);

        isFFMPEGEncoder = true;
        // Holds at most 100 frames; put blocks once the queue is full, so encoding stalls until
        // the packetizer drains it.
        frameQueue = new ArrayBlockingQueue<Frame>(100);
        packetizer = new H264Packetizer(frameQueue);
        ffmpegInterface = FFMPEGInterface.getInstance();
        ColorFormatAndRotationHandler.setCodecColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        configureEncoder();
        FFMpegH264Encoder.frameID = 0;
        encodedData = new byte[10000];
        yuvBuffer = new byte[(width * height) * ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8];

        frameBuffer = new byte[(width * height) * ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8];

        startEncoder();

    }

    @Override
    public void startEncoder() {
        encoderRunning = nativeEncoderOpen;
    }

    @Override
    public void configureEncoder() throws ColorFormatNotSupportedException {
        try {
            // In the constructor, a negative return or an exception leaves nativeEncoderOpen
            // false, so startEncoder keeps the encoder stopped and encode ignores every frame.
            nativeEncoderOpen = ffmpegInterface.initencoder(2, width, height, 20, 100000) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void pauseEncoder() {
        encoderRunning = false;
    }

    @Override
    public void stopEncoder() {
        // pauseEncoder only clears encoderRunning; the native encoder stays open until stopped here.
        if (nativeEncoderOpen) {
            FFMpegH264Encoder.SPS = null;
            FFMpegH264Encoder.PPS = null;
            encoderRunning = false;
            nativeEncoderOpen = false;

            ffmpegInterface.closeencoder();
        }
    }

    public void pushNativeNALU(byte[] byteArray, int byteArraylen, long timestamp, boolean mark) {
        // Takes a NAL unit with no start code, since its type is read from byte 0; the caller's
        // bytes are copied, so the caller may reuse its array.
        Frame frame = new Frame(FFMpegH264Encoder.frameID++);
        frame.frameData = new byte[byteArraylen];
        System.arraycopy(byteArray, 0, frame.frameData, 0, byteArraylen);

        frame.mark = mark;
        frame.timestamp = timestamp;

        byte nalType = (byte) (frame.frameData[0] & 0x1F);
        if (nalType == 7) {
            Log.i("FFMPEG_ENCODER", "SPS found (type : 0x07)");
            FFMpegH264Encoder.SPS = frame.frameData;
        } else if (nalType == 8) {
            Log.i("FFMPEG_ENCODER", "PPS found (type : 0x08)");
            FFMpegH264Encoder.PPS = frame.frameData;
        }

        try {
            frameQueue.put(frame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(byte data[]) {
        if (encodingDone == false || !encoderRunning) {
            return;
        }
        encodingDone = false;

        Frame frame;
        if (VideoCallFrameActivity.CURRENT_CAMERA == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            ColorFormatAndRotationHandler.rotateYV12toYUV420(
                    data, yuvBuffer, width, height, 90);
        } else {
            ColorFormatAndRotationHandler.rotateYV12toYUV420(
                    data, yuvBuffer, width, height, 270);
        }
        // ret is used as the byte count of the output in encodedData; zero means there is nothing
        // to queue.
        int ret = ffmpegInterface.encode(yuvBuffer, yuvBuffer.length,
                encodedData);
        if (ret == 0) {
            encodingDone = true;
            return;
        }
        int[] nalPartitions = new int[50];
        int index = 0;

        System.currentTimeMillis();
        // find the offsets of the 3-byte start codes (00 00 01)
        for (int i = 0; i < ret - 3; i++) {
            if (encodedData[i] == 0 && encodedData[i + 1] == 0
                    && encodedData[i + 2] == 1) {
                nalPartitions[index] = i;
                index++;
            }
        }

        Log.d("FFMPEG_ENCODER", "Number of NAL units: " + index);

        for (int i = 0; i < index; i++) {
            int packetSize;
            // Each unit runs to the next start code, and the last runs to ret; with codes at 0 and
            // 20 and ret 50, the units are bytes 3 to 19 (17 bytes) and 23 to 49 (27 bytes).
            int j = i == index - 1 ? ret - nalPartitions[i] : nalPartitions[i
                    + 1] - nalPartitions[i];
            packetSize = j - 3;
            byte nalType = (byte) (encodedData[nalPartitions[i] + 3] & 0x1F);
            if (nalType == 6) {
                Log.i("FFMPEG_ENCODER", "Discard SEI (type : 0x06)");
            } else {
                frame = new Frame(FFMpegH264Encoder.frameID++);
                frame.frameData = new byte[packetSize];
                System.arraycopy(encodedData, nalPartitions[i] + 3,
                        frame.frameData, 0, packetSize);

                // Only the last unit of this output is marked, except SPS and PPS, which are
                // always marked below.
                frame.mark = i == index - 1;
                frame.timestamp = System.currentTimeMillis();
                frame.ffmpeg = true;

                if (nalType == 7) {
                    Log.i("FFMPEG_ENCODER", "SPS found (type : 0x07)");
                    FFMpegH264Encoder.SPS = frame.frameData;
                    frame.mark = true;
                } else if (nalType == 8) {
                    Log.i("FFMPEG_ENCODER", "PPS found (type : 0x08)");
                    FFMpegH264Encoder.PPS = frame.frameData;
                    frame.mark = true;
                }

                try {
                    frameQueue.put(frame);
                } catch (InterruptedException e) {
                    // An interrupted put drops this unit, and the loop still queues the rest.
                    encodingDone = true;
                    e.printStackTrace();
                }
            }
        }

        encodingDone = true;
    }

}
