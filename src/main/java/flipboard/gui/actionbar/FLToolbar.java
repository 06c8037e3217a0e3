/*
 * A support Toolbar whose up button shows the theme's homeAsUpIndicator. When tapped, it calls
 * onUpNavigation on the nearest ArticleHost found by unwrapping the view's context.
 */
package flipboard.gui.actionbar;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import flipboard.activities.ArticleHost;

/**
 * The app's toolbar. Its up button hands over to the hosting activity's up navigation.
 */
public class FLToolbar extends Toolbar {

    public FLToolbar(Context context) {
        super(context);
    }

    public FLToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FLToolbar getStyled() {
        return this;
    }

    /**
     * Hiding clears both the icon and the listener, so the up button neither shows nor reacts.
     */
    public void setShowUpButton(boolean show) {
        if (!show) {
            setNavigationIcon(null);
            setNavigationOnClickListener(null);
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
        setNavigationIcon(a.getDrawable(0));
        a.recycle();
        setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is looked up at click time; if none is found, the tap does nothing.
                ArticleHost host = findHost(getContext());
                if (host != null) {
                    host.onUpNavigation();
                }
            }
        });
    }

    /**
     * Views often get a wrapped context, such as a theme wrapper. The chain of base contexts is
     * therefore followed until an ArticleHost turns up or the chain reaches a context that is not
     * a wrapper.
     */
    private static ArticleHost findHost(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof ArticleHost) {
                return (ArticleHost) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
