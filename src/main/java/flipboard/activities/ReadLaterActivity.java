/*
 * Lists the services in the config flagged readLater, each labelled by its name or, failing that,
 * its id. Tapping one opens ServiceLoginActivity for that service and waits for its result; on
 * success this screen sets RESULT_OK for its own caller and finishes only when
 * "finishOnSuccessfulLogin" is true.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.model.ConfigService;

/**
 * Lists the read-later services (from the services config) an item can be saved to and signs in to the chosen one. Extra:
 * "finishOnSuccessfulLogin". Finishes with RESULT_OK after a sign-in when asked to.
 */
public class ReadLaterActivity extends ArticleHost {

    /**
     * Kept parallel to names: row i of the list is services.get(i), so both lists are appended
     * together and in the same order.
     */
    final List<ConfigService> services = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ActivityUtils.plainScreen(this, getString(R.string.login_alert_title), true);
        List<String> names = new ArrayList<>();
        List<ConfigService> all = flipboardManager.getConfigServices();
        // A null service list leaves the screen with an empty list.
        if (all != null) {
            for (ConfigService service : all) {
                if (service.readLater) {
                    services.add(service);
                    names.add(service.getName() != null ? service.getName() : service.id);
                }
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                signIn(services.get(position));
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    void signIn(ConfigService service) {
        Intent intent = new Intent(this, ServiceLoginActivity.class);
        intent.putExtra("service", service.id);
        intent.putExtra("viewSectionAfterSuccess", false);
        intent.putExtra("extra_usage_login_opened_from", "read_later");
        // Request code 3; the listener receives the result of this request.
        startActivityForResult(intent, 3, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Any other result, such as backing out of the login screen, leaves this screen
                // open with its result unchanged.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    if (getIntent().getBooleanExtra("finishOnSuccessfulLogin", false)) {
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public String getPageName() {
        return "read_later";
    }
}
