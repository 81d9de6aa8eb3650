/*
 * Three difficulty levels, each with a maximum experience value and an inclusive reading-length
 * range counted in code points: 2–5, 6–9 and 10–15. accepts tests a reading against that range, so
 * a seven-kana reading fits only NORMAL, and readings outside 2–15 fit none.
 */
package net.brarevio.typing;

enum TypingDifficulty {
    EASY("EASY", 2, 5, 2_000), NORMAL("NORMAL", 6, 9, 4_000), HARD("HARD", 10, 15, 6_000);

    private final String label;
    private final int minimum;
    private final int maximum;
    private final int maximumExperience;

    TypingDifficulty(String label, int minimum, int maximum, int maximumExperience) {
        this.label = label;
        this.minimum = minimum;
        this.maximum = maximum;
        this.maximumExperience = maximumExperience;
    }

    int maximumExperience() {
        return maximumExperience;
    }

    String label() {
        return label;
    }

    boolean accepts(String reading) {
        int length = reading.codePointCount(0, reading.length());
        return length >= minimum && length <= maximum;
    }
}
