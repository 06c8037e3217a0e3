package flipboard.gui;

import android.content.Context;

import flipboard.app.R;
import flipboard.model.ConfigService;

/**
 * User-facing texts about a social service.
 */
public final class ServiceMessages {

    private ServiceMessages() {
    }

    public static String loginPromptMessage(Context context, ConfigService service) {
        return String.format(context.getString(R.string.login_alert_generic_action_msg), service.getName());
    }

    /** Message shown when liking ({@code liked}) or unliking an item on {@code service} failed. */
    public static String likeResultMessage(Context context, ConfigService service, boolean liked) {
        return context.getString(R.string.generic_social_error_message_generic);
    }
}
