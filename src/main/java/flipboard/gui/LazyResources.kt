package flipboard.gui

import android.content.Context
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.v4.content.ContextCompat

/**
 * Resource values looked up on first use, for use as property delegates.
 */
object LazyResources {
    fun dimen(context: Context, @DimenRes id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) {
        context.resources.getDimensionPixelSize(id)
    }

    fun color(context: Context, @ColorRes id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) {
        ContextCompat.getColor(context, id)
    }
}
