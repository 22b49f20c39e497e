/*
 * Shows an HTML rendering of one job in a WebView and sends the rendered file to an external
 * printing app. The user can switch between full and narrow layouts, plus a custom layout when a
 * template file exists. The job id arrives in the launching intent (see newIntent), and onCreate
 * reads the job from the database. Choosing a layout in the action bar list runs
 * LoadAndDisplayTemplateTask, which writes the HTML file off the main thread, records its path and
 * layout in previewFileName and selectedTab, then loads it into the WebView and enables Print.
 * Those two fields are saved with the instance state so a recreated activity reloads the same
 * file, and leaving by Up or Back deletes every .html file in the shared directory.
 */
package com.drabelia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.launcher.InstallManager;
import com.drabelia.android.model.Job;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.PrintGenerator;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Displays print preview HTML in a WebView
 * and sends it to PrinterShare for printing
 */
public class PrintPreviewActivity extends TrackedActionBarActivity {

	private WebView preview;
	private Job j;
	private PrefsHelper prefs;
	private MenuItem menuItemPrint;
	/**
	 * Absolute path of the last rendered HTML file; it stays null until a render's background step
	 * has run, and printPage builds its URI from it.
	 */
	private String previewFileName = null;
	/**
	 * Layout label that the file at previewFileName was rendered for; doInBackground compares the
	 * requested label to it, ignoring case, to skip rendering again.
	 */
	private String selectedTab = null;
	/**
	 * Labels in the action bar list, in the same order as its positions; the navigation callback
	 * indexes into this list.
	 */
	private ArrayList<String> modes = null;
	/**
	 * Set once a preview has been loaded, so a menu created afterwards starts with Print enabled.
	 */
	private boolean mHasCreatedPrintPreview = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.print_preview);
	    
	    preview = (WebView) findViewById(R.id.print_preview);
	    WebSettings settings = preview.getSettings();
        // Wide viewport plus overview mode lets the page lay out at its own width and start zoomed
        // out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
	    
  		// A database error and a missing job both end the activity with the same toast.
  		try {
			j = Daos.get(Job.class).queryForId(Arguments.getJobId(getIntent()));
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(this, "Job not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	    
	    // queryForId gives null for an unknown id; the early return skips prefs and action bar
	    // setup, so nothing later runs against a null job.
	    if (j == null) {
			Toast.makeText(this, "Job not available", Toast.LENGTH_LONG).show();
			finish();
			return;
	    }

	    prefs = new PrefsHelper(getApplicationContext());
	    setupActionBar();
	    
		if (savedInstanceState != null) {
            previewFileName = savedInstanceState.getString("previewFileName");
            selectedTab = savedInstanceState.getString("selectedTab");
            // The task reruns only when both values survive; because the tab equals selectedTab,
            // it reuses the saved file and just reloads its URI.
            if (selectedTab != null && previewFileName != null) {
                changePrintout(selectedTab);
            }
        }
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("previewFileName", previewFileName);
        savedInstanceState.putString("selectedTab", selectedTab);
    }
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.print_menu, menu);
        
        menuItemPrint = menu.findItem(R.id.print);

        if (!mHasCreatedPrintPreview) {
            // Disable Print as we have not yet created Print Preview
            menuItemPrint.setEnabled(false);
        }

        return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up deletes the preview files before finishing, the same as Back does in
				// onBackPressed.
				cleanupHtml();
				finish();
				return true;
				
			case R.id.print:
				printPage();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void printPage() {
		final Intent intent = new Intent();

		// The file is sent only when the printing app's package is installed; otherwise the user
		// is prompted to install it from the store.
		if (InstallManager.packageExists(this, "com.dynamixsoftware.printershare")) {
			intent.setPackage("com.dynamixsoftware.printershare");
			intent.setAction(Intent.ACTION_VIEW);

			Uri uri;
			// Up to KitKat a plain file URI is passed; later releases get a content URI from
			// FileProvider, and the read-permission flag lets the receiving app open it.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				uri = Uri.fromFile(new File(previewFileName));
			} else {
				uri = FileProvider.getUriForFile(this, String.format("%s.files", "com.drabelia.nestegg.android"), new File(previewFileName));
			}
			intent.setDataAndType(uri, "text/html");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			ConditionalLog.i("vwork.print", String.valueOf(previewFileName));
			startActivity(intent);
		} else {
			InstallManager.promptToInstall(this, "market://details?id=com.dynamixsoftware.printershare", "PrinterShare");
		}
		
	}
	
	
	public void setupActionBar() {
		final ActionBar ab = getSupportActionBar();
		ab.setTitle("Print Preview");
		ab.setIcon(R.drawable.logo);
		// List navigation turns the title area into a dropdown of layouts, and hiding the title
		// leaves only the dropdown.
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		modes = new ArrayList<String>();
		modes.add(getResources().getString(R.string.print_mode_full));
		modes.add(getResources().getString(R.string.print_mode_narrow));
		
		// Custom is offered only when an html template exists in the template directory, and it
		// always comes last, after full and narrow.
		File template = PrintGenerator.findTemplate(App.getTemplateDirectory(), "html");
		if(template != null) {
			modes.add(getResources().getString(R.string.print_mode_custom));
		}
		ArrayAdapter<String> modesAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item_vwork, modes);
		
		ActionBar.OnNavigationListener onNavigationListener = new ActionBar.OnNavigationListener() {

			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// itemPosition indexes modes directly because the adapter was built from that same
				// list.
				changePrintout(modes.get(itemPosition));
				return true;
			}
		};

		ab.setListNavigationCallbacks(modesAdapter, onNavigationListener);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	  }
	
	  
	  /**
	   * Rendering runs on a background task, and the result reaches the WebView in onPostExecute.
	   */
	  public void changePrintout(final String tab) {
			new LoadAndDisplayTemplateTask().execute(tab);
		}

	  public void cleanupHtml() {
		  // Clean up old preview html files
		  final File[] htmls = App.getSharedDirectory().listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				// Every file ending in .html is matched, not only the current preview;
				// deleteQuietly ignores files it cannot remove.
				if(filename.endsWith(".html")) {
					return true;
				}
				return false;
			}
		});
		  
		  for (File html: htmls) {
	           FileUtils.deleteQuietly(html);
		  }
	  }
	  
	  @Override
	  public void onBackPressed() {
		 cleanupHtml();
		 super.onBackPressed();
	  }
	  
	
	private class LoadAndDisplayTemplateTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// menuItemPrint is still null if the options menu has not been created yet.
			if (menuItemPrint != null) {
				menuItemPrint.setEnabled(false);
			}

			Toast.makeText(getApplicationContext(), getResources().getString(R.string.print_rendering), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... params) {

			String tab = params[0];
			// Selecting the layout that produced the current file again, or restoring after
			// recreation, reuses the file without writing it again.
			if (tab.equalsIgnoreCase(selectedTab)) {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					return Uri.fromFile(new File(previewFileName)).toString();
				} else {
					return FileProvider.getUriForFile(getApplicationContext(), "com.drabelia.nestegg.android.provider", new File(previewFileName)).toString();
				}
			}
			// Labels are matched against the string resources, ignoring case; any other label
			// takes the custom branch, which looks the template up again.
			if (tab.equalsIgnoreCase(getResources().getString(R.string.print_mode_full))) {
				File f = PrintGenerator.writeTemplate(R.raw.receipt, j, prefs, getApplicationContext());
				previewFileName = f.getAbsolutePath();
			} else if (tab.equalsIgnoreCase(getResources().getString(R.string.print_mode_narrow))) {
				File f = PrintGenerator.writeTemplate(R.raw.receipt_narrow, j, prefs, getApplicationContext());
				previewFileName = f.getAbsolutePath();
			} else {
				File template = PrintGenerator.findTemplate(App.getTemplateDirectory(), "html");
				File f = PrintGenerator.writeTemplate(template, j, prefs, getApplicationContext());
				previewFileName = f.getAbsolutePath();
			}
			// selectedTab is updated only after the new path is stored, keeping the pair
			// consistent for the reuse check.
			selectedTab = tab;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				return Uri.fromFile(new File(previewFileName)).toString();
			} else {
				return FileProvider.getUriForFile(getApplicationContext(), "com.drabelia.nestegg.android.provider", new File(previewFileName)).toString();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(String url) {
			preview.loadUrl(url);
			// With the flag set, onCreateOptionsMenu leaves Print enabled if the menu is built
			// after this point.
			mHasCreatedPrintPreview = true;
			// Re-enable the print button after we have loaded the template.
			if (menuItemPrint != null) {
				menuItemPrint.setEnabled(true);
			}
		}
	}
	

	/**
	 * Pairs with onCreate, which reads the id back through Arguments.getJobId.
	 */
	public static Intent newIntent(Context context, long jobId) {
        Intent intent = new Intent(context, PrintPreviewActivity.class);
        Arguments.putJobIds(intent, jobId);
        return intent;
	}
	
}
