/*
 * Puts the intent's data URI into a confirmation text. On OK it hands the URI to
 * TemplateDownloadService and closes; on cancel it just closes.
 */
package com.drabelia.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.service.TemplateDownloadService;

/**
 * Activity that asks the user to confirm installing a template from the
 * URI given as the intent's data.
 */
public class LoadTemplateActivity extends TrackedActionBarActivity {
    private static final String TAG = "vwork.LoadTemplateActivity";

    private Uri data;

    @BindView(R.id.download_template_query)
    TextView downloadTemplateText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_template_dialog);
        // Must follow setContentView, because the binding looks up views in the window's content.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        data = intent.getData();
        ConditionalLog.i(TAG, "uri: "+data);
        // The URI is substituted into the template_confirm_install string.
        downloadTemplateText.setText(getString(R.string.template_confirm_install, data));
    }

    public void okButtonPressed(View view) {
        Intent intent = new Intent(this, TemplateDownloadService.class);
        // The URI is passed as text under the "url" extra, and the activity finishes without
        // waiting for the service.
        intent.putExtra("url", data.toString());
        startService(intent);
        finish();
    }

    public void cancelButtonPressed(View view) {
        finish();
    }
}
