/*
 * Stores raw PCM audio as a headerless file of big-endian samples and provides level math for it.
 * The static encoding and channel settings are shared by every instance and by Sound, and they
 * decide the bytes per sample: 2 for 16-bit, otherwise 1. Writing goes openForAppending, then
 * writeSample or writeSamples, then closeStreams to flush the buffered stream. Reading goes
 * openForReading or openForReadingAt, then repeated readSamples calls until one returns 0, then
 * closeStreams. IO failures are rethrown as RuntimeException.
 */
package com.ralrovo.acr.app;

import android.media.AudioFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

public class RawSamples {
    public static int encoding = AudioFormat.ENCODING_PCM_16BIT;
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public static int frameSize = 20;
    public static int threshold = 90;
    InputStream input;
    OutputStream output;
    File file;
    byte[] buffer;

    public RawSamples(File file) {
        this.file = file;
    }

    public static long bytesToSamples(long bytes) {
        return bytes / (encoding != AudioFormat.ENCODING_PCM_16BIT ? 1 : 2);
    }

    public static long samplesToBytes(long samples) {
        return samples * (encoding != AudioFormat.ENCODING_PCM_16BIT ? 1 : 2);
    }

    /**
     * A full-scale 16-bit amplitude of 32767 maps to 0 dB and 3276.7 maps to -20 dB; zero
     * amplitude gives negative infinity.
     */
    public static double toDecibels(double amplitude) {
        return Math.log10(amplitude / 32767.0d) * 20.0d;
    }

    /**
     * Squares in int arithmetic, which cannot overflow, since 32768 squared is 1,073,741,824. A
     * zero length yields NaN.
     */
    public static double rootMeanSquare(short[] samples, int offset, int length) {
        double sum = 0.0d;
        for (int index = offset; index < offset + length; index++) {
            sum += samples[index] * samples[index];
        }
        return Math.sqrt(sum / length);
    }

    public static double levelDecibels(short[] samples, int offset, int length) {
        return toDecibels(rootMeanSquare(samples, offset, length));
    }

    public void closeStreams() {
        try {
            if (this.input != null) {
                this.input.close();
            }
            // The fields are cleared so that a later open or a second close starts from a known
            // state.
            this.input = null;
            if (this.output != null) {
                this.output.close();
            }
            this.output = null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void openForReading(int bufferSamples) {
        try {
            this.buffer = new byte[((int) samplesToBytes(bufferSamples))];
            this.input = new FileInputStream(this.file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void openForAppending(long samples) {
        // Cutting the file to the given sample count first means appended samples continue right
        // after the kept ones, and anything beyond them is discarded.
        truncate(samples);
        try {
            this.output = new BufferedOutputStream(new FileOutputStream(this.file, true));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void openForReadingAt(long offset, int bufferSamples) {
        try {
            this.buffer = new byte[((int) samplesToBytes(bufferSamples))];
            this.input = new FileInputStream(this.file);
            // The offset is in samples and is converted to bytes here; for example, sample 1000 of
            // 16-bit audio starts at byte 2000.
            this.input.skip(offset * (encoding != AudioFormat.ENCODING_PCM_16BIT ? 1 : 2));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long sampleCount() {
        return bytesToSamples(this.file.length());
    }

    public int readSamples(short[] samples) {
        try {
            // Reads at most one buffer, sized by the bufferSamples given when opening, so the
            // caller's array must hold at least that many samples.
            int read = this.input.read(this.buffer);
            if (read <= 0) {
                return 0;
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(this.buffer, 0, read);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
            shortBuffer.get(samples, 0, (int) bytesToSamples(read));
            return (int) bytesToSamples(read);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void truncate(long samples) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(this.file, true);
            FileChannel channel = fileOutputStream.getChannel();
            // FileChannel.truncate only shrinks the file; a target at or beyond the current length
            // leaves it unchanged.
            channel.truncate(samplesToBytes(samples));
            channel.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeSample(short s) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(2);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            byteBuffer.putShort(s);
            // Each sample is written high byte first, matching the BIG_ENDIAN order that
            // readSamples decodes.
            this.output.write(byteBuffer.array(), 0, byteBuffer.limit());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeSamples(short[] samples) {
        for (short sample : samples) {
            writeSample(sample);
        }
    }
}
