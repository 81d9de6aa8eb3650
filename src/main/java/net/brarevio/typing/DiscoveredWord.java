/*
 * Pairs a sentence with its reading and turns it into a TypingQuestion.
 */
package net.brarevio.typing;

record DiscoveredWord(String sentence, String reading) {
    TypingQuestion toQuestion() {
        return new TypingQuestion(this.sentence, this.reading);
    }
}
