/*
 * Turns typing results into experience points and maps total experience to levels. The total
 * needed to reach level L is 100·L² plus floor(9·L³/10), computed with BigInteger and capped at
 * Long.MAX_VALUE. For example, level 1 needs 100, level 2 needs 407 and level 3 needs 924.
 * levelFor inverts that curve by search, and requiredForNext and experienceInLevel build on both.
 */
package net.brarevio.typing;

import java.math.BigInteger;

final class TypingLevelSystem {
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private TypingLevelSystem() {
    }

    /**
     * Speed counts in full at 600 kpm, and accuracy is squared, so it weighs more. With
     * maximumExperience 100, kpm 300 and accuracy 90, the reward is 100·0.5·0.81 = 40.5, which
     * rounds to 41.
     */
    static int calculateReward(TypingDifficulty difficulty, double kpm, double accuracy) {
        double speed = Math.clamp(kpm / 600.0, 0.0, 1.0);
        double accuracyRatio = Math.clamp(accuracy / 100.0, 0.0, 1.0);
        return (int) Math.round(difficulty.maximumExperience() * speed * accuracyRatio * accuracyRatio);
    }

    static long levelFor(long experience) {
        if (experience <= 0) {
            return 0;
        }

        long lower = 0;
        long upper = 1;
        // Doubles upper until the total for upper exceeds experience. The Long.MAX_VALUE / 2 cap
        // keeps the doubling from overflowing.
        while (totalForLevel(upper) <= experience && upper < Long.MAX_VALUE / 2) {
            upper *= 2;
        }

        // Binary search keeps totalForLevel(lower) <= experience < totalForLevel(upper). For 500
        // experience, upper stops at 4 (total 1657), and the search settles on level 2.
        while (lower + 1 < upper) {
            long middle = lower + (upper - lower) / 2;
            if (totalForLevel(middle) <= experience) {
                lower = middle;
            } else {
                upper = middle;
            }
        }
        return lower;
    }

    static long totalForLevel(long level) {
        if (level <= 0) {
            return 0;
        }

        BigInteger levels = BigInteger.valueOf(level);
        BigInteger quadratic = levels.pow(2).multiply(BigInteger.valueOf(100));
        // Integer division floors the cubic term. Level 1 adds 0 here and level 2 adds 7.
        BigInteger cubic = levels.pow(3).multiply(BigInteger.valueOf(9)).divide(BigInteger.TEN);
        BigInteger total = quadratic.add(cubic);
        return total.compareTo(LONG_MAX) >= 0 ? Long.MAX_VALUE : total.longValue();
    }

    static long requiredForNext(long level) {
        long current = totalForLevel(level);
        long next = totalForLevel(level + 1);
        // Once the next total is capped at Long.MAX_VALUE, the gap is measured to that cap.
        return next == Long.MAX_VALUE ? Long.MAX_VALUE - current : next - current;
    }

    static long experienceInLevel(long experience) {
        long level = levelFor(experience);
        // For zero or negative experience the level is 0, so the input comes back unchanged.
        return experience - totalForLevel(level);
    }
}
