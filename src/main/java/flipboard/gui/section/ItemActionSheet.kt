/*
 * Builds the long-press sheet from the social_actions menu resource, which supplies the row titles
 * and visibility. Every visible row becomes a sheet action in menu order. Tapping a row runs the
 * matching SocialHelper action.
 */
package flipboard.gui.section

import android.view.View
import android.widget.PopupMenu
import flipboard.activities.ArticleHost
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.AccountStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActionSheetBuilder
import flipboard.util.SocialHelper

/** The sheet a long press on a feed item opens: one row of social_actions per job, the magazine rows only in the user's own magazine. */
object ItemActionSheet {

    @JvmStatic
    fun show(host: ArticleHost, anchor: View, section: Section, item: FeedItem, navFrom: String) {
        val store = FlipboardManager.getInstance().accountStore
        // The PopupMenu is never shown. It only serves to inflate the menu resource into items.
        val menu = PopupMenu(host, anchor).apply { inflate(R.menu.social_actions) }.menu
        // The magazine rows are visible only in a magazine section owned by the current account.
        menu.setGroupVisible(R.id.menu_group_magazine, section.isMagazine && section.isOwnedBy(store))
        // Creates a click listener that posts a HiddenItemEvent with the given message text, used
        // once a mute or report is confirmed.
        val hide = { message: Int -> View.OnClickListener { store.hiddenItemEvents.post(AccountStore.HiddenItemEvent(item, message)) } }
        val sheet = ActionSheetBuilder(host)
        for (row in (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }) {
            sheet.addAction(row.title) {
                when (row.itemId) {
                    // Items whose primary item comes from the "flipboard" service use
                    // likeOrUnlike. All others use toggleLike.
                    R.id.menu_like -> if (item.primaryItem.socialServiceName() == "flipboard") SocialHelper.likeOrUnlike(host, section, item, item.primaryItem, navFrom)
                            else SocialHelper.toggleLike(item, host, section, navFrom)
                    R.id.menu_comment -> SocialHelper.openComments(item, section, host, navFrom)
                    R.id.menu_flip_compose -> SocialHelper.openCompose(item, host, section, navFrom)
                    R.id.menu_share_social -> SocialHelper.postToCurrentService(host, section, item, navFrom)
                    R.id.menu_share_system -> SocialHelper.shareItem(host, item, section, navFrom)
                    R.id.menu_read_later -> SocialHelper.saveToReadLater(host, item)
                    R.id.menu_view_on_web -> SocialHelper.openSourceUrl(host, item)
                    R.id.menu_mute_domain -> SocialHelper.confirmMuteDomain(host, item, hide(R.string.hidden_item_text_hidden), null)
                    R.id.menu_report -> SocialHelper.ReportHelper.confirmFlagItem(host, section, item, "inappropriate", true,
                            hide(R.string.hidden_item_text_marked_inappropriate), null)
                    R.id.menu_promote_cover -> SocialHelper.promoteToCover(host, item, section, null, navFrom)
                    // A row id not listed here adds an action that does nothing.
                    R.id.menu_remove -> SocialHelper.removeFromMagazine(host, item, section)
                }
            }
        }
        sheet.show()
    }
}
