/*
 * Manages imported audio files and named playlists for the typing mod, on a screen with two list
 * columns, a row of setting toggles and a volume slider. `init` builds every widget from the
 * current `TypingMediaSettings`. Any change that alters a button label calls
 * `refreshMusicWidgets`, which clears and rebuilds the screen. `selectedIndex` and
 * `selectionSource` decide which column is highlighted and what the Play button plays, and each
 * local selection change is written back through `selectMusic`. While `creatingPlaylist` is set,
 * `init` adds a name-entry panel, key handling confirms or cancels it, and clicks on the lists are
 * ignored.
 */
package net.brarevio.typing;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

final class MusicPlaylistScreen extends Screen {

    /**
     * Opaque ARGB text colours shared by the list rows, headers and status lines.
     */
    private static final int WHITE = 0xFFF2F2F2;
    private static final int GRAY = 0xFFAAAAAA;
    private static final int ORANGE = 0xFFFFAE57;
    private static final int BLUE = 0xFF52A8FF;
    private static final int GREEN = 0xFF70E070;

    /**
     * Screen restored by the Back button and by `onClose`.
     */
    private final Screen parent;
    /**
     * Index into the imported list from `musicPaths()`. It can briefly point past the end after a
     * removal, until `normalizeSelection` clamps it.
     */
    private int selectedIndex;
    private String message = "";
    /**
     * While true, `init` adds the name panel, rendering draws its box, Enter and Escape are
     * intercepted, and list clicks are not handled.
     */
    private boolean creatingPlaylist;
    /**
     * Recreated only when `init` runs with `creatingPlaylist` set, so it stays null until the
     * panel is first opened.
     */
    private EditBox playlistNameInput;
    /**
     * Which column owns the current selection. It controls the highlight and whether Play tries a
     * playlist song first.
     */
    private SelectionSource selectionSource = SelectionSource.IMPORTED;

    MusicPlaylistScreen(Screen parent) {
        super(Component.literal("インポートした曲一覧"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Every rebuild reloads the selection from settings, so the screen starts from the
        // persisted index rather than a stale local one.
        selectedIndex = TypingMediaSettings.get().selectedMusicIndex();

        int top = topButtonY();
        int secondTop = secondButtonY();
        int bottomTop = bottomButtonY();
        int bottomSecondTop = bottomSecondButtonY();
        // Anchors the four playlist buttons 390 px from the right edge, but never left of x 20.
        // Example: width 854 gives 464, and the last button ends at 464+290+80 = 834.
        int rightButtonsX = Math.max(20, this.width - 390);

        this.addRenderableWidget(Button.builder(Component.literal("音源をインポート"), button -> selectFiles())
                .bounds(20, top, 120, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("再生"), button -> playSelectedOnScreen())
                .bounds(148, top, 58, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("停止"), button -> LocalMusicPlayer.stop())
                .bounds(212, top, 58, 20)
                .build());
        // The slider fills the space after x 278, kept within 100 to 160 px. Example: width 854
        // gives 476, which is capped to 160; width 427 gives 49, which is raised to 100.
        this.addRenderableWidget(new MusicVolumeSlider(278, top, Math.min(160, Math.max(100, this.width - 378)), 20));
        this.addRenderableWidget(Button.builder(Component.literal("戻る"), button -> this.minecraft.setScreen(this.parent))
                .bounds(this.width - 80, top, 60, 20)
                .build());

        // Each toggle's label is computed once, at build time. So every toggle flips its setting
        // and then rebuilds all widgets to show the new state.
        this.addRenderableWidget(Button.builder(sourceLabel(), button -> {
            TypingMediaSettings.get().togglePlaybackSource();
            refreshMusicWidgets();
        }).bounds(20, secondTop, 120, 20).build());
        this.addRenderableWidget(Button.builder(randomLabel(), button -> {
            TypingMediaSettings.get().toggleMusicMode();
            refreshMusicWidgets();
        }).bounds(148, secondTop, 90, 20).build());
        this.addRenderableWidget(Button.builder(loopLabel(), button -> {
            TypingMediaSettings.get().toggleLoopMusic();
            refreshMusicWidgets();
        }).bounds(246, secondTop, 90, 20).build());
        this.addRenderableWidget(Button.builder(shuffleLabel(), button -> {
            TypingMediaSettings.get().toggleTrueShuffleMusic();
            refreshMusicWidgets();
        }).bounds(344, secondTop, 150, 20).build());
        this.addRenderableWidget(Button.builder(retryLabel(), button -> {
            TypingMediaSettings.get().toggleRestartMusicOnRetry();
            refreshMusicWidgets();
        }).bounds(502, secondTop, Math.min(170, Math.max(120, this.width - 522)), 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("曲を削除"), button -> removeSelected())
                .bounds(20, bottomTop, 80, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("全曲削除"), button -> clearAll())
                .bounds(106, bottomTop, 80, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("プレイリストへ追加"), button -> addToPlaylist())
                .bounds(192, bottomTop, 130, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("新規プレイリスト"), button -> beginCreatePlaylist())
                .bounds(rightButtonsX, bottomTop, 120, 20)
                .build());
        // Moving through playlists also moves the selection to the playlist column, so the
        // highlight and Play follow it.
        this.addRenderableWidget(Button.builder(Component.literal("前のリスト"), button -> {
            TypingMediaSettings.get().selectPlaylist(-1);
            selectionSource = SelectionSource.PLAYLIST;
            refreshMusicWidgets();
        }).bounds(rightButtonsX + 126, bottomTop, 76, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("次のリスト"), button -> {
            TypingMediaSettings.get().selectPlaylist(1);
            selectionSource = SelectionSource.PLAYLIST;
            refreshMusicWidgets();
        }).bounds(rightButtonsX + 208, bottomTop, 76, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("リスト削除"), button -> {
            TypingMediaSettings.get().removeSelectedPlaylist();
            selectionSource = SelectionSource.PLAYLIST;
            refreshMusicWidgets();
        }).bounds(rightButtonsX + 290, bottomTop, 80, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("リストから削除"), button -> {
            TypingMediaSettings.get().removeSelectedPlaylistSong();
            selectionSource = SelectionSource.PLAYLIST;
            refreshMusicWidgets();
        }).bounds(this.width - 118, bottomSecondTop, 98, 20).build());
        // Only this button's label depends on the overlay setting, so it relabels itself instead
        // of rebuilding the screen.
        this.addRenderableWidget(Button.builder(overlayLabel(), button -> {
            TypingMediaSettings.get().toggleMusicOverlay();
            button.setMessage(overlayLabel());
        }).bounds(20, bottomSecondTop, 190, 20).build());

        // Uses the same formulas as the box drawn in `extractRenderState`, so the input and
        // buttons sit inside it. Example: at 854×480, panelWidth = min(330, max(240, 814)) = 330,
        // panelLeft = 427−165 = 262, and panelTop = max(70, 206) = 206.
        if (this.creatingPlaylist) {
            int panelWidth = Math.min(330, Math.max(240, this.width - 40));
            int panelLeft = this.width / 2 - panelWidth / 2;
            int panelTop = Math.max(70, this.height / 2 - 34);
            this.playlistNameInput = new EditBox(this.font, panelLeft + 10, panelTop + 20, panelWidth - 20, 20,
                    Component.literal("Playlist name"));
            this.playlistNameInput.setMaxLength(40);
            // The suggested name counts the existing playlists. With two playlists the default is
            // "Playlist 3".
            this.playlistNameInput.setValue("Playlist " + (TypingMediaSettings.get().playlists().size() + 1));
            this.addRenderableWidget(this.playlistNameInput);
            this.addRenderableWidget(Button.builder(Component.literal("作成"), button -> confirmCreatePlaylist())
                    .bounds(panelLeft + 10, panelTop + 46, 90, 20)
                    .build());
            this.addRenderableWidget(Button.builder(Component.literal("キャンセル"), button -> {
                this.creatingPlaylist = false;
                refreshMusicWidgets();
            }).bounds(panelLeft + panelWidth - 100, panelTop + 46, 90, 20).build());
            this.setInitialFocus(this.playlistNameInput);
        }

        // Runs last so `selectedIndex` is clamped to the current list and written back to settings
        // on every rebuild.
        normalizeSelection();
    }

    private int topButtonY() {
        // The top row follows a twelfth of the height, kept within 34 to 46. Example: height 480
        // gives 40; height 300 gives 25, which is raised to 34.
        return Math.max(34, Math.min(46, this.height / 12));
    }

    private int secondButtonY() {
        // The second button row sits 28 px below the first.
        return topButtonY() + 28;
    }

    private int listTopY() {
        // The lists start 34 px below the second row, which leaves room for the column headers
        // drawn 14 px above the list top.
        return secondButtonY() + 34;
    }

    private int bottomButtonY() {
        // Both bottom button rows are anchored to the bottom edge, 28 px apart.
        return this.height - 58;
    }

    private int bottomSecondButtonY() {
        return this.height - 30;
    }

    /**
     * The mode, volume and message lines stack upward from the bottom buttons at 14 px steps.
     */
    private int modeTextY() {
        return bottomButtonY() - 48;
    }

    private int volumeTextY() {
        return bottomButtonY() - 34;
    }

    private int messageTextY() {
        return bottomButtonY() - 20;
    }

    private int listBottomY() {
        // The list is at least 48 px tall even on short windows. Example: at height 480, listTop
        // is 102 and modeTextY is 374, so the list bottom is max(150, 364) = 364.
        return Math.max(listTopY() + 48, modeTextY() - 10);
    }

    private int leftPanelRight() {
        // The left column takes three fifths of the width, leaves at least 170 px on the right,
        // and is never narrower than 320. Example: width 854 gives min(684, 512) = 512.
        return Math.max(320, Math.min(this.width - 170, this.width * 3 / 5));
    }

    private int visibleRows() {
        // Rows that fit between the list bounds, with at least 3. Example: (364−102−6)/13 = 19.
        return Math.max(3, (listBottomY() - listTopY() - 6) / rowHeight());
    }

    private int rowHeight() {
        // Shared by drawing and click mapping, so a clicked row always matches the row drawn
        // there.
        return 13;
    }

    private int importedStartIndex(List<String> imported) {
        int visibleRows = visibleRows();
        // Scrolls so the selection sits near the middle of the view, without leaving blank rows at
        // the end. Example: 19 rows and 50 songs with selection 30 give start min(21, 31) = 21;
        // selection 3 gives −6, clamped to 0.
        return imported.isEmpty() ? 0 : Math.max(0, Math.min(selectedIndex - visibleRows / 2, Math.max(0, imported.size() - visibleRows)));
    }

    private void refreshMusicWidgets() {
        // Clearing first stops `init` from stacking duplicate widgets. `init` then rereads every
        // setting for the labels.
        this.clearWidgets();
        this.init();
    }

    private void selectFiles() {
        // Opens a native multi-select dialog. The result is null on cancel, and with several files
        // the paths are joined by '|', hence the split below.
        String selected = TinyFileDialogs.tinyfd_openFileDialog(
                "音源を選択",
                "",
                null,
                "音源ファイル mp3 wav aiff au ogg",
                true);
        if (selected == null || selected.isBlank()) {
            return;
        }
        // Unsupported extensions are dropped before they reach the settings. The count returned by
        // `addMusicFiles` decides the message, and 0 shows the supported formats.
        List<String> paths = Arrays.stream(selected.split("\\|"))
                .filter(TypingMediaSettings::isSupportedAudioFile)
                .toList();
        int added = TypingMediaSettings.get().addMusicFiles(paths);
        // Picks up whatever selection the settings hold after the add, and moves focus to the
        // imported column.
        this.selectedIndex = TypingMediaSettings.get().selectedMusicIndex();
        this.selectionSource = SelectionSource.IMPORTED;
        this.message = added == 0 ? "対応音源を追加できませんでした mp3 wav aiff au ogg を選んでください" : (added + "件の音源をインポートしました");
    }

    private void addToPlaylist() {
        List<String> paths = TypingMediaSettings.get().musicPaths();
        if (paths.isEmpty()) {
            this.message = "追加できる曲がありません";
            return;
        }
        // Clamps the index to the last imported song before adding it to the selected playlist.
        TypingMediaSettings.get().addMusicToSelectedPlaylist(Math.min(this.selectedIndex, paths.size() - 1));
        this.message = "選択中の曲をプレイリストへ追加しました";
        refreshMusicWidgets();
    }

    private void playSelectedOnScreen() {
        // In the playlist column, Play uses the selected playlist song when one is valid. With no
        // playlists or an out-of-range song index, it falls through to the imported selection.
        if (this.selectionSource == SelectionSource.PLAYLIST) {
            List<TypingMediaSettings.MusicPlaylist> playlists = TypingMediaSettings.get().playlists();
            if (!playlists.isEmpty()) {
                TypingMediaSettings.MusicPlaylist playlist = playlists.get(TypingMediaSettings.get().selectedPlaylistIndex());
                List<String> songs = playlist.paths();
                int songIndex = TypingMediaSettings.get().selectedPlaylistSongIndex();
                if (!songs.isEmpty() && songIndex >= 0 && songIndex < songs.size()) {
                    LocalMusicPlayer.play(Path.of(songs.get(songIndex)), TypingMediaSettings.get().loopMusic());
                    this.message = "選択中のプレイリスト曲を再生しています";
                    return;
                }
            }
        }
        List<String> imported = TypingMediaSettings.get().musicPaths();
        if (imported.isEmpty() || this.selectedIndex < 0 || this.selectedIndex >= imported.size()) {
            this.message = "再生できる曲がありません";
            return;
        }
        // Playing an imported song moves focus to the imported column and persists the index.
        LocalMusicPlayer.play(Path.of(imported.get(this.selectedIndex)), TypingMediaSettings.get().loopMusic());
        this.selectionSource = SelectionSource.IMPORTED;
        TypingMediaSettings.get().selectMusic(this.selectedIndex);
        this.message = "選択中の曲を再生しています";
    }

    private void beginCreatePlaylist() {
        this.creatingPlaylist = true;
        refreshMusicWidgets();
    }

    private void confirmCreatePlaylist() {
        // Guards against the panel never having been built; whatever text is present is passed on
        // as the name.
        String name = this.playlistNameInput == null ? "" : this.playlistNameInput.getValue();
        TypingMediaSettings.get().createPlaylist(name);
        this.creatingPlaylist = false;
        this.selectionSource = SelectionSource.PLAYLIST;
        this.message = "プレイリストを作成しました";
        refreshMusicWidgets();
    }

    private void removeSelected() {
        LocalMusicPlayer.stop();
        TypingMediaSettings.get().removeMusic(this.selectedIndex);
        // After removal the index may be past the end. Example: removing index 4 from 5 songs
        // leaves size 4, so it is clamped to 3.
        normalizeSelection();
        this.selectionSource = SelectionSource.IMPORTED;
        this.message = "曲を削除しました";
    }

    private void clearAll() {
        LocalMusicPlayer.stop();
        TypingMediaSettings.get().clearMusic();
        // Reset directly to 0, the same value `normalizeSelection` gives for an empty list.
        this.selectedIndex = 0;
        this.selectionSource = SelectionSource.IMPORTED;
        this.message = "インポート曲をすべて削除しました";
    }

    private void normalizeSelection() {
        int size = TypingMediaSettings.get().musicPaths().size();
        // An empty list gives 0 rather than −1, so `selectedIndex` is never negative.
        this.selectedIndex = size == 0 ? 0 : Math.clamp(this.selectedIndex, 0, size - 1);
        TypingMediaSettings.get().selectMusic(this.selectedIndex);
    }

    private Component sourceLabel() {
        return Component.literal("対象 " + (TypingMediaSettings.get().playImportedSongs() ? "全曲" : "プレイリスト"));
    }

    private Component randomLabel() {
        return Component.literal("ランダム " + (TypingMediaSettings.get().randomMusic() ? "ON" : "OFF"));
    }

    private Component loopLabel() {
        return Component.literal("ループ " + (TypingMediaSettings.get().loopMusic() ? "ON" : "OFF"));
    }

    private Component shuffleLabel() {
        return Component.literal(TypingMediaSettings.get().trueShuffleMusic() ? "完全シャッフル" : "周回シャッフル");
    }

    private Component retryLabel() {
        return Component.literal("リトライ時 " + (TypingMediaSettings.get().restartMusicOnRetry() ? "最初から" : "継続"));
    }

    private Component overlayLabel() {
        return Component.literal("タイピング画面の曲表示 " + (TypingMediaSettings.get().showMusicOverlay() ? "ON" : "OFF"));
    }

    private String volumeMessage() {
        // The volume is stored as a fraction. Example: 0.35 is shown as "音量 35%".
        return "音量 " + Math.round(TypingMediaSettings.get().musicVolume() * 100.0f) + "%";
    }

    /**
     * Which list column the current selection refers to.
     */
    private enum SelectionSource {
        IMPORTED,
        PLAYLIST
    }

    /**
     * Slider bound to the music volume setting. Its 0 to 1 value is stored directly as the volume.
     */
    private static final class MusicVolumeSlider extends AbstractSliderButton {
        private MusicVolumeSlider(int x, int y, int width, int height) {
            // Starts from the saved volume. `updateMessage` fills the label, which is built empty.
            super(x, y, width, height, Component.empty(), TypingMediaSettings.get().musicVolume());
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal("音量 " + Math.round(this.value * 100.0) + "%"));
        }

        @Override
        protected void applyValue() {
            // Snaps to whole percent, so the stored volume matches the label. Example: 0.4567 →
            // 45.67 → 46 → 0.46.
            this.value = Math.round(this.value * 100.0) / 100.0;
            TypingMediaSettings.get().setMusicVolume((float) this.value);
            updateMessage();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While naming a playlist, Enter or keypad Enter confirms. Escape only closes the panel
        // instead of reaching the default handling.
        if (this.creatingPlaylist) {
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                confirmCreatePlaylist();
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                this.creatingPlaylist = false;
                refreshMusicWidgets();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first. Once the panel is open, a click that no widget took is
        // swallowed rather than selecting a row.
        boolean handled = super.mouseClicked(event, doubleClick);
        if (handled || this.creatingPlaylist) {
            return handled;
        }
        if (event.button() != 0) {
            return false;
        }
        // Only the left button selects. The imported column is tried first, and the playlist
        // column only if that click missed it.
        return selectImportedByClick(event.x(), event.y()) || selectPlaylistSongByClick(event.x(), event.y());
    }

    private boolean selectImportedByClick(double mouseX, double mouseY) {
        List<String> imported = TypingMediaSettings.get().musicPaths();
        if (imported.isEmpty()) {
            return false;
        }
        int listTop = listTopY();
        int rowHeight = rowHeight();
        int leftWidth = leftPanelRight();
        // The hit area matches the imported highlight's x range (20 to leftWidth−16) and the
        // list's vertical bounds.
        if (mouseX < 20 || mouseX > leftWidth - 16 || mouseY < listTop || mouseY > listBottomY()) {
            return false;
        }
        // Maps y to a visible row, then offsets by the scroll start. Example: mouseY 130 with
        // listTop 102 gives row 28/13 = 2.
        int row = (int) ((mouseY - listTop) / rowHeight);
        int index = importedStartIndex(imported) + row;
        // Rejects clicks on blank rows below the last song.
        if (index < 0 || index >= imported.size()) {
            return false;
        }

        this.selectedIndex = index;
        this.selectionSource = SelectionSource.IMPORTED;
        TypingMediaSettings.get().selectMusic(this.selectedIndex);
        this.message = "曲を選択しました";
        return true;
    }

    private boolean selectPlaylistSongByClick(double mouseX, double mouseY) {
        List<TypingMediaSettings.MusicPlaylist> playlists = TypingMediaSettings.get().playlists();
        if (playlists.isEmpty()) {
            return false;
        }
        int leftWidth = leftPanelRight();
        int right = leftWidth + 12;
        // Playlist songs start 24 px down, below the playlist name header, matching the drawn
        // rows.
        int listTop = listTopY() + 24;
        int rowHeight = rowHeight();
        if (mouseX < right || mouseX > this.width - 24 || mouseY < listTop || mouseY > listBottomY()) {
            return false;
        }
        TypingMediaSettings.MusicPlaylist playlist = playlists.get(TypingMediaSettings.get().selectedPlaylistIndex());
        List<String> songs = playlist.paths();
        int row = (int) ((mouseY - listTop) / rowHeight);
        // Matches the drawing loop's limit of visibleRows−2 rows, so clicks below the drawn songs
        // are ignored.
        int maxRows = Math.max(0, visibleRows() - 2);
        if (row < 0 || row >= maxRows || row >= songs.size()) {
            return false;
        }

        this.selectionSource = SelectionSource.PLAYLIST;
        // The playlist column never scrolls, so the clicked row is the song index itself.
        TypingMediaSettings.get().selectPlaylistSongIndex(row);
        this.message = "プレイリスト内の曲を選択しました";
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Fills the background, draws both columns and the status text, then calls `super` last so
        // widgets render on top.
        graphics.fill(0, 0, this.width, this.height, 0xE0202630);
        graphics.centeredText(this.font, "インポートした曲一覧", this.width / 2, 10, ORANGE);

        List<String> imported = TypingMediaSettings.get().musicPaths();
        List<TypingMediaSettings.MusicPlaylist> playlists = TypingMediaSettings.get().playlists();
        int listTop = listTopY();
        int listBottom = listBottomY();
        int rowHeight = rowHeight();
        int leftWidth = leftPanelRight();

        graphics.text(this.font, "インポート曲 " + imported.size() + "件  左クリックで選択", 20, listTop - 14, BLUE, true);
        graphics.fill(16, listTop - 3, leftWidth - 10, listBottom, 0x66000000);
        int visibleRows = visibleRows();
        int start = importedStartIndex(imported);
        for (int i = 0; i < visibleRows && start + i < imported.size(); i++) {
            int index = start + i;
            int y = listTop + i * rowHeight;
            // Only the column named by `selectionSource` shows a highlight, so at most one row is
            // highlighted.
            boolean selected = this.selectionSource == SelectionSource.IMPORTED && index == this.selectedIndex;
            if (selected) {
                graphics.fill(20, y - 2, leftWidth - 16, y + 11, 0x884AA3FF);
            }
            // Names are numbered from 1 and show only the file name, shortened to 70 characters.
            graphics.text(this.font, (index + 1) + ". " + shorten(Path.of(imported.get(index)).getFileName().toString(), 70), 24, y,
                    selected ? WHITE : GRAY, true);
        }
        if (imported.isEmpty()) {
            graphics.text(this.font, "音源がありません 音源をインポートしてください", 24, listTop + 8, GRAY, true);
        }

        int right = leftWidth + 12;
        graphics.text(this.font, "プレイリスト  左クリックで選択", right, listTop - 14, BLUE, true);
        graphics.fill(right - 4, listTop - 3, this.width - 20, listBottom, 0x66000000);
        if (playlists.isEmpty()) {
            graphics.text(this.font, "プレイリストがありません", right, listTop + 8, GRAY, true);
        } else {
            int playlistIndex = TypingMediaSettings.get().selectedPlaylistIndex();
            TypingMediaSettings.MusicPlaylist playlist = playlists.get(playlistIndex);
            graphics.text(this.font, (playlistIndex + 1) + " / " + playlists.size() + "  " + playlist.name(), right, listTop + 2, ORANGE, true);
            List<String> songs = playlist.paths();
            int selectedSong = TypingMediaSettings.get().selectedPlaylistSongIndex();
            // Without scrolling, only the first visibleRows−2 songs are drawn. Names are shortened
            // to 38 characters to fit the narrower column.
            for (int i = 0; i < Math.min(visibleRows - 2, songs.size()); i++) {
                int y = listTop + 24 + i * rowHeight;
                boolean selected = this.selectionSource == SelectionSource.PLAYLIST && i == selectedSong;
                if (selected) {
                    graphics.fill(right, y - 2, this.width - 24, y + 11, 0x8856C080);
                }
                graphics.text(this.font, (i + 1) + ". " + shorten(Path.of(songs.get(i)).getFileName().toString(), 38), right + 4, y,
                        selected ? WHITE : GRAY, true);
            }
            if (songs.isEmpty()) {
                graphics.text(this.font, "左の曲を選んでプレイリストへ追加できます", right + 4, listTop + 26, GRAY, true);
            }
        }

        String mode = "再生対象: " + (TypingMediaSettings.get().playImportedSongs() ? "インポート全曲" : "選択中プレイリスト") + "    ランダム: " + (TypingMediaSettings.get().randomMusic() ? "ON" : "OFF") + "    ループ: " + (TypingMediaSettings.get().loopMusic() ? "ON" : "OFF") + "    " + (TypingMediaSettings.get().trueShuffleMusic() ? "完全シャッフル" : "周回シャッフル") + "    " + (TypingMediaSettings.get().restartMusicOnRetry() ? "リトライで曲を最初から" : "リトライでも曲を継続");
        graphics.centeredText(this.font, mode, this.width / 2, modeTextY(), GREEN);
        graphics.centeredText(this.font, volumeMessage(), this.width / 2, volumeTextY(), ORANGE);
        graphics.centeredText(this.font, this.message, this.width / 2, messageTextY(), GRAY);

        // The box is drawn before `super`, so the name input and its buttons appear over it.
        if (this.creatingPlaylist) {
            int panelWidth = Math.min(330, Math.max(240, this.width - 40));
            int panelLeft = this.width / 2 - panelWidth / 2;
            int panelTop = Math.max(70, this.height / 2 - 34);
            graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 74, 0xE0000000);
            graphics.outline(panelLeft, panelTop, panelWidth, 74, 0x88FFFFFF);
            graphics.centeredText(this.font, "プレイリスト名を入力", this.width / 2, panelTop + 7, ORANGE);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private String shorten(String value, int max) {
        // The result never exceeds `max` characters. Example: a 75-character name with max 70
        // keeps 67 characters plus "...".
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 3)) + "...";
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all screens.
        this.minecraft.setScreen(this.parent);
    }
}
