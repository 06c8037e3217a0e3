/*
 * After every edit, checks the whole text against letters, digits and underscore, one to thirty
 * characters long. The listener is called only when validity flips.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;

/**
 * Username input; {@link #valid} follows the text and the state listener hears every change of it.
 */
public class UsernameEditText extends FLEditText {

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,30}");

    /**
     * Starts false, so empty text never triggers a notification.
     */
    public boolean valid;
    private Function0<Void> onStateChanged;

    public UsernameEditText(Context context) {
        super(context);
        init();
    }

    public UsernameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                boolean nowValid = USERNAME.matcher(s).matches();
                // Example: from empty, typing 'ab' turns valid true and notifies; 'ab_c' stays
                // valid with no call; 'ab c' flips it to false and notifies.
                if (nowValid != valid) {
                    valid = nowValid;
                    if (onStateChanged != null) {
                        onStateChanged.invoke();
                    }
                }
            }
        });
    }

    public void setOnStateChanged(Function0<Void> listener) {
        onStateChanged = listener;
    }
}
