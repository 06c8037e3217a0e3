/*
 * Shows one read-later account's name and username, taken from the launching intent's extras, and
 * lets the user sign that account out after a confirmation dialog. onCreate stores the
 * "account_id" extra, and signOut later uses it both to look up the account's display name and to
 * remove the account. Without extras the activity finishes at once.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.res.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;

public class ReadLaterSignOutActivity extends ArticleHost {
    String accountId;

    @Override
    protected void onCreate(Bundle bundle) {
        // The startup trace timestamp is recorded before super.onCreate runs, ahead of any layout
        // work.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ReadLaterSignOutActivity");
        super.onCreate(bundle);
        Bundle extras = this.getIntent().getExtras();
        // With no extras there is no account to show, so the activity finishes before any layout
        // is set or accountId is assigned.
        if (extras == null) {
            this.finish();
        } else {
            this.setContentView(R.layout.read_later_sign_out);
            this.getToolbar().setTitle(extras.getString("account_name"));
            ((FLStaticTextView)this.findViewById(R.id.read_later_username)).setText(extras.getString("account_username"));
            this.accountId = extras.getString("account_id");
        }
    }

    @Override
    public final String getPageName() {
        return "read_later_sign_out";
    }

    /**
     * Nothing changes until the positive button is pressed.
     */
    public void signOut(View view) {
        // String.valueOf turns a null accountId into the text "null" rather than passing null to
        // the lookup. The account's name then fills both the title and message format strings.
        String name = FlipboardManager.getInstance().getAccountStore().getAccount(String.valueOf(this.accountId)).getName();
        AlertDialogBuilder.AlertDialogBuilderImpl builder = new AlertDialogBuilder.AlertDialogBuilderImpl(this).setTitle(StringUtil.format(this.getString(R.string.confirm_sign_out_title_format), name)).setMessage(StringUtil.format(this.getString(R.string.confirm_sign_out_msg_format), name));
        builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Order matters here: the dialog is dismissed, the account is removed from the
                // user, and result code 10 is set before finish, so an activity that started this
                // one for a result receives 10.
                ReadLaterSignOutActivity.this.dismissSafely(dialogInterface);
                ReadLaterSignOutActivity.this.user.removeAccount(ReadLaterSignOutActivity.this.accountId);
                ReadLaterSignOutActivity.this.setResult(10);
                ReadLaterSignOutActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Cancel only closes the dialog, and the account stays signed in.
                ReadLaterSignOutActivity.this.dismissSafely(dialogInterface);
            }
        });
        this.showAlertDialog(builder);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ReadLaterSignOutActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ReadLaterSignOutActivity");
        super.onStart();
    }

}
