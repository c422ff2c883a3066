/*
 * Splits command text of at most 2048 characters into at most eight words, where a word is either
 * a run of non-whitespace or a single- or double-quoted string that may contain spaces. For
 * example, pay "Jean Dupont" 50 yields [pay, Jean Dupont, 50], whitespace-only text yields an
 * empty list, and the result is an unmodifiable copy.
 */
package be.dalbevo.copainmods.commerce;

import java.util.ArrayList;
import java.util.List;

public final class CommandWords {
  public static List<String> parse(String text) {
    if (text.length() > 2048) throw new IllegalArgumentException("Commande trop longue.");
    var out = new ArrayList<String>(); int i = 0;
    while (i < text.length()) {
      while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
      if (i == text.length()) break;
      var word = new StringBuilder(); char quote = text.charAt(i);
      if (quote == '"' || quote == '\'') {
        boolean closed = false; for (i++; i < text.length();) {
          char c = text.charAt(i++); if (c == quote) { closed = true; break; }
          // Only the active quote or a backslash may follow a backslash, so 'a\'b' yields a'b.
          if (c == '\\') { if (i == text.length()) throw new IllegalArgumentException("Échappement incomplet."); c = text.charAt(i++); if (c != quote && c != '\\') throw new IllegalArgumentException("Échappement invalide."); }
          word.append(c);
        }
        // A closing quote must end the word: "ab"c throws, and so does an unclosed quote. An empty
        // pair of quotes yields an empty word.
        if (!closed || (i < text.length() && !Character.isWhitespace(text.charAt(i)))) throw new IllegalArgumentException("Vérifie les guillemets et les espaces.");
      } else while (i < text.length() && !Character.isWhitespace(text.charAt(i))) word.append(text.charAt(i++));
      // The limit is checked after adding, so the ninth word is what throws.
      out.add(word.toString()); if (out.size() > 8) throw new IllegalArgumentException("Trop d'arguments.");
    }
    return List.copyOf(out);
  }
}
