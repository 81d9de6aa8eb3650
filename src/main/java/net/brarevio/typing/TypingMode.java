/*
 * Names the four typing modes, with no data or behavior attached.
 */
package net.brarevio.typing;

enum TypingMode {
    STANDARD,
    FREE,
    SKILL_TEST,
    PRACTICE
}
