/*
 * Three text-size choices, each a menu label and a scale from 1.0 to 2.0; declaration order sets
 * the menu's cycling order.
 */
package net.brarevio.typing;

/** タイピング画面の問題文の表示倍率。 */
enum TypingTextSize {
    SMALL("小", 1.0F), MEDIUM("中", 1.5F), LARGE("大", 2.0F);

    private final String label;
    private final float scale;

    TypingTextSize(String label, float scale) {
        this.label = label;
        this.scale = scale;
    }

    String label() {
        return label;
    }

    float scale() {
        return scale;
    }
}
