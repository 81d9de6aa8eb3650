/*
 * Exercises local music through the media settings screens. It covers importing WAV, MP3 and OGG
 * files into the library, playing and stopping each one, the volume, random and overlay switches,
 * playlists, and music during a typing round. Each test starts from an empty library with looping
 * on and ends by stopping LocalMusicPlayer. Song rows are selected by clicking at coordinates
 * counted from LIST_TOP. The playing helper waits until playbackStatus reports a track before the
 * tests read it.
 */
package net.brarevio.typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J7 music library, J8 playlists, J9 music in the game; played through the stand-in's null sound device. */
class MusicTest {
    /**
     * This is the y of the first song row; row n is hit at LIST_TOP + n * 13 + 5.
     */
    private static final int LIST_TOP = 107;
    private final TypingMediaSettings settings = TypingMediaSettings.get();

    /**
     * JUnit gives each test a fresh temporary folder, and the generated and copied songs are
     * written there before they are imported.
     */
    @TempDir
    Path folder;

    /**
     * Runs before each test: it removes every song so counts start at zero and makes sure looping
     * is on. The label names the current state, so it is clicked only when looping is off.
     */
    @BeforeEach
    void openEmptyLibrary() {
        StandIn.openMenu();
        StandIn.click("曲一覧・プレイリスト");
        StandIn.click("全曲削除");
        // The null device plays faster than real time: looping keeps a song on while the test looks.
        if (!this.settings.loopMusic()) {
            StandIn.click("ループ OFF");
        }
        assertTrue(StandIn.screen().contains("ループ ON"));
    }

    /**
     * Stops playback after each test so that no song carries over into the next one.
     */
    @AfterEach
    void stop() {
        LocalMusicPlayer.stop();
    }

    @Test
    void importedSongsOfEveryTypePlayStopAndAreRemoved() throws Exception {
        // The three files, one of each format, must all be accepted, so addMusicFiles reports 3.
        List<Path> songs = List.of(wav("sine.wav", 20), resource("tone.mp3"), resource("tone.ogg"));
        // The import button hands the paths chosen in the file dialog to this call.
        assertEquals(3, this.settings.addMusicFiles(songs.stream().map(Path::toString).toList()));
        Path library = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("brarevio-typing/music");
        // Imported files are copied into the music folder under the config directory and keep
        // their names.
        assertTrue(Files.isRegularFile(library.resolve("tone.ogg")));
        assertTrue(StandIn.screen().contains("2. tone.mp3"));

        for (int row = 0; row < 3; row++) {
            // Selects the song in this row, in import order: sine.wav, then tone.mp3, then
            // tone.ogg.
            StandIn.MC.click(40, LIST_TOP + row * 13 + 5);
            StandIn.click("再生");
            LocalMusicPlayer.PlaybackStatus status = playing();
            assertEquals(List.of("sine", "tone", "tone").get(row), status.trackName());
            // Each file must report more than a second of length; the WAV is written 20 seconds
            // long.
            assertTrue(status.durationMillis() > 1_000, status.toString());
            StandIn.click("停止");
            assertFalse(LocalMusicPlayer.isPlaying());
        }

        // This click must set the volume to 0, as the setting and the label then show.
        StandIn.MC.click(278 + 1, 50);
        assertEquals(0.0F, this.settings.musicVolume());
        assertTrue(StandIn.screen().contains("音量 0%"));
        // Each toggle label names the current state, so a click flips it; each toggle is clicked
        // twice to leave its setting as it was.
        StandIn.click("ランダム OFF");
        assertTrue(this.settings.randomMusic());
        StandIn.click("ランダム ON");
        StandIn.click("タイピング画面の曲表示 ON");
        assertFalse(this.settings.showMusicOverlay());
        StandIn.click("タイピング画面の曲表示 OFF");
        // The volume is restored through the settings because the click above left it at 0.
        this.settings.setMusicVolume(0.7F);

        StandIn.MC.click(40, LIST_TOP + 5);
        StandIn.click("曲を削除");
        assertEquals(2, this.settings.musicPaths().size());
        // Removing a song also deletes its copy in the library folder.
        assertFalse(Files.exists(library.resolve("sine.wav")));
        StandIn.click("全曲削除");
        assertTrue(this.settings.musicPaths().isEmpty());
        assertFalse(Files.exists(library.resolve("tone.mp3")));
    }

    @Test
    void playlistsAreCreatedFilledPlayedAndDeleted() throws Exception {
        this.settings.addMusicFiles(List.of(wav("first.wav", 20).toString(), wav("second.wav", 20).toString()));
        StandIn.click("新規プレイリスト");
        // A new playlist's name box starts with the next default name, and ten backspaces clear
        // its ten characters.
        assertEquals("Playlist 1", ((net.minecraft.client.gui.components.EditBox) StandIn.widget("Playlist name")).getValue());
        for (int i = 0; i < 10; i++) {
            StandIn.press(GLFW.GLFW_KEY_BACKSPACE);
        }
        StandIn.type("通勤");
        StandIn.press(GLFW.GLFW_KEY_ENTER);
        assertTrue(StandIn.screen().contains("1 / 1  通勤"));
        StandIn.click("新規プレイリスト");
        // Cancel and Escape both close the dialog without creating a list, as the count of 1 below
        // shows.
        StandIn.click("キャンセル");
        StandIn.click("新規プレイリスト");
        StandIn.press(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(MusicPlaylistScreen.class, StandIn.MC.screen);
        assertEquals(1, this.settings.playlists().size());
        StandIn.click("新規プレイリスト");
        for (int i = 0; i < 10; i++) {
            StandIn.press(GLFW.GLFW_KEY_BACKSPACE);
        }
        // Creating a list with an empty name still gives the numbered default, Playlist 2.
        StandIn.click("作成");
        assertTrue(StandIn.screen().contains("2 / 2  Playlist 2"));

        StandIn.click("前のリスト");
        // second.wav is added first and first.wav after it, so first.wav becomes the playlist's
        // second entry.
        StandIn.MC.click(40, LIST_TOP + 13 + 5);
        StandIn.click("プレイリストへ追加");
        StandIn.MC.click(40, LIST_TOP + 5);
        StandIn.click("プレイリストへ追加");
        assertEquals(2, this.settings.playlists().getFirst().paths().size());
        // Clicks the playlist's second row, which holds first.wav, so that is the track expected
        // to play.
        StandIn.MC.click(600, LIST_TOP + 24 + 13 + 5);
        StandIn.click("再生");
        assertEquals("first", playing().trackName());

        // The target label names the current source, and clicking it switches between the playlist
        // and all songs; playbackMusicPaths follows the choice.
        StandIn.click("対象 プレイリスト");
        assertEquals(this.settings.musicPaths(), this.settings.playbackMusicPaths());
        StandIn.click("対象 全曲");
        assertEquals(this.settings.playlists().getFirst().paths(), this.settings.playbackMusicPaths());
        // Removes the selected entry, first.wav, from the playlist, which leaves one path.
        StandIn.click("リストから削除");
        assertEquals(1, this.settings.playlists().getFirst().paths().size());
        StandIn.click("次のリスト");
        StandIn.click("リスト削除");
        assertEquals(List.of("通勤"), this.settings.playlists().stream().map(TypingMediaSettings.MusicPlaylist::name).toList());
    }

    /**
     * The round plays the library's only song. On retry the song either restarts, and stays
     * stopped until Space, or keeps going, depending on the retry setting.
     */
    @Test
    void roundPlaysTheChosenSourceShowsItAndRetryRestartsOrKeepsIt() throws Exception {
        this.settings.addMusicFiles(List.of(wav("round.wav", 30).toString()));
        StandIn.openMenu();
        StandIn.click("EASY");
        assertEquals("round", playing().trackName());
        String overlay = StandIn.screenText();
        // The overlay shows the track name and the elapsed time against the 30-second length.
        assertTrue(overlay.contains("round") && overlay.matches("(?s).*0:\\d\\d / 0:30.*"), overlay);

        StandIn.typeQuestions(10);
        StandIn.press(GLFW.GLFW_KEY_R);
        assertFalse(LocalMusicPlayer.isPlaying(), "restart on retry stops the song until Space");
        StandIn.press(GLFW.GLFW_KEY_SPACE);
        assertEquals("round", playing().trackName());

        StandIn.press(GLFW.GLFW_KEY_ESCAPE);
        StandIn.click("曲一覧・プレイリスト");
        // The label names the current retry mode, and clicking it switches from restarting to
        // continuing.
        StandIn.click("リトライ時 最初から");
        StandIn.click("戻る");
        StandIn.click("EASY");
        playing();
        StandIn.typeQuestions(10);
        StandIn.press(GLFW.GLFW_KEY_R);
        assertTrue(LocalMusicPlayer.isPlaying(), "the song goes on through the retry");
        StandIn.press(GLFW.GLFW_KEY_SPACE);
        StandIn.typeQuestions(10);
        StandIn.press(GLFW.GLFW_KEY_M);
        assertInstanceOf(TypingSetupScreen.class, StandIn.MC.screen);
        assertTrue(LocalMusicPlayer.isPlaying(), "M keeps the music");
        StandIn.click("曲一覧・プレイリスト");
        // Switches back to restarting so the shared setting is left as it was.
        StandIn.click("リトライ時 継続");
    }

    /**
     * Polls up to 100 times, 50 ms apart, about five seconds in all, and fails if nothing is
     * playing by then.
     */
    private static LocalMusicPlayer.PlaybackStatus playing() throws InterruptedException {
        for (int wait = 0; wait < 100 && LocalMusicPlayer.playbackStatus() == null; wait++) {
            Thread.sleep(50);
        }
        assertNotNull(LocalMusicPlayer.playbackStatus(), "nothing plays");
        return LocalMusicPlayer.playbackStatus();
    }

    /**
     * Writes a mono, 16-bit, signed, little-endian PCM WAV at 8,000 samples per second. At two
     * bytes per sample, 20 seconds take 320,000 bytes, which is 160,000 frames.
     */
    private Path wav(String name, int seconds) throws Exception {
        AudioFormat format = new AudioFormat(8_000, 16, 1, true, false);
        byte[] samples = new byte[8_000 * 2 * seconds];
        for (int i = 0; i < samples.length; i += 2) {
            // Only the high byte of each little-endian sample is set, which gives a sine of
            // amplitude 40 × 256. The phase steps by π/20 per sample, so one period spans 40
            // samples, or 200 Hz at this rate.
            samples[i + 1] = (byte) (Math.sin(i * Math.PI / 40) * 40);
        }
        Path file = this.folder.resolve(name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    /**
     * Copies a test resource from the /media folder on the classpath into the temporary folder and
     * returns the copy's path.
     */
    private Path resource(String name) throws Exception {
        Path file = this.folder.resolve(name);
        try (InputStream input = MusicTest.class.getResourceAsStream("/media/" + name)) {
            Files.copy(input, file);
        }
        return file;
    }
}
