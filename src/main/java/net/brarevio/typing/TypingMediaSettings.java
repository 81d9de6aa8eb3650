/*
 * Keeps one shared set of media preferences, loaded once from a JSON file in the Fabric config
 * folder with Gson. It holds background image paths, an imported music library, named playlists
 * built from that library, playback flags, volume and several selection cursors. Every mutator
 * writes the whole object back to the file right away. Imported songs are copied into a managed
 * music folder, and removal deletes a file only when it lies inside that folder. Music accessors
 * first drop entries whose files are gone, cascading the drop to playlists. Stored indexes can
 * outlive the lists they point into, so readers clamp them.
 */
package net.brarevio.typing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.loader.api.FabricLoader;

final class TypingMediaSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("brarevio-typing-media.json");
    private static final Path MUSIC_DIR = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("brarevio-typing")
            .resolve("music");
    /**
     * Static fields initialize in text order, so this must follow GSON, FILE and MUSIC_DIR, which
     * load() uses.
     */
    private static final TypingMediaSettings INSTANCE = load();

    private List<String> backgroundPaths = new ArrayList<>();
    private List<String> musicPaths = new ArrayList<>();
    private List<MusicPlaylist> playlists = new ArrayList<>();
    private boolean randomBackground = true;
    private boolean stretchBackground = true;
    private boolean randomMusic;
    private boolean loopMusic;
    private boolean trueShuffleMusic;
    private boolean playImportedSongs = true;
    private boolean restartMusicOnRetry = true;
    /**
     * Boxed, so it can hold null. showMusicOverlay() reads null as on.
     */
    private Boolean showMusicOverlay = true;
    private float musicVolume = 0.70F;
    /**
     * Round-robin cursor for non-random background selection. It is wrapped with floorMod when
     * used.
     */
    private int nextBackgroundIndex;
    private int selectedMusicIndex;
    private int selectedPlaylistIndex;
    private int selectedPlaylistSongIndex;

    private TypingMediaSettings() {
    }

    static TypingMediaSettings get() {
        return INSTANCE;
    }

    List<String> backgroundPaths() {
        // Unlike the music lists, background paths are not pruned of missing files here.
        return List.copyOf(this.backgroundPaths);
    }

    List<String> musicPaths() {
        removeMissingMusicFiles();
        return List.copyOf(this.musicPaths);
    }

    List<String> playbackMusicPaths() {
        removeMissingMusicFiles();
        // Imported songs play when that mode is on, or when there are no playlists to fall back
        // from. Otherwise the selected playlist plays.
        if (this.playImportedSongs || this.playlists.isEmpty()) {
            return List.copyOf(this.musicPaths);
        }
        return List.copyOf(selectedPlaylist().paths);
    }

    List<MusicPlaylist> playlists() {
        removeMissingMusicFiles();
        // Each playlist is copied so callers cannot change the stored path lists.
        return this.playlists.stream().map(MusicPlaylist::copy).toList();
    }

    int selectedMusicIndex() {
        return this.musicPaths.isEmpty() ? 0 : Math.min(this.selectedMusicIndex, this.musicPaths.size() - 1);
    }

    String selectedMusicPath() {
        removeMissingMusicFiles();
        if (this.musicPaths.isEmpty()) {
            return null;
        }
        if (this.randomMusic) {
            // Random mode ignores the stored selection and picks uniformly on each call.
            return this.musicPaths.get(ThreadLocalRandom.current().nextInt(this.musicPaths.size()));
        }
        return this.musicPaths.get(selectedMusicIndex());
    }

    void selectMusic(int index) {
        // Clamps into range. Index 7 with three songs selects 2, and a negative index selects 0.
        this.selectedMusicIndex = this.musicPaths.isEmpty() ? 0 : Math.max(0, Math.min(index, this.musicPaths.size() - 1));
        save();
    }

    boolean randomMusic() {
        return this.randomMusic;
    }

    boolean loopMusic() {
        return this.loopMusic;
    }

    boolean trueShuffleMusic() {
        return this.trueShuffleMusic;
    }

    boolean playImportedSongs() {
        return this.playImportedSongs;
    }

    boolean restartMusicOnRetry() {
        return this.restartMusicOnRetry;
    }

    boolean showMusicOverlay() {
        return this.showMusicOverlay == null || this.showMusicOverlay;
    }

    int selectedPlaylistIndex() {
        return this.playlists.isEmpty() ? 0 : Math.min(this.selectedPlaylistIndex, this.playlists.size() - 1);
    }

    int selectedPlaylistSongIndex() {
        MusicPlaylist playlist = selectedPlaylistOrNull();
        return playlist == null || playlist.paths.isEmpty()
                ? 0
                : Math.min(this.selectedPlaylistSongIndex, playlist.paths.size() - 1);
    }

    float musicVolume() {
        return Math.clamp(this.musicVolume, 0.0F, 1.0F);
    }

    void toggleMusicMode() {
        this.randomMusic = !this.randomMusic;
        save();
    }

    void toggleLoopMusic() {
        this.loopMusic = !this.loopMusic;
        save();
    }

    void toggleTrueShuffleMusic() {
        this.trueShuffleMusic = !this.trueShuffleMusic;
        save();
    }

    void togglePlaybackSource() {
        this.playImportedSongs = !this.playImportedSongs;
        save();
    }

    void toggleRestartMusicOnRetry() {
        this.restartMusicOnRetry = !this.restartMusicOnRetry;
        save();
    }

    void toggleMusicOverlay() {
        // Flips the effective value, so a stored null becomes false.
        this.showMusicOverlay = !showMusicOverlay();
        save();
    }

    void changeMusicVolume(float delta) {
        // For example, 0.95 plus 0.1 stores 1.0. LocalMusicPlayer is told to refresh after the
        // save.
        this.musicVolume = Math.clamp(this.musicVolume + delta, 0.0F, 1.0F);
        save();
        LocalMusicPlayer.refreshVolume();
    }

    void setMusicVolume(float volume) {
        this.musicVolume = Math.clamp(volume, 0.0F, 1.0F);
        save();
        LocalMusicPlayer.refreshVolume();
    }

    boolean randomBackground() {
        return this.randomBackground;
    }

    boolean stretchBackground() {
        return this.stretchBackground;
    }

    void toggleStretchBackground() {
        this.stretchBackground = !this.stretchBackground;
        save();
    }

    void toggleBackgroundMode() {
        this.randomBackground = !this.randomBackground;
        save();
    }

    void addBackgrounds(List<String> paths) {
        for (String path : paths) {
            // Duplicates are matched by exact string. The file is saved even when nothing new was
            // added.
            if (!this.backgroundPaths.contains(path)) {
                this.backgroundPaths.add(path);
            }
        }
        save();
    }

    void clearBackgrounds() {
        this.backgroundPaths.clear();
        this.nextBackgroundIndex = 0;
        save();
    }

    void removeBackground(int index) {
        if (index >= 0 && index < this.backgroundPaths.size()) {
            this.backgroundPaths.remove(index);
            // Keeps the round-robin cursor at or below the new last index.
            this.nextBackgroundIndex = Math.min(this.nextBackgroundIndex, Math.max(0, this.backgroundPaths.size() - 1));
            save();
        }
    }

    /**
     * Moves one entry by remove-then-insert and returns its new index, or the old index when
     * either end is out of range. For [a,b,c], moving index 0 by +1 gives [b,a,c] and returns 1.
     */
    int moveBackground(int index, int direction) {
        int destination = index + direction;
        if (index < 0 || index >= this.backgroundPaths.size()
                || destination < 0 || destination >= this.backgroundPaths.size()) {
            return index;
        }
        String path = this.backgroundPaths.remove(index);
        this.backgroundPaths.add(destination, path);
        save();
        return destination;
    }

    String selectBackground() {
        // Drops backgrounds whose files are gone before choosing. The random branch below returns
        // without saving.
        this.backgroundPaths.removeIf(path -> !Files.isRegularFile(Path.of(path)));
        if (this.backgroundPaths.isEmpty()) {
            save();
            return null;
        }
        if (this.randomBackground) {
            return this.backgroundPaths.get(ThreadLocalRandom.current().nextInt(this.backgroundPaths.size()));
        }

        // With the cursor at 5 and three backgrounds, this shows index 2 and stores a cursor of 0
        // for next time.
        int index = Math.floorMod(this.nextBackgroundIndex, this.backgroundPaths.size());
        this.nextBackgroundIndex = (index + 1) % this.backgroundPaths.size();
        save();
        return this.backgroundPaths.get(index);
    }

    /**
     * Copies each supported, existing file into the managed folder and records the copy's absolute
     * path, not the source path. It returns how many new entries were listed. Unsupported or
     * missing sources are skipped silently. A failed copy is logged and the rest still run.
     */
    int addMusicFiles(List<String> paths) {
        int added = 0;
        try {
            // If the managed folder cannot be created, nothing is imported and the settings are
            // not saved.
            Files.createDirectories(MUSIC_DIR);
        } catch (IOException exception) {
            System.err.println("音楽フォルダを作成できませんでした: " + exception.getMessage());
            return 0;
        }

        for (String rawPath : paths) {
            Path source = Path.of(rawPath);
            if (!Files.isRegularFile(source) || !isSupportedAudioFile(rawPath)) {
                continue;
            }
            try {
                // A fresh name is chosen, so the copy never collides with an existing file.
                Path target = uniqueMusicTarget(source);
                Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                String storedPath = target.toAbsolutePath().toString();
                if (!this.musicPaths.contains(storedPath)) {
                    this.musicPaths.add(storedPath);
                    // The selection follows the most recently imported song.
                    this.selectedMusicIndex = this.musicPaths.size() - 1;
                    added++;
                }
            } catch (IOException | RuntimeException exception) {
                System.err.println("音源を追加できませんでした: " + source + " / " + exception.getMessage());
            }
        }
        save();
        return added;
    }

    void removeMusic(int index) {
        if (index < 0 || index >= this.musicPaths.size()) {
            return;
        }
        String removed = this.musicPaths.remove(index);
        // Playlists only reference library paths, so a removed song is dropped from all of them.
        for (MusicPlaylist playlist : this.playlists) {
            playlist.paths.removeIf(removed::equals);
        }
        deleteManagedMusicFile(removed);
        this.selectedMusicIndex = this.musicPaths.isEmpty() ? 0 : Math.min(this.selectedMusicIndex, this.musicPaths.size() - 1);
        normalizePlaylistSelection();
        save();
    }

    void clearMusic() {
        // Playlists are cleared too, since they could only refer to library songs.
        for (String path : this.musicPaths) {
            deleteManagedMusicFile(path);
        }
        this.musicPaths.clear();
        this.playlists.clear();
        this.selectedMusicIndex = 0;
        this.selectedPlaylistIndex = 0;
        this.selectedPlaylistSongIndex = 0;
        save();
    }

    int moveMusic(int index, int direction) {
        int destination = index + direction;
        if (index < 0 || index >= this.musicPaths.size()
                || destination < 0 || destination >= this.musicPaths.size()) {
            return index;
        }
        String path = this.musicPaths.remove(index);
        this.musicPaths.add(destination, path);
        // The selection moves with the song, even when another song was selected.
        this.selectedMusicIndex = destination;
        save();
        return destination;
    }

    /**
     * Matches on the file name suffix only, ignoring case. The contents are not checked.
     */
    static boolean isSupportedAudioFile(String path) {
        String lower = path.toLowerCase();
        return lower.endsWith(".mp3")
                || lower.endsWith(".wav")
                || lower.endsWith(".wave")
                || lower.endsWith(".aiff")
                || lower.endsWith(".aif")
                || lower.endsWith(".au")
                || lower.endsWith(".snd")
                || lower.endsWith(".ogg")
                || lower.endsWith(".oga");
    }

    void createPlaylist(String requestedName) {
        // A blank or null name becomes "Playlist N", where N is one past the current count. With
        // two playlists it becomes "Playlist 3".
        String name = requestedName == null || requestedName.isBlank()
                ? "Playlist " + (this.playlists.size() + 1)
                : requestedName.trim();
        this.playlists.add(new MusicPlaylist(name));
        this.selectedPlaylistIndex = this.playlists.size() - 1;
        this.selectedPlaylistSongIndex = 0;
        // A new playlist becomes the selection and switches playback from the imported library to
        // playlists.
        this.playImportedSongs = false;
        save();
    }

    void removeSelectedPlaylist() {
        if (this.playlists.isEmpty()) {
            return;
        }
        this.playlists.remove(selectedPlaylistIndex());
        normalizePlaylistSelection();
        // With no playlists left, playback returns to the imported library.
        if (this.playlists.isEmpty()) {
            this.playImportedSongs = true;
        }
        save();
    }

    void selectPlaylist(int direction) {
        if (this.playlists.isEmpty()) {
            return;
        }
        // Wraps in both directions. From index 0 with direction -1 and three playlists, it lands
        // on 2.
        this.selectedPlaylistIndex = Math.floorMod(this.selectedPlaylistIndex + direction, this.playlists.size());
        this.selectedPlaylistSongIndex = 0;
        this.playImportedSongs = false;
        save();
    }

    void selectPlaylistSong(int direction) {
        MusicPlaylist playlist = selectedPlaylistOrNull();
        if (playlist == null || playlist.paths.isEmpty()) {
            return;
        }
        // Wraps like selectPlaylist, so stepping past the last song returns to the first.
        this.selectedPlaylistSongIndex = Math.floorMod(this.selectedPlaylistSongIndex + direction, playlist.paths.size());
        save();
    }

    void selectPlaylistSongIndex(int index) {
        MusicPlaylist playlist = selectedPlaylistOrNull();
        if (playlist != null && !playlist.paths.isEmpty()) {
            this.selectedPlaylistSongIndex = Math.max(0, Math.min(index, playlist.paths.size() - 1));
            save();
        }
    }

    void addMusicToSelectedPlaylist(int musicIndex) {
        if (musicIndex < 0 || musicIndex >= this.musicPaths.size()) {
            return;
        }
        // Adding with no playlists creates "Playlist 1" first, and that also turns off
        // imported-song playback.
        if (this.playlists.isEmpty()) {
            createPlaylist("Playlist 1");
        }
        MusicPlaylist playlist = selectedPlaylist();
        String path = this.musicPaths.get(musicIndex);
        // A song appears at most once per playlist, and it is saved only when actually added.
        if (!playlist.paths.contains(path)) {
            playlist.paths.add(path);
            this.selectedPlaylistSongIndex = playlist.paths.size() - 1;
            save();
        }
    }

    void removeSelectedPlaylistSong() {
        MusicPlaylist playlist = selectedPlaylistOrNull();
        if (playlist == null || playlist.paths.isEmpty()) {
            return;
        }
        // Uses the clamped getter, so a stale stored index still removes a valid entry.
        playlist.paths.remove(selectedPlaylistSongIndex());
        this.selectedPlaylistSongIndex = playlist.paths.isEmpty()
                ? 0
                : Math.min(this.selectedPlaylistSongIndex, playlist.paths.size() - 1);
        save();
    }

    /**
     * Falls back to creating a default playlist without saving when none exists, so the get below
     * always has a target.
     */
    private MusicPlaylist selectedPlaylist() {
        if (this.playlists.isEmpty()) {
            this.playlists.add(new MusicPlaylist("Playlist 1"));
            this.selectedPlaylistIndex = 0;
        }
        return this.playlists.get(selectedPlaylistIndex());
    }

    /**
     * Clamps the stored indexes in memory first, without saving, so the get cannot go out of
     * range.
     */
    private MusicPlaylist selectedPlaylistOrNull() {
        normalizePlaylistSelection();
        return this.playlists.isEmpty() ? null : this.playlists.get(this.selectedPlaylistIndex);
    }

    private void normalizePlaylistSelection() {
        this.selectedPlaylistIndex = this.playlists.isEmpty()
                ? 0
                : Math.max(0, Math.min(this.selectedPlaylistIndex, this.playlists.size() - 1));
        MusicPlaylist playlist = this.playlists.isEmpty() ? null : this.playlists.get(this.selectedPlaylistIndex);
        // The song cursor is clamped against the playlist just chosen, so it stays valid after a
        // playlist change or removal.
        this.selectedPlaylistSongIndex = playlist == null || playlist.paths.isEmpty()
                ? 0
                : Math.max(0, Math.min(this.selectedPlaylistSongIndex, playlist.paths.size() - 1));
    }

    /**
     * Appends -2, -3 and so on before the extension until the name is free, so "song.mp3" becomes
     * "song-2.mp3". A name whose only dot is its first character has no extension split.
     */
    private static Path uniqueMusicTarget(Path source) {
        String name = source.getFileName().toString();
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }

        Path target = MUSIC_DIR.resolve(name);
        int copy = 2;
        while (Files.exists(target)) {
            target = MUSIC_DIR.resolve(base + "-" + copy + extension);
            copy++;
        }
        return target;
    }

    private void removeMissingMusicFiles() {
        boolean changed = this.musicPaths.removeIf(path -> !Files.isRegularFile(Path.of(path)));
        for (MusicPlaylist playlist : this.playlists) {
            // Playlist entries no longer in the library are removed as well, keeping playlists a
            // subset of it.
            changed |= playlist.paths.removeIf(path -> !this.musicPaths.contains(path));
        }
        // Clamps and saves only when something was removed, so plain reads do not rewrite the
        // file.
        if (changed) {
            this.selectedMusicIndex = this.musicPaths.isEmpty()
                    ? 0
                    : Math.min(this.selectedMusicIndex, this.musicPaths.size() - 1);
            normalizePlaylistSelection();
            save();
        }
    }

    private void deleteManagedMusicFile(String path) {
        try {
            // Normalizing removes ".." segments before the prefix test, so only paths truly under
            // the managed folder are deleted. Songs recorded from elsewhere are never touched.
            Path source = Path.of(path).toAbsolutePath().normalize();
            Path managedRoot = MUSIC_DIR.toAbsolutePath().normalize();
            if (source.startsWith(managedRoot)) {
                Files.deleteIfExists(source);
            }
        } catch (IOException | RuntimeException exception) {
            System.err.println("音源ファイルを削除できませんでした: " + exception.getMessage());
        }
    }

    /**
     * A missing, empty or unreadable file yields defaults, which are not written until the next
     * mutation.
     */
    private static TypingMediaSettings load() {
        if (!Files.isRegularFile(FILE)) {
            return new TypingMediaSettings();
        }
        try {
            TypingMediaSettings settings = GSON.fromJson(
                    Files.readString(FILE, StandardCharsets.UTF_8),
                    TypingMediaSettings.class
            );
            if (settings == null) {
                return new TypingMediaSettings();
            }
            // Null lists and blank playlist names are repaired so the rest of the class can assume
            // non-null lists.
            if (settings.backgroundPaths == null) {
                settings.backgroundPaths = new ArrayList<>();
            }
            if (settings.musicPaths == null) {
                settings.musicPaths = new ArrayList<>();
            }
            if (settings.playlists == null) {
                settings.playlists = new ArrayList<>();
            }
            for (MusicPlaylist playlist : settings.playlists) {
                if (playlist.paths == null) {
                    playlist.paths = new ArrayList<>();
                }
                if (playlist.name == null || playlist.name.isBlank()) {
                    playlist.name = "Playlist";
                }
            }
            // Values from the file are clamped to the same ranges the mutators enforce.
            settings.musicVolume = Math.clamp(settings.musicVolume, 0.0F, 1.0F);
            settings.selectedMusicIndex = settings.musicPaths.isEmpty()
                    ? 0
                    : Math.max(0, Math.min(settings.selectedMusicIndex, settings.musicPaths.size() - 1));
            settings.normalizePlaylistSelection();
            return settings;
        } catch (IOException | RuntimeException exception) {
            System.err.println("メディア設定を読み込めませんでした: " + exception.getMessage());
            return new TypingMediaSettings();
        }
    }

    /**
     * Writes every instance field as JSON, selection cursors included. A write failure is only
     * logged, and the in-memory state stays as changed.
     */
    private void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            System.err.println("メディア設定を保存できませんでした: " + exception.getMessage());
        }
    }

    static final class MusicPlaylist {
        private String name;
        private List<String> paths = new ArrayList<>();

        /**
         * No-argument constructor for Gson to build instances from JSON.
         */
        private MusicPlaylist() {
        }

        private MusicPlaylist(String name) {
            this.name = name;
        }

        String name() {
            return this.name;
        }

        List<String> paths() {
            return List.copyOf(this.paths);
        }

        /**
         * Gives the copy its own path list, so changes to it do not reach the stored playlist.
         */
        private MusicPlaylist copy() {
            MusicPlaylist copied = new MusicPlaylist(this.name);
            copied.paths = new ArrayList<>(this.paths);
            return copied;
        }
    }
}
