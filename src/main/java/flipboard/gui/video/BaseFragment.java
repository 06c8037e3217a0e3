package flipboard.gui.video;

import android.support.v4.app.DialogFragment;

/** Base of the video fragments: a DialogFragment that subclasses may show as plain content. */
public class BaseFragment extends DialogFragment {
}
