/*
 * Expands a hiragana reading into the romaji strings accepted for it. The reading is first split
 * into tokens, each holding alternative spellings, and then every combination of those spellings
 * is walked depth first. A two-kana combination also accepts its two kana typed separately. Single
 * "n" is offered only where it cannot merge with the next kana. っ may be typed by doubling the
 * next consonant or spelled as a small kana. Results are deduplicated in generation order and stop
 * at LIMIT.
 */
package net.brarevio.typing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 平仮名の読みを、実際にキーボードで入力できるローマ字候補へ変換する。 */
final class RomajiCandidates {
    /**
     * Caps the result set, because the count multiplies per token. build checks this before every
     * step, so the set never grows past it and later alternatives are the ones dropped.
     */
    private static final int LIMIT = 262_144;
    /**
     * Kana after which a lone "n" would be read as part of the next syllable. For example, ん+な
     * typed "nna" would become な; vowels, the ya-row, the na-row and ん itself are listed.
     */
    private static final String SINGLE_N_BLOCKED_NEXT = "あいうえおやゆよなにぬねのん";
    private static final Map<String, List<String>> ROMAJI = createMap();

    private RomajiCandidates() {
    }

    static List<String> forReading(String reading) {
        List<List<String>> parts = tokenize(reading);
        Set<String> results = new LinkedHashSet<>();
        build(parts, 0, "", results);
        // An empty reading yields no tokens, so the only result is the empty string.
        return List.copyOf(results);
    }

    private static void build(List<List<String>> parts, int index, String current, Set<String> results) {
        if (results.size() >= LIMIT) {
            return;
        }
        if (index == parts.size()) {
            results.add(current);
            return;
        }
        List<String> choices = parts.get(index);
        // Sentinel token produced by tokenize for っ, matched by list equality.
        if (choices.equals(List.of("<small-tsu>"))) {
            if (index + 1 < parts.size()) {
                // Uses the first letter of each spelling of the following token. For example, っと
                // gives "t" and then "to", producing "tto". Spellings that share a first letter
                // produce the same strings, which the set merges.
                for (String next : parts.get(index + 1)) {
                    if (!next.isEmpty() && isConsonant(next.charAt(0))) {
                        build(parts, index + 1, current + next.charAt(0), results);
                    }
                }
            }
            // Explicit small-tsu spellings are offered in every position, including when っ ends
            // the reading.
            build(parts, index + 1, current + "xtu", results);
            build(parts, index + 1, current + "ltu", results);
            build(parts, index + 1, current + "xtsu", results);
            build(parts, index + 1, current + "ltsu", results);
            return;
        }
        for (String choice : choices) {
            build(parts, index + 1, current + choice, results);
        }
    }

    private static boolean isConsonant(char value) {
        // Anything other than a, i, u, e, o or n counts as a consonant, so っ before ん or a na-row
        // kana never doubles "n".
        return "aiueon".indexOf(Character.toLowerCase(value)) < 0;
    }

    private static List<List<String>> tokenize(String reading) {
        List<List<String>> result = new ArrayList<>();
        // Index is advanced inside each branch by one or two characters.
        for (int i = 0; i < reading.length();) {
            String one = reading.substring(i, i + 1);
            if (one.equals("っ")) {
                result.add(List.of("<small-tsu>"));
                i++;
                continue;
            }
            if (one.equals("ん")) {
                // False at the end of the reading, so a final ん requires "nn", "xn" or "n'". For
                // example, かんじ allows "kanji", while こんな needs "konnna".
                boolean singleNAllowed = i + 1 < reading.length()
                        && SINGLE_N_BLOCKED_NEXT.indexOf(reading.charAt(i + 1)) < 0;
                result.add(singleNAllowed
                        ? List.of("n", "nn", "xn", "n'")
                        : List.of("nn", "xn", "n'"));
                i++;
                continue;
            }
            // Two-character combinations are tried before single kana, so しゃ becomes one token
            // rather than し plus ゃ.
            if (i + 1 < reading.length()) {
                String two = reading.substring(i, i + 2);
                List<String> choices = ROMAJI.get(two);
                if (choices != null) {
                    // Adds the split spellings too. For example, しゃ gets sha and sya plus
                    // si/shi/ci × xya/lya, giving eight choices.
                    result.add(withDecomposedChoices(one, reading.substring(i + 1, i + 2), choices));
                    i += 2;
                    continue;
                }
            }
            List<String> choices = ROMAJI.get(one);
            // A character with no entry becomes its own only spelling.
            result.add(choices != null ? choices : List.of(one));
            i++;
        }
        return result;
    }

    private static List<String> withDecomposedChoices(String first, String second, List<String> combined) {
        // Combined spellings stay first; the set drops any split spelling equal to one of them.
        Set<String> choices = new LinkedHashSet<>(combined);
        List<String> firstChoices = ROMAJI.get(first);
        List<String> secondChoices = ROMAJI.get(second);
        // When either kana lacks its own entry, only the combined spellings remain.
        if (firstChoices != null && secondChoices != null) {
            for (String firstChoice : firstChoices) {
                for (String secondChoice : secondChoices) {
                    choices.add(firstChoice + secondChoice);
                }
            }
        }
        return List.copyOf(choices);
    }

    private static Map<String, List<String>> createMap() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        add(map, "あ", "a");
        add(map, "い", "i", "yi");
        add(map, "う", "u", "wu", "whu");
        add(map, "え", "e");
        add(map, "お", "o");
        add(map, "か", "ka", "ca");
        add(map, "き", "ki");
        add(map, "く", "ku", "cu", "qu");
        add(map, "け", "ke");
        add(map, "こ", "ko", "co");
        add(map, "さ", "sa");
        add(map, "し", "si", "shi", "ci");
        add(map, "す", "su");
        add(map, "せ", "se", "ce");
        add(map, "そ", "so");
        add(map, "た", "ta");
        add(map, "ち", "ti", "chi");
        add(map, "つ", "tu", "tsu");
        add(map, "て", "te");
        add(map, "と", "to");
        add(map, "な", "na");
        add(map, "に", "ni");
        add(map, "ぬ", "nu");
        add(map, "ね", "ne");
        add(map, "の", "no");
        add(map, "は", "ha");
        add(map, "ひ", "hi");
        add(map, "ふ", "fu", "hu");
        add(map, "へ", "he");
        add(map, "ほ", "ho");
        add(map, "ま", "ma");
        add(map, "み", "mi");
        add(map, "む", "mu");
        add(map, "め", "me");
        add(map, "も", "mo");
        add(map, "や", "ya");
        add(map, "ゆ", "yu");
        add(map, "よ", "yo");
        add(map, "ら", "ra");
        add(map, "り", "ri");
        add(map, "る", "ru");
        add(map, "れ", "re");
        add(map, "ろ", "ro");
        add(map, "わ", "wa");
        add(map, "を", "wo");
        add(map, "ん", "nn", "xn", "n'");
        add(map, "が", "ga");
        add(map, "ぎ", "gi");
        add(map, "ぐ", "gu");
        add(map, "げ", "ge");
        add(map, "ご", "go");
        add(map, "ざ", "za");
        add(map, "じ", "ji", "zi");
        add(map, "ず", "zu");
        add(map, "ぜ", "ze");
        add(map, "ぞ", "zo");
        add(map, "だ", "da");
        add(map, "ぢ", "di");
        add(map, "づ", "du");
        add(map, "で", "de");
        add(map, "ど", "do");
        add(map, "ば", "ba");
        add(map, "び", "bi");
        add(map, "ぶ", "bu");
        add(map, "べ", "be");
        add(map, "ぼ", "bo");
        add(map, "ぱ", "pa");
        add(map, "ぴ", "pi");
        add(map, "ぷ", "pu");
        add(map, "ぺ", "pe");
        add(map, "ぽ", "po");
        add(map, "きゃ", "kya");
        add(map, "きゅ", "kyu");
        add(map, "きょ", "kyo");
        add(map, "しゃ", "sha", "sya");
        add(map, "しゅ", "shu", "syu");
        add(map, "しょ", "sho", "syo");
        add(map, "ちゃ", "cha", "tya", "cya");
        add(map, "ちゅ", "chu", "tyu", "cyu");
        add(map, "ちょ", "cho", "tyo", "cyo");
        add(map, "ちぇ", "che", "tye");
        add(map, "にゃ", "nya");
        add(map, "にゅ", "nyu");
        add(map, "にょ", "nyo");
        add(map, "ひゃ", "hya");
        add(map, "ひゅ", "hyu");
        add(map, "ひょ", "hyo");
        add(map, "みゃ", "mya");
        add(map, "みゅ", "myu");
        add(map, "みょ", "myo");
        add(map, "りゃ", "rya");
        add(map, "りゅ", "ryu");
        add(map, "りょ", "ryo");
        add(map, "ぎゃ", "gya");
        add(map, "ぎゅ", "gyu");
        add(map, "ぎょ", "gyo");
        add(map, "じゃ", "ja", "zya");
        add(map, "じゅ", "ju", "zyu");
        add(map, "じょ", "jo", "zyo");
        add(map, "びゃ", "bya");
        add(map, "びゅ", "byu");
        add(map, "びょ", "byo");
        add(map, "ぴゃ", "pya");
        add(map, "ぴゅ", "pyu");
        add(map, "ぴょ", "pyo");
        add(map, "ぢゃ", "dya");
        add(map, "ぢゅ", "dyu");
        add(map, "ぢょ", "dyo");
        add(map, "きぇ", "kye");
        add(map, "ぎぇ", "gye");
        add(map, "しぇ", "she", "sye");
        add(map, "じぇ", "je");
        add(map, "にぇ", "nye");
        add(map, "ひぇ", "hye");
        add(map, "びぇ", "bye");
        add(map, "ぴぇ", "pye");
        add(map, "みぇ", "mye");
        add(map, "りぇ", "rye");
        add(map, "ふぁ", "fa");
        add(map, "ふぃ", "fi");
        add(map, "ふぇ", "fe");
        add(map, "ふぉ", "fo");
        add(map, "てぃ", "thi");
        add(map, "でぃ", "dhi");
        add(map, "でゅ", "dhu");
        add(map, "うぁ", "wha");
        add(map, "うぃ", "wi", "whi");
        add(map, "うぇ", "we", "whe");
        add(map, "うぉ", "who");
        add(map, "ゃ", "xya", "lya");
        add(map, "ゅ", "xyu", "lyu");
        add(map, "ょ", "xyo", "lyo");
        add(map, "ぁ", "xa", "la");
        add(map, "ぃ", "xi", "li", "xyi", "lyi");
        add(map, "ぅ", "xu", "lu");
        add(map, "ぇ", "xe", "le");
        add(map, "ぉ", "xo", "lo");
        add(map, "ー", "-");
        // Lookups are only by key, so the insertion order of the builder map does not matter once
        // copied.
        return Map.copyOf(map);
    }

    private static void add(Map<String, List<String>> map, String kana, String... values) {
        // Spellings keep their given order, which build follows when generating results.
        map.put(kana, List.of(values));
    }
}
