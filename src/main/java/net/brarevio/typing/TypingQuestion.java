/*
 * A sentence and reading pair, equal when both match.
 */
package net.brarevio.typing;

record TypingQuestion(String sentence, String reading) {
}
