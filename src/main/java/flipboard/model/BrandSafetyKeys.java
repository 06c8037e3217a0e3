package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Keywords (per language) and domains next to which an ad must not appear.
 */
public class BrandSafetyKeys {
    public Map<String, List<String>> keywords = new HashMap<>();
    public List<String> domains = new ArrayList<>();
    private transient Map<String, Pattern> patterns;

    /** One case-insensitive whole-word pattern of all keywords for the language, or null when it has none. */
    public synchronized Pattern getRegexForLanguage(String lang) {
        if (patterns == null) patterns = new HashMap<>();
        if (patterns.containsKey(lang)) return patterns.get(lang);
        List<String> words = keywords != null ? keywords.get(lang) : null;
        Pattern pattern = null;
        if (words != null && !words.isEmpty()) {
            StringBuilder sb = new StringBuilder("\\b(?:");
            for (int i = 0; i < words.size(); i++) {
                if (i > 0) sb.append('|');
                sb.append(Pattern.quote(words.get(i)));
            }
            sb.append(")\\b");
            pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        patterns.put(lang, pattern);
        return pattern;
    }
}
