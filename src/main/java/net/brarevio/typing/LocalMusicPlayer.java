/*
 * Plays local audio files on one daemon thread, in list order or shuffled and optionally looping,
 * and publishes the track name, position and duration for display. Static volatile fields are
 * shared between caller threads and the playback thread; synchronized methods start and stop
 * playback. The playback thread polls shouldStop, which also treats a thread as stale once the
 * thread field no longer points to it, so a thread left over from a restart exits without touching
 * the newer thread's state. Each file is converted to signed 16-bit little-endian PCM, scaled in
 * software by the settings volume, and written to a SourceDataLine.
 */
package net.brarevio.typing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

final class LocalMusicPlayer {
    /**
     * Bytes read from the decoder and written to the line per step.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * The current playback thread, or null when none is running.
     */
    private static volatile Thread thread;
    private static volatile boolean stopRequested;
    /**
     * Exposed so stop, running on another thread, can halt and close the line.
     */
    private static volatile SourceDataLine currentLine;
    private static volatile String currentTrackName;
    /**
     * Position and duration are kept in microseconds and converted to milliseconds in
     * playbackStatus.
     */
    private static volatile long currentPositionMicros;
    private static volatile long currentDurationMicros;

    private LocalMusicPlayer() {
    }

    static synchronized void playSelected() {
        playSelected(true);
    }

    static synchronized void playSelected(final boolean restartIfAlreadyPlaying) {
        // With restart off, a running playback is left alone.
        if (isPlaying() && !restartIfAlreadyPlaying) {
            return;
        }
        // Entries whose file no longer exists are dropped.
        final List<Path> paths = TypingMediaSettings.get().playbackMusicPaths().stream()
                .map(Path::of)
                .filter(Files::isRegularFile)
                .toList();
        if (paths.isEmpty()) {
            return;
        }
        play(paths, TypingMediaSettings.get().loopMusic(), TypingMediaSettings.get().randomMusic(),
                TypingMediaSettings.get().trueShuffleMusic());
    }

    static synchronized boolean isPlaying() {
        // Reports false as soon as a stop is requested, even while the old thread is still winding
        // down.
        return thread != null && thread.isAlive() && !stopRequested;
    }

    static synchronized void play(final Path path, final boolean loop) {
        play(List.of(path), loop, false, false);
    }

    static synchronized void play(final List<Path> paths, final boolean loop, final boolean random,
            final boolean trueShuffle) {
        // Stopping first keeps at most one thread started by this class playing.
        stop();
        final List<Path> pool = paths.stream().filter(Files::isRegularFile).toList();
        if (pool.isEmpty()) {
            return;
        }
        // Clears the flag that stop just set, so the new thread does not exit immediately.
        stopRequested = false;
        thread = new Thread(() -> runPlayback(pool, loop, random, trueShuffle), "BrareVio Typing Local Music");
        // Daemon, so playback never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized void stop() {
        stopRequested = true;
        final SourceDataLine line = currentLine;
        if (line != null) {
            try {
                // Halting and flushing discards queued audio, so sound ends at once instead of
                // draining.
                line.stop();
                line.flush();
                line.close();
            } catch (final RuntimeException ignored) {
            }
        }
        if (thread != null) {
            thread.interrupt();
            // Nulling the field makes the old thread's shouldStop see itself as stale, even after
            // a later play resets stopRequested.
            thread = null;
        }
        currentLine = null;
        clearPlaybackStatus();
    }

    /**
     * The hardware control stays at unity; the actual volume setting is applied in software to
     * each buffer in playOnce.
     */
    static void refreshVolume() {
        final SourceDataLine line = currentLine;
        if (line != null && line.isOpen()) {
            applyVolume(line, 1.0F);
        }
    }

    static synchronized PlaybackStatus playbackStatus() {
        // Null when idle or before the first track has been published.
        if (!isPlaying() || currentTrackName == null) {
            return null;
        }
        return new PlaybackStatus(currentTrackName, Math.max(0L, currentPositionMicros / 1000L),
                Math.max(0L, currentDurationMicros / 1000L));
    }

    private static void runPlayback(final List<Path> pool, final boolean loop, final boolean random,
            final boolean trueShuffle) {
        final Thread owner = Thread.currentThread();
        try {
            List<Path> order = createOrder(pool, random);
            int index = 0;
            while (!shouldStop(owner)) {
                final Path next;
                // True shuffle draws each track independently, so repeats are possible; it applies
                // only when random and loop are both on.
                if (random && loop && trueShuffle) {
                    next = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
                } else {
                    // When the order is used up, playback ends without loop, or otherwise starts a
                    // fresh order that is reshuffled if random.
                    if (index >= order.size()) {
                        if (!loop) {
                            return;
                        }
                        order = createOrder(pool, random);
                        index = 0;
                    }
                    next = order.get(index);
                    index++;
                }
                playOnce(next);
            }
        } catch (final Exception exception) {
            // Errors raised after a stop request, such as from a closed line, are not logged.
            if (!shouldStop(owner)) {
                System.err.println("ローカル音源を再生できませんでした: " + exception.getMessage());
            }
        } finally {
            // Clears shared state only if this thread is still the current one.
            finishPlayback(owner);
        }
    }

    private static List<Path> createOrder(final List<Path> pool, final boolean random) {
        final List<Path> order = new ArrayList<>(pool);
        if (random) {
            Collections.shuffle(order);
        }
        return order;
    }

    private static void playOnce(final Path path) throws Exception {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(path.toFile())) {
            final AudioFormat base = source.getFormat();
            // At least 1, because the format may report an unspecified channel count as -1.
            final int channels = Math.max(1, base.getChannels());
            // Signed 16-bit PCM, little-endian (the last argument false means not big-endian), at
            // channels*2 bytes per frame; stereo gives 4.
            final AudioFormat decoded = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    base.getSampleRate(),
                    16,
                    channels,
                    channels * 2,
                    base.getSampleRate(),
                    false);
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(decoded, source)) {
                // Published before the line opens, so the status shows the new track's name and
                // duration from its start.
                publishTrack(path, resolveDurationMicros(path, source, pcm, decoded));
                final DataLine.Info info = new DataLine.Info(SourceDataLine.class, decoded);
                final SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
                line.open(decoded);
                // A stop may have arrived while the line was opening; the line is then closed
                // without ever becoming currentLine.
                if (shouldStop(Thread.currentThread())) {
                    line.close();
                    return;
                }
                // Published so stop can close this line from another thread.
                currentLine = line;
                applyVolume(line, 1.0F);
                line.start();
                final byte[] buffer = new byte[BUFFER_SIZE];
                long writtenFrames = 0;
                int read;
                while (!shouldStop(Thread.currentThread()) && (read = pcm.read(buffer, 0, buffer.length)) != -1) {
                    // The setting is read for every buffer, so volume changes take effect
                    // mid-track.
                    applySoftwareVolume(buffer, read, TypingMediaSettings.get().musicVolume());
                    final int written = line.write(buffer, 0, read);
                    // Bytes become frames: 8192 bytes of stereo 16-bit PCM is 2048 frames.
                    writtenFrames += written / Math.max(1, decoded.getFrameSize());
                    updatePosition(line, writtenFrames, decoded.getFrameRate());
                }
                if (!shouldStop(Thread.currentThread())) {
                    // Only an uninterrupted track waits for its queued audio to finish playing.
                    line.drain();
                    updatePosition(line, writtenFrames, decoded.getFrameRate());
                }
                line.stop();
                line.close();
                // Clears the field only if a newer line has not replaced it.
                if (currentLine == line) {
                    currentLine = null;
                }
            }
        }
    }

    private static boolean shouldStop(final Thread owner) {
        // owner != thread catches a thread that a later play or stop has superseded.
        return stopRequested || owner.isInterrupted() || owner != thread;
    }

    private static synchronized void finishPlayback(final Thread owner) {
        if (thread == owner) {
            thread = null;
            currentLine = null;
            clearPlaybackStatus();
        }
    }

    private static void publishTrack(final Path path, final long durationMicros) {
        // Only the current thread may write the status, so a stale thread cannot overwrite it.
        if (Thread.currentThread() != thread) {
            return;
        }
        final String fileName = path.getFileName().toString();
        final int extension = fileName.lastIndexOf('.');
        // Strips the extension, turning "song.mp3" into "song"; a name whose only dot is at index
        // 0 is kept whole.
        currentTrackName = extension > 0 ? fileName.substring(0, extension) : fileName;
        currentPositionMicros = 0;
        currentDurationMicros = Math.max(0, durationMicros);
    }

    private static void updatePosition(final SourceDataLine line, final long writtenFrames,
            final float frameRate) {
        if (Thread.currentThread() != thread) {
            return;
        }
        final long lineMicros = Math.max(0, line.getMicrosecondPosition());
        final long writtenMicros = frameRate > 0.0F
                ? Math.max(0, Math.round(writtenFrames * 1_000_000.0 / frameRate))
                : 0;
        // Uses the line's own clock when it reports one, falling back to written frames converted
        // to time.
        final long position = lineMicros > 0 ? lineMicros : writtenMicros;
        // Clamped so the position never exceeds a known duration.
        currentPositionMicros = currentDurationMicros > 0 ? Math.min(position, currentDurationMicros) : position;
    }

    private static long resolveDurationMicros(final Path path, final AudioInputStream source,
            final AudioInputStream pcm, final AudioFormat decoded) {
        try {
            final AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(path.toFile());
            // The Java Sound "duration" file property is a Long in microseconds when the reader
            // supplies it.
            final Object duration = fileFormat.properties().get("duration");
            if (duration instanceof Number number && number.longValue() > 0) {
                return number.longValue();
            }
        } catch (final Exception ignored) {
        }

        // Falls back to frame counts; unspecified lengths of -1 are rejected by
        // durationFromFrames.
        final long pcmDuration = durationFromFrames(pcm.getFrameLength(), decoded.getFrameRate());
        if (pcmDuration > 0) {
            return pcmDuration;
        }
        return durationFromFrames(source.getFrameLength(), source.getFormat().getFrameRate());
    }

    private static long durationFromFrames(final long frameLength, final float frameRate) {
        if (frameLength <= 0 || frameRate <= 0.0F) {
            return 0;
        }
        // For example, 441000 frames at 44100 frames per second gives 10,000,000 µs.
        final double micros = frameLength * 1_000_000.0 / frameRate;
        // Saturates instead of overflowing when the length is enormous.
        return micros >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0, Math.round(micros));
    }

    private static void clearPlaybackStatus() {
        currentTrackName = null;
        currentPositionMicros = 0;
        currentDurationMicros = 0;
    }

    private static void applySoftwareVolume(final byte[] buffer, final int length, final float volume) {
        final float clamped = Math.clamp(volume, 0.0F, 1.0F);
        // Volume at or near 1.0 leaves samples untouched and skips the loop.
        if (clamped >= 0.999F) {
            return;
        }
        // Steps over 16-bit samples; an odd trailing byte is left as is.
        for (int i = 0; i + 1 < length; i += 2) {
            // The high byte is sign-extended by the shift and the low byte is masked. For example,
            // bytes 0x00, 0x80 give -32768, which at volume 0.5 becomes -16384, written back as
            // 0x00, 0xC0.
            final int sample = (buffer[i + 1] << 8) | (buffer[i] & 0xFF);
            int scaled = Math.round(sample * clamped);
            scaled = Math.clamp(scaled, Short.MIN_VALUE, Short.MAX_VALUE);
            buffer[i] = (byte) (scaled & 0xFF);
            buffer[i + 1] = (byte) ((scaled >>> 8) & 0xFF);
        }
    }

    private static void applyVolume(final SourceDataLine line, final float volume) {
        final float clamped = Math.clamp(volume, 0.0F, 1.0F);
        try {
            if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                final FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                // Converts linear volume to decibels: 1.0 gives 0 dB and 0.5 about -6 dB. Zero
                // maps to the control's minimum because log10(0) is minus infinity.
                final float gain = clamped <= 0.0F ? control.getMinimum() : (float) (20.0 * Math.log10(clamped));
                control.setValue(Math.clamp(gain, control.getMinimum(), control.getMaximum()));
            } else if (line.isControlSupported(FloatControl.Type.VOLUME)) {
                final FloatControl control = (FloatControl) line.getControl(FloatControl.Type.VOLUME);
                // A linear VOLUME control is interpolated between its minimum and maximum.
                control.setValue(control.getMinimum()
                        + (control.getMaximum() - control.getMinimum()) * clamped);
            } else if (line.isControlSupported(BooleanControl.Type.MUTE)) {
                final BooleanControl control = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
                // With only a mute control, the volume is all or nothing: muted at 0, otherwise
                // full.
                control.setValue(clamped <= 0.0F);
            }
        } catch (final IllegalArgumentException ignored) {
        }
    }

    /**
     * Snapshot for display, with times in milliseconds.
     */
    record PlaybackStatus(String trackName, long positionMillis, long durationMillis) {
    }
}
