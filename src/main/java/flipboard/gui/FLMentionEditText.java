/*
 * Finds "@name" mentions in the typed text and turns each into a MentionLink tagged with the
 * service passed to setupMentions. Until setupMentions is called, getMentions returns an empty
 * list. The class also returns the trimmed text and can strip character styling from it.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import flipboard.activities.ArticleHost;
import flipboard.gui.comments.CommentaryHandler;
import flipboard.model.MentionLink;

/**
 * Comment input that recognises "@username" mentions for the service the comment goes to.
 */
public class FLMentionEditText extends EditText {

    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@([A-Za-z0-9_]{1,30})");

    private String service;
    private CommentaryHandler commentaryHandler;
    private boolean mentionsEnabled;

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupMentions(ArticleHost host, String service, CommentaryHandler handler) {
        this.service = service;
        this.commentaryHandler = handler;
        this.mentionsEnabled = true;
    }

    public List<MentionLink> getMentions() {
        List<MentionLink> mentions = new ArrayList<>();
        if (!mentionsEnabled) {
            return mentions;
        }
        Editable text = getText();
        if (text == null) {
            return mentions;
        }
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            MentionLink link = new MentionLink();
            link.username = m.group(1);
            link.service = service;
            mentions.add(link);
        }
        return mentions;
    }

    public String getStrippedText() {
        Editable text = getText();
        // Only leading and trailing whitespace is removed; an absent text gives "".
        return text == null ? "" : text.toString().trim();
    }

    public void clearMentions() {
        Editable text = getText();
        if (text != null) {
            Object[] spans = text.getSpans(0, text.length(), Object.class);
            for (Object span : spans) {
                // Only character styling spans are removed; the characters themselves stay as they
                // are.
                if (span instanceof android.text.style.CharacterStyle) {
                    text.removeSpan(span);
                }
            }
        }
    }
}
