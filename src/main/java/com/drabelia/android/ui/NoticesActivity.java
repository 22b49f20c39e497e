/*
 * Shows a notices page. The HTML in a raw resource is read, a placeholder token is removed, and
 * the result is loaded into a WebView. If the resource can't be read, the activity finishes before
 * the action bar is set up.
 */
package com.drabelia.android.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.drabelia.android.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class NoticesActivity extends TrackedActionBarActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notices);

    WebView noticesWebView = (WebView) findViewById(R.id.notices_webview);
    noticesWebView.getSettings().setDefaultTextEncodingName("UTF-8");
    // try-with-resources closes the stream on both success and failure.
    try (final InputStream open = getResources().openRawResource(R.raw.notices)) {
      final String noticesHtml = IOUtils.toString(open)
          .replace("GOOGLE_PLAY_SERVICES_PLACEHOLDER", "");
      noticesWebView.loadDataWithBaseURL(null, noticesHtml, "text/html", "UTF-8", null);
    } catch (Resources.NotFoundException | IOException e) {
      e.printStackTrace();
      // Returning right after finish keeps the rest of onCreate from running on a closing
      // activity.
      finish();
      return;
    }

    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(getResources().getString(R.string.title_activity_notices));
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setIcon(R.drawable.logo);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The action bar's up arrow just closes this screen, going back to whatever launched it.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
