/*
 * Loads a list of banned words from the app asset banned.txt when constructed and answers whether
 * a text contains one of them, or masks every match with a single char. addWord fills a hash set
 * plus four tables indexed by char value, which hasWord and replaceWith share. These tables reject
 * most start positions and lengths cheaply, so the set is consulted only for candidates that pass
 * every check.
 */
package com.velrito.turnover.manager.chat;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.velrito.turnover.TurnoverApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

public class WordFilter {

    /**
     * Holds every word of two or more chars; one-char words live only in charCheck.
     */
    private HashSet<String> hash = new HashSet<String>();
    /**
     * Bit i (0 to 6) is set when some word has this char at position i; bit 7 covers position 7
     * and beyond.
     */
    private byte[] fastCheck = new byte[65536];
    /**
     * Indexed by a word's first char; bit (length - 2), capped at 7, records which word lengths
     * start with it.
     */
    private byte[] fastLength = new byte[65536];
    private boolean[] charCheck = new boolean[65536];
    private boolean[] endCheck = new boolean[65536];
    private int maxWordLength = 0;
    /**
     * Starts at MAX_VALUE so the first word lowers it; if no word loads, it stays there and no
     * length test passes.
     */
    private int minWordLength = Integer.MAX_VALUE;

    public WordFilter() {
        BufferedReader br = null;
        try {
            String word;
            // Needs the application context to be set before the filter is built.
            AssetManager am = TurnoverApplication.Companion.getAppContext().getAssets();
            br = new BufferedReader(new InputStreamReader(am.open("banned.txt")));
            while ((word = br.readLine()) != null) {
                // Blank lines are skipped, but other lines are added untrimmed, so surrounding
                // spaces become part of the word.
                if (word.trim().length() == 0)
                    continue;
                addWord(word);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addWord(String word) {
        maxWordLength = Math.max(maxWordLength, word.length());
        minWordLength = Math.min(minWordLength, word.length());

        // This method adds a word to the filter.
        for (int i = 0; i < 7 && i < word.length(); i++) fastCheck[word.charAt(i)] |= 1 << i; 		// Fill in the fast check and length fields
        // Example: for "abc", 'a' gets bit 0, 'b' bit 1 and 'c' bit 2. Below, fastLength['a'] gets
        // bit 1 (length 3 - 2) and endCheck['c'] is set.
        for (int i = 7; i < word.length(); i++) fastCheck[word.charAt(i)] |= 128;
        if (word.length() == 1) {
            charCheck[word.charAt(0)] = true;
        } else {
            fastLength[word.charAt(0)] |= 1 << Math.min(7, word.length()-2);
            endCheck[word.charAt(word.length()-1)] = true;
            hash.add(word);
        }
    }

    public boolean hasWord(String text) {
        // A null or empty text returns false.
        if (!TextUtils.isEmpty(text)) {
            int i = 0, length, l;
            char c;

            while (i < text.length()) {
                length = 1;
                // The current char is tried directly when it can start a word. Otherwise i first
                // advances to the next char whose bit 0 is set, meaning it can start a word.
                if ((fastCheck[text.charAt(i)] & 1) > 0) {
                    // the first character can already start a word
                } else {
                    while (i < text.length()-1 && (fastCheck[text.charAt(++i)] & 1) <= 0);
                }
                c = text.charAt(i);
                if (minWordLength == 1 && charCheck[c]) {
                    return true;
                }
                l = 1;
                // The bound keeps i + l inside the text while limiting the window to the longest
                // word.
                while (l <= Math.min(maxWordLength, text.length()-i-1)) {
                    c = text.charAt(i + l);
                    // Length counts the window chars that cannot start a word; the next start
                    // moves past that many plus one.
                    if ((fastCheck[c] & 1) == 0) length++;
                    // The scan ends as soon as a char cannot occur at its offset in any word.
                    if ((fastCheck[c] & (1 << Math.min(l, 7))) == 0) break;
                    l++;
                    if (l >= minWordLength) {
                        // Trace for the word "abc" and text "xabc": the start moves to 1. At l =
                        // 3, fastLength['a'] has bit 1 and endCheck['c'] is set, so "abc" is
                        // looked up and found.
                        if (((1 << Math.min(l-2, 7)) & fastLength[text.charAt(i)]) > 0 && endCheck[text.charAt(i + l - 1)]) {
                            if (hash.contains(text.substring(i, i + l))) {
                                return true;
                            }
                        }
                    }
                }
                i += length;
            }
        }
        return false;
    }

    /**
     * Returns a copy of the text, with the same length, in which every matched char is replaced by
     * newWord. A null text throws, and an empty text returns an empty string.
     */
    String replaceWith(String text, char newWord) {
        char[] newString = text.toCharArray();
        int i = 0, length, l;
        char c;

        while (i < text.length()) {
            length = 1;
            if ((fastCheck[text.charAt(i)] & 1) > 0) {
                // the first character can already start a word
            } else {
                while (i < text.length()-1 && (fastCheck[text.charAt(++i)] & 1) <= 0);
            }
            c = text.charAt(i);
            // A one-char word is masked and the scan moves on to the next position.
            if (minWordLength == 1 && charCheck[c]) {
                newString[i] = newWord;
                i++;
                continue;
            }
            l = 1;
            while (l <= Math.min(maxWordLength, text.length()-i-1)) {
                c = text.charAt(i + l);
                if ((fastCheck[c] & 1) == 0) length++;
                if ((fastCheck[c] & (1 << Math.min(l, 7))) == 0) break;
                l++;
                if (l >= minWordLength) {
                    boolean contains;
                    if (((1 << (Math.min(l-2, 7))) & (fastLength[text.charAt(i)])) > 0 && endCheck[text.charAt(i + l - 1)]) {
                        contains = hash.contains(text.substring(i, i + l));
                    } else {
                        // A failed cheap test keeps extending the window toward longer candidates.
                        continue;
                    }

                    if (contains) {
                        for (int k = i; k < i + l; k++) {
                            newString[k] = newWord;
                        }
                        // Only the first, shortest match at this start is masked before the start
                        // moves on.
                        break;
                    }
                }
            }
            i += length;
        }
        StringBuilder newBst = new StringBuilder();
        for (char aNewString : newString) {
            newBst.append(aNewString);
        }
        return newBst.toString();
    }
}
