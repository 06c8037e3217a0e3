package flipboard.gui

import android.app.Activity
import android.widget.ImageView
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/**
 * Shows the account avatar in [imageView] and keeps [imageUrl] as the avatar URL to send with a
 * profile update. [initialUrl] may supply a URL; when it returns null the app account's current
 * profile image is used.
 */
class AvatarLoader(private val activity: Activity, private val imageView: ImageView, initialUrl: () -> String?) {

    @JvmField
    var imageUrl: String? = initialUrl() ?: FlipboardManager.getInstance().accountStore.getAccount("flipboard")?.userInfo?.profileImageUrl

    init {
        showAvatar()
    }

    fun setAvatarUrl(url: String?) {
        imageUrl = url
        showAvatar()
    }

    private fun showAvatar() {
        val url = imageUrl
        if (url != null) {
            ImageLoader.with(activity).load(url).circle().into(imageView)
        }
    }
}
