// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the game and config folders, and the
// loading of each fabric.mod.json's "client" entrypoints, as Fabric does at start.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
    /** System property naming the game folder; run/ when unset. */
    public static final String GAME_DIR_PROPERTY = "minecraft.gameDir";
    private static final FabricLoader INSTANCE = new FabricLoader();
    private boolean modsLoaded;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, "run")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /** Reads every fabric.mod.json on the class path and runs its "client" entrypoints, once. */
    public synchronized void loadClientMods() throws IOException, ReflectiveOperationException {
        if (this.modsLoaded) {
            return;
        }
        this.modsLoaded = true;
        Enumeration<URL> metadata = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (metadata.hasMoreElements()) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(metadata.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            // Only "client" entrypoints run here; Fabric Loader also runs every "main" entrypoint,
            // before the client ones.
            if (entrypoints == null || !entrypoints.has("client")) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                String className = entry.isJsonObject()
                        ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                // The value is used whole as a class name. Fabric's default adapter also accepts
                // Class::member forms, which fail here.
                Object initializer = Class.forName(className).getDeclaredConstructor().newInstance();
                ((ClientModInitializer) initializer).onInitializeClient();
                System.out.println("[stand-in] loaded " + mod.get("id").getAsString() + " (" + className + ")");
            }
        }
    }
}
