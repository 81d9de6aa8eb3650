// Stand-in for Minecraft's net.minecraft.network.chat.Component: plain text.
package net.minecraft.network.chat;

public final class Component {
    private static final Component EMPTY = new Component("");

    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    /**
     * One shared instance here; Minecraft builds a new mutable component on each call.
     */
    public static Component empty() {
        return EMPTY;
    }

    public String getString() {
        return this.text;
    }
}
