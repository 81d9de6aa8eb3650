/*
 * Holds one per-client settings object, loaded at class initialisation from a JSON file in the
 * loader's config directory. The whole object is rewritten whenever a value changes. The only
 * value is the text size, stored as an enum name so that unknown or null entries fall back to
 * MEDIUM.
 */
package net.brarevio.typing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** 各クライアント固有の表示設定を永続化する。 */
final class TypingClientSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("brarevio-typing-client.json");
    private static final TypingClientSettings INSTANCE = load();

    /**
     * Kept as a name string so bad file contents fail in textSize rather than during JSON parsing.
     * The initialiser also supplies the default when the file omits the field.
     */
    private String textSize = TypingTextSize.MEDIUM.name();

    private TypingClientSettings() {
    }

    static TypingClientSettings get() {
        return INSTANCE;
    }

    TypingTextSize textSize() {
        try {
            return TypingTextSize.valueOf(textSize);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            textSize = TypingTextSize.MEDIUM.name();
            save();
            return TypingTextSize.MEDIUM;
        }
    }

    void setTextSize(TypingTextSize size) {
        // Null is treated as MEDIUM, and every change is persisted immediately.
        textSize = (size == null ? TypingTextSize.MEDIUM : size).name();
        save();
    }

    private static TypingClientSettings load() {
        if (!Files.isRegularFile(FILE)) {
            return new TypingClientSettings();
        }
        try {
            TypingClientSettings settings = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8),
                    TypingClientSettings.class);
            // Gson returns null for empty content, which falls back to defaults.
            return settings == null ? new TypingClientSettings() : settings;
        } catch (IOException | RuntimeException exception) {
            System.err.println("BrareVio Typingのクライアント設定を読み込めませんでした: " + exception.getMessage());
            return new TypingClientSettings();
        }
    }

    private void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            System.err.println("BrareVio Typingのクライアント設定を保存できませんでした: " + exception.getMessage());
        }
    }
}
