package flipboard.gui.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import flipboard.app.R;

/**
 * Holds a single WebChromeClient custom view inside this fragment's layout, and notifies its
 * callback when that view goes away.
 */
public final class VideoFragment extends BaseFragment {

    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    ViewGroup videoContainer;

    public VideoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // frameless (2) and no-input (3) styles use the panel theme unless a theme is given
        setStyle(android.support.v4.app.DialogFragment.STYLE_NO_FRAME, R.style.FloydTheme);

        // The fragment is shown as ordinary content, not as a dialog window.
        setShowsDialog(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_fragment, container, false);
        videoContainer = (ViewGroup) view.findViewById(R.id.videoview_container);
        // A view handed over before the layout existed is attached here. If none was given,
        // onViewCreated removes the fragment.
        if (customView != null) {
            videoContainer.addView(customView);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // nothing to show, so this fragment removes itself
        if (customView == null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public void setCustomView(View customView, WebChromeClient.CustomViewCallback customViewCallback) {
        // While a view is already held, the incoming view and callback are not stored. The
        // incoming callback is told its view is hidden instead.
        if (this.customView != null) {
            customViewCallback.onCustomViewHidden();
        } else {
            this.customView = customView;
            this.customViewCallback = customViewCallback;
        }
    }

    public void hideCustomView() {
        if (customView != null) {
            videoContainer.removeView(customView);
            // The field is cleared before the callback runs, so a second call does nothing.
            customView = null;
            customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public void onStop() {
        // Releases the custom view and notifies its callback before the base teardown runs.
        hideCustomView();
        super.onStop();
    }
}
