/*
 * Shows a ServiceListFragment inside R.id.fragment_container. The fragment is built from the
 * intent's "key_account_id", "key_pagekey", "key_title" and "key_section_list_item" extras. The
 * page reports itself as "service_list".
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.gui.personal.ServiceListFragment;
import flipboard.res.R;

public class ServiceListActivity extends ArticleHost {
    View container;

    @Override
    protected void onCreate(Bundle bundle) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ServiceListActivity");
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_service_list);
        this.container = this.findViewById(R.id.fragment_container);
        Intent intent = this.getIntent();
        // The fragment is built on every create, even when a saved bundle means it will not be
        // added.
        ServiceListFragment fragment = ServiceListFragment.newInstance(intent.getStringExtra("key_account_id"), intent.getStringExtra("key_pagekey"), intent.getStringExtra("key_title"), intent.getStringExtra("key_section_list_item"));
        // The fragment goes into the inflated container under the tag "SERVICE_LIST"; a recreated
        // activity keeps the one restored there.
        if (bundle == null) {
            this.getSupportFragmentManager().beginTransaction().add(this.container.getId(), fragment, "SERVICE_LIST").commit();
        }
    }

    @Override
    public final String getPageName() {
        return "service_list";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ServiceListActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ServiceListActivity");
        super.onStart();
    }

}
