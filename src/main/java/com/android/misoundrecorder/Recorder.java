/*
 * Captures 16-bit PCM from an AudioRecord on a background thread and streams it through one of two
 * encoders into a file in the record directory. startRecording builds the AudioRecord and the
 * encoder, keeps them in the static current Recording, records the path and state in
 * RecorderService, and only then starts the thread. stop clears current, tells the thread to end
 * and joins it. The thread copies each read, passes it to the listener, holds back a tail, and
 * hands older chunks to Encoder.encode. When the loop ends or fails, finish and the AudioRecord
 * release run once.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.github.axet.libogg.Jogg_packet;
import com.github.axet.libogg.Jogg_page;
import com.github.axet.libogg.Jogg_stream_state;
import com.github.axet.libvorbis.Jvorbis_block;
import com.github.axet.libvorbis.Jvorbis_comment;
import com.github.axet.libvorbis.Jvorbis_dsp_state;
import com.github.axet.libvorbis.Jvorbis_info;
import com.github.axet.libvorbis.Jvorbis_pcm;
import com.google.speech.levelmeter.b;
import com.pelranex.voice.recorder.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records 16-bit PCM from AudioRecord on its own thread and encodes it to MP3 (jump3r) or Ogg
 * Vorbis (jvorbis). The running recording is static, so stop() from any Recorder ends it. The
 * context is also the level-meter listener when it implements b.
 */
public class Recorder {
    /**
     * The one running Recording for the whole process, shared by every Recorder instance.
     * startRecording replaces it, and stop sets it to null before joining.
     */
    private static Recording current;

    private Context context;
    private int recordingState;
    private int errorCode;

    public Recorder(Context context) {
        this.context = context;
    }

    /**
     * Starts recording to recordDir/fileName + extension. durationInSeconds of -1 means no limit;
     * the last tailTime seconds before stop are dropped. Returns false when the AudioRecord or the
     * encoder can't start.
     */
    public boolean startRecording(String fileName, String extension, long durationInSeconds, int samplingRate, int audioChannels, int bitRate, int audioSourceType, float tailTime, boolean isOggFormat) {
        File file = new File(SoundRecorderPreferenceActivity.getRecordDir(context), fileName + extension);
        // Any channel count other than 2 records mono.
        int channelConfig = audioChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // At least 0.2 s of samples per read.
        int bufferBytes = Math.max(AudioRecord.getMinBufferSize(samplingRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), samplingRate * audioChannels * 2 / 5);
        // Declared outside the try so the catch can release it if the encoder or the start fails.
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(audioSourceType, samplingRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            // Unsupported parameters can leave the object uninitialized without a throw; this
            // check turns that case into the false return.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            // Built before capture starts, so an encoder that can't start fails first. Each
            // encoder constructor opens the file only after its own setup succeeds.
            Encoder encoder = isOggFormat ? new OggEncoder(file, samplingRate, audioChannels) : new Mp3Encoder(file, samplingRate, audioChannels, bitRate);
            audioRecord.startRecording();
            // bufferBytes / 2 turns bytes into 16-bit samples. maxSamples and tailSamples count
            // interleaved samples: 60 s at 44100 Hz stereo gives a limit of 60 * 44100 * 2 =
            // 5,292,000. A duration of -1 gives a negative limit, which the loop treats as none. A
            // tailTime of 0.5 at 44100 Hz mono gives 22050 tail samples.
            current = new Recording(context, audioRecord, encoder, bufferBytes / 2, audioChannels,
                    durationInSeconds * samplingRate * audioChannels, (int) (tailTime * samplingRate) * audioChannels);
        } catch (Exception e) {
            // RecorderService is left untouched on failure, since the path and state are only set
            // below.
            e.printStackTrace();
            if (audioRecord != null) audioRecord.release();
            return false;
        }
        RecorderService.setFilePath(file.getAbsolutePath());
        RecorderService.recordingState = RecorderService.STATE_RECORDING;
        // Started last, so current and the service state are in place before the first buffer is
        // read.
        current.start();
        return true;
    }

    /**
     * Ends the running recording, whichever Recorder started it, finishes and closes its file,
     * and stops the service.
     */
    public void stop() {
        // Taken into a local and cleared first, so a repeated call, or a call from another
        // Recorder, sees null and doesn't join the same thread again.
        Recording recording = current;
        current = null;
        if (recording != null) {
            // The loop checks this flag once per read, so the thread ends after at most one more
            // buffer.
            recording.running = false;
            try {
                // Waits for the finally block in run, so when stop returns the encoder has been
                // flushed and the file closed.
                recording.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The state is reset and the service stopped even when no recording was running.
        RecorderService.recordingState = RecorderService.STATE_IDLE;
        RecorderService.isPaused = false;
        context.stopService(new Intent(context, RecorderService.class));
    }

    /**
     * Returns null before any recording has started or after resetFilePath. The path stays set
     * after stop, so this still returns the last file.
     */
    public File getSampleFile() {
        String path = RecorderService.getFilePath();
        return path == null ? null : new File(path);
    }

    public void setRecordingState(int state) {
        recordingState = state;
    }

    /**
     * Every code shows the same recording-failed toast, so the caller must be on a thread that can
     * show a Toast.
     */
    public void setError(int code) {
        errorCode = code;
        Toast.makeText(context, R.string.recording_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * One capture session, which owns the AudioRecord and the encoder and releases both when run
     * ends. running is volatile because stop writes it from another thread.
     */
    private static class Recording extends Thread {
        private final Context context;
        private final AudioRecord audioRecord;
        private final Encoder encoder;
        private final b listener;
        private final int bufferSize;
        private final int channels;
        private final long maxSamples;
        private final int tailSamples;
        volatile boolean running = true;

        Recording(Context context, AudioRecord audioRecord, Encoder encoder, int bufferSize, int channels, long maxSamples, int tailSamples) {
            this.context = context;
            this.audioRecord = audioRecord;
            this.encoder = encoder;
            this.listener = context instanceof b ? (b) context : null;
            // Rounds the read size down to whole frames, so every full read ends on a frame
            // boundary; for example, 8821 samples in stereo becomes 8820.
            this.bufferSize = bufferSize - bufferSize % channels;
            this.channels = channels;
            this.maxSamples = maxSamples;
            this.tailSamples = tailSamples;
        }

        /**
         * Buffers read while paused are dropped. The newest tailSamples are held back and never
         * encoded, so they are lost at stop.
         */
        @Override
        public void run() {
            // Reused for every read. Any chunk that must outlive the next read is copied out of
            // it.
            short[] buffer = new short[bufferSize];
            // Holds chunks oldest first, and heldSamples is their total length.
            ArrayDeque<short[]> held = new ArrayDeque<>();
            long heldSamples = 0;
            long written = 0;
            try {
                // A maxSamples of zero or less means no limit. The check uses samples already
                // encoded, so written can pass maxSamples by less than one chunk before the loop
                // ends.
                while (running && (maxSamples <= 0 || written < maxSamples)) {
                    int count = audioRecord.read(buffer, 0, buffer.length);
                    // A negative count is an AudioRecord error code. The catch below reports it,
                    // and the finally block still finishes the file.
                    if (count < 0) throw new IOException("AudioRecord read error " + count);
                    // Drops a partial trailing frame, so the encoders only ever see whole frames;
                    // for example, 8819 samples in stereo becomes 8818.
                    count -= count % channels;
                    if (count == 0) continue;
                    // A copy is needed because buffer is overwritten by the next read while this
                    // chunk may still wait in held.
                    short[] chunk = Arrays.copyOf(buffer, count);
                    // The listener gets every chunk, paused or not.
                    if (listener != null) listener.a(chunk);
                    // Paused audio is skipped before it is queued, so it never reaches the file
                    // and doesn't count toward maxSamples.
                    if (RecorderService.isPaused) continue;
                    held.add(chunk);
                    heldSamples += count;
                    // Encodes the oldest chunk only while the chunks left after it still cover
                    // tailSamples. With 8820-sample chunks and a 17640 tail: after two chunks,
                    // 17640 - 8820 = 8820 is short; after the third, 26460 - 8820 = 17640 is
                    // enough, so the first chunk is encoded and two stay held. A tail of 0 encodes
                    // each chunk at once.
                    while (!held.isEmpty() && heldSamples - held.peek().length >= tailSamples) {
                        short[] samples = held.poll();
                        heldSamples -= samples.length;
                        encoder.encode(samples);
                        written += samples.length;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent("com.android.misoundrecorder.broadcast");
                intent.putExtra("error_code", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } finally {
                try {
                    // Runs on both normal and failed ends. Its own failure is only logged, so the
                    // AudioRecord is still stopped and released.
                    encoder.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioRecord.stop();
                audioRecord.release();
            }
        }
    }

    /**
     * Takes interleaved 16-bit samples.
     */
    private interface Encoder {
        /**
         * samples.length is always a multiple of the channel count, because Recording.run trims
         * every chunk to whole frames.
         */
        void encode(short[] samples) throws IOException;

        /**
         * Called once, after the last encode. The output stream is closed here.
         */
        void finish() throws IOException;
    }

    /**
     * Constant bit rate MP3 through jump3r's LAME port, wired without its javax.sound front end.
     */
    private static class Mp3Encoder implements Encoder {
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final int channels;
        private final OutputStream out;
        /**
         * Output scratch buffer. encode grows it when a chunk needs more room, and the flush in
         * finish reuses it.
         */
        private byte[] mp3 = new byte[16384];

        Mp3Encoder(File file, int rate, int channels, int bitRate) throws IOException {
            GainAnalysis ga = new GainAnalysis();
            BitStream bs = new BitStream();
            Presets presets = new Presets();
            QuantizePVT qupvt = new QuantizePVT();
            Quantize qu = new Quantize();
            VBRTag vbr = new VBRTag();
            Version ver = new Version();
            ID3Tag id3 = new ID3Tag();
            Reservoir rv = new Reservoir();
            Takehiro tak = new Takehiro();
            MPGLib mpg = new MPGLib();
            lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
            bs.setModules(ga, mpg, ver, vbr);
            id3.setModules(bs, ver);
            presets.setModules(lame);
            qu.setModules(bs, rv, qupvt, tak);
            // lame.enc.psy comes from the Lame built in the field initializer, so that object must
            // exist before this wiring.
            qupvt.setModules(tak, rv, lame.enc.psy);
            rv.setModules(bs);
            tak.setModules(qupvt);
            vbr.setModules(lame, bs, ver);

            // Runs after all modules are wired, so lame_init and lame_init_params see a complete
            // encoder.
            flags = lame.lame_init();
            flags.num_channels = channels;
            flags.in_samplerate = rate;
            flags.brate = bitRate;
            // Any channel count other than 2 is encoded as mono.
            flags.mode = channels == 2 ? MPEGMode.JOINT_STEREO : MPEGMode.MONO;
            // With VBR off, brate (in kbps, for example 128) is the rate of every frame.
            flags.VBR = VbrMode.vbr_off;
            // No info tag: it would need the first frame rewritten after the recording.
            flags.bWriteVbrTag = false;
            id3.id3tag_init(flags);
            flags.write_id3tag_automatic = false;
            // A negative result rejects the settings. The file hasn't been opened yet at this
            // point, so nothing is created.
            if (lame.lame_init_params(flags) < 0) throw new IOException("MP3 encoder can't start");
            this.channels = channels;
            out = new BufferedOutputStream(new FileOutputStream(file));
        }

        @Override
        public void encode(short[] samples) throws IOException {
            int frames = samples.length / channels;
            int[] left = new int[frames];
            int[] right = new int[frames];
            // Stereo frames read samples 2i and 2i + 1. In mono, channels is 1, so right takes the
            // same sample as left.
            for (int i = 0; i < frames; i++) {
                // LAME's int input is full scale 32 bit.
                left[i] = samples[i * channels] << 16;
                right[i] = samples[i * channels + channels - 1] << 16;
            }
            // A worst-case output size for this many frames: 8820 frames need 8820 * 5 / 4 + 7200
            // = 18225 bytes, more than the initial 16384, so the buffer grows once and is then
            // kept.
            int size = frames * 5 / 4 + 7200;
            if (mp3.length < size) mp3 = new byte[size];
            // May return 0 bytes while LAME is still buffering input for a frame.
            int bytes = lame.lame_encode_buffer_int(flags, left, right, frames, mp3, 0, mp3.length);
            if (bytes < 0) throw new IOException("MP3 encoder error " + bytes);
            out.write(mp3, 0, bytes);
        }

        @Override
        public void finish() throws IOException {
            // Writes out whatever LAME still holds after the last encode.
            int bytes = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
            if (bytes > 0) out.write(mp3, 0, bytes);
            lame.lame_close(flags);
            out.close();
        }
    }

    /**
     * Ogg Vorbis (quality 0.4) through jvorbis. Its booleans follow C: vorbis_analysis_init
     * returns true on failure.
     */
    private static class OggEncoder implements Encoder {
        private final Jvorbis_info info = new Jvorbis_info();
        private final Jvorbis_dsp_state dsp = new Jvorbis_dsp_state();
        private final Jvorbis_block block = new Jvorbis_block();
        private final Jogg_stream_state stream = new Jogg_stream_state();
        private final Jogg_page page = new Jogg_page();
        private final Jogg_packet packet = new Jogg_packet();
        private final int channels;
        private final OutputStream out;

        OggEncoder(File file, int rate, int channels) throws IOException {
            info.vorbis_info_init();
            // vorbis_encode_init_vbr signals success with 0, while vorbis_analysis_init signals
            // failure with true, so both tests mean "can't start".
            if (info.vorbis_encode_init_vbr(channels, rate, 0.4f) != 0 || dsp.vorbis_analysis_init(info)) {
                throw new IOException("Ogg Vorbis encoder can't start");
            }
            // Ties the block to dsp; the same block is then reused for every analysis.
            dsp.vorbis_block_init(block);
            // Each file gets a random Ogg stream serial number.
            stream.ogg_stream_init(new Random().nextInt());
            Jvorbis_comment comment = new Jvorbis_comment();
            comment.vorbis_comment_init();
            Jogg_packet header = new Jogg_packet();
            Jogg_packet headerComment = new Jogg_packet();
            Jogg_packet headerCode = new Jogg_packet();
            // Produces the three header packets (identification, comment, which is empty here, and
            // setup), and they go into the stream in that order.
            dsp.vorbis_analysis_headerout(comment, header, headerComment, headerCode);
            stream.ogg_stream_packetin(header);
            stream.ogg_stream_packetin(headerComment);
            stream.ogg_stream_packetin(headerCode);
            this.channels = channels;
            // Opened only after every init step above has succeeded.
            out = new BufferedOutputStream(new FileOutputStream(file));
            // The headers get pages of their own, before any audio.
            while (stream.ogg_stream_flush(page) != 0) writePage();
        }

        @Override
        public void encode(short[] samples) throws IOException {
            int frames = samples.length / channels;
            // Reserves room for frames more samples per channel. pcmret is where the free space
            // starts in each channel array.
            Jvorbis_pcm buffer = dsp.vorbis_analysis_buffer(frames);
            for (int i = 0; i < frames; i++) {
                for (int c = 0; c < channels; c++) {
                    // Deinterleaves and scales the samples to floats; for example, -32768 becomes
                    // -1.0 and 16384 becomes 0.5.
                    buffer.pcm[c][buffer.pcmret + i] = samples[i * channels + c] / 32768f;
                }
            }
            // Tells the library how many frames were filled; the count must match what the loop
            // wrote.
            dsp.vorbis_analysis_wrote(frames);
            // Pages are written as soon as they fill, so the file grows while the recording runs.
            writeBlocks();
        }

        private void writeBlocks() throws IOException {
            // Loops while a full block is ready. Leftover samples wait for the next encode or for
            // finish.
            while (dsp.vorbis_analysis_blockout(block)) {
                // With a null packet, the result goes to the bitrate manager, which addblock and
                // flushpacket then drain.
                block.vorbis_analysis(null);
                block.vorbis_bitrate_addblock();
                while (dsp.vorbis_bitrate_flushpacket(packet)) {
                    // ogg_stream_pageout returns a page only once it is full, unlike the flush
                    // used for headers and in finish.
                    stream.ogg_stream_packetin(packet);
                    while (stream.ogg_stream_pageout(page) != 0) writePage();
                }
            }
        }

        private void writePage() throws IOException {
            // Each page is written as its header bytes followed by its body bytes, each a slice of
            // its backing array.
            out.write(page.header_base, page.header, page.header_len);
            out.write(page.body_base, page.body, page.body_len);
        }

        @Override
        public void finish() throws IOException {
            // Zero samples mark the end of the stream.
            dsp.vorbis_analysis_wrote(0);
            // Drains the last blocks, including the end-of-stream packet.
            writeBlocks();
            while (stream.ogg_stream_flush(page) != 0) writePage();
            // Frees the state in reverse order of setup: stream, block, dsp, info.
            stream.ogg_stream_clear();
            block.vorbis_block_clear();
            dsp.vorbis_dsp_clear();
            info.vorbis_info_clear();
            out.close();
        }
    }
}
