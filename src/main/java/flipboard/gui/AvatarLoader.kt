/*
 * Shows the avatar as a circle and keeps the current choice in imageUrl. A tap opens the system
 * image picker through the hosting ArticleHost. The picked content is read and uploaded on an IO
 * thread. The URL the server returns then goes through setAvatarUrl on the main thread, which
 * stores it, redraws the image and runs onChanged.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import flipboard.activities.ArticleHost
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import okhttp3.MediaType
import okhttp3.RequestBody
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Shows the account avatar in [imageView] and keeps [imageUrl] as the avatar URL to send with a
 * profile update. [initialUrl] may supply a URL; when it returns null the app account's current
 * profile image is used. Tapping the avatar picks an image, uploads it and makes its URL the avatar.
 */
class AvatarLoader(private val activity: Activity, private val imageView: ImageView, initialUrl: () -> String?) {

    @JvmField
    var imageUrl: String? = initialUrl() ?: FlipboardManager.getInstance().accountStore.getAccount("flipboard")?.userInfo?.profileImageUrl

    @JvmField
    var onChanged: Runnable? = null

    init {
        showAvatar()
        // The picker result comes back only through ArticleHost's listener, so any other activity
        // gets no tap handler.
        if (activity is ArticleHost) {
            imageView.setOnClickListener { pick(activity) }
        }
    }

    fun setAvatarUrl(url: String?) {
        imageUrl = url
        showAvatar()
        onChanged?.run()
    }

    private fun pick(host: ArticleHost) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        host.startActivityForResult(intent, REQUEST_PICK_IMAGE, ArticleHost.ActivityResultListener { resultCode, data ->
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                upload(uri)
            }
        })
    }

    private fun upload(uri: Uri) {
        val resolver = activity.contentResolver
        // The !! makes a null stream throw inside the callable, so that case reaches the error
        // toast below.
        Observable.fromCallable { resolver.openInputStream(uri)!!.use { it.readBytes() } }
                .flatMap { bytes ->
                    val type = MediaType.parse(resolver.getType(uri) ?: "image/jpeg")
                    FlipboardManager.getInstance().flapClient.client.uploadAvatar(RequestBody.create(type, bytes))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    val url = (result.result as? Map<*, *>)?.get("url") as? String
                    if (result.success && url != null) {
                        setAvatarUrl(url)
                    } else {
                        Toaster.showError(activity, activity.getString(R.string.upload_bad_image))
                    }
                }, {
                    Toaster.showError(activity, activity.getString(R.string.upload_bad_image))
                })
    }

    private fun showAvatar() {
        val url = imageUrl
        if (url != null) {
            ImageLoader.with(activity).load(url).circle().into(imageView)
        }
    }

    companion object {
        const val REQUEST_PICK_IMAGE = 7301
    }
}
