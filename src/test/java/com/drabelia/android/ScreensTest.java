/*
 * Opens the app's shared screens from the intents its own code builds, and checks the rules of the
 * parts a job's screens are made of. Each test builds its activities with Robolectric, usually
 * from the intent a previous screen started. It then drives views, menus and dialogs, and checks
 * what is shown, stored through Daos, or returned as a result. The private helpers at the end find
 * the Fields tab and its dialogs, force ListView rows into existence by laying them out, search
 * view trees, read files behind FileProvider URIs, and poll the main looper until asynchronous web
 * content appears.
 */
package com.drabelia.android;

import static com.drabelia.android.Fixtures.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.drabelia.android.db.Daos;
import com.drabelia.android.db.JobWriter;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldUpdate;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.LineItem;
import com.drabelia.android.model.LocationAttributes;
import com.drabelia.android.model.ProofOfDelivery;
import com.drabelia.android.scanner.BarcodeScanner;
import com.drabelia.android.service.TemplateDownloadService;
import com.drabelia.android.ui.CameraActivity;
import com.drabelia.android.ui.CameraFragment;
import com.drabelia.android.ui.ImageFieldEditor;
import com.drabelia.android.ui.LineItemEditor;
import com.drabelia.android.ui.LoadTemplateActivity;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.NoticesActivity;
import com.drabelia.android.ui.PermissionsActivity;
import com.drabelia.android.ui.PhotoActivity;
import com.drabelia.android.ui.PreferencesActivity;
import com.drabelia.android.ui.PrintPreviewActivity;
import com.drabelia.android.ui.SelectLocationActivity;
import com.drabelia.android.ui.SignatureActivity;
import com.drabelia.android.ui.component.NumberEditor;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.ui.jobdetail.CustomFieldsFragment;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.TimeFunctions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The shared screens, each started from the intent the app's own code builds for it, and the rules of the pieces a job's
 * screens are made of: the money filter, the line item editor's check, the pick list and multi pick list values.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application cast to the app's own class, used as the context for intents,
     * the package manager, resources and the files directory.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void settingsFromTheDrawerOpenEveryHeaderWithTheDefaultsTheCodeReads() {
        Fixtures.storeJobs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();

        // Maps each fragment's simple name to the keys it must contain. Entries are removed as
        // their header is visited, so a second visit to the same fragment finds no entry and
        // fails, and the final isEmpty check proves all five fragments were shown.
        Map<String, List<String>> keys = new HashMap<>();
        keys.put("GeneralPreferenceFragment", Arrays.asList("background_sync", "start_on_boot", "syncversion2",
                "do_sync_logging", "server_url", "use_ssl"));
        keys.put("InterfacePreferenceFragment", Arrays.asList("prevent_sleep", "job_notifications_enabled",
                "job_notifications_vibrate", "job_notifications_sound", "job_notifications_insistent",
                "job_notifications_extended", "auto_hide_sections", "return_to_jobs", "timestamp_images",
                "copy_attachments_to_gallery_enabled"));
        keys.put("PositionTrackingPreferenceFragment", Arrays.asList("position_tracking", "accuracy"));
        keys.put("OperatingHoursPreferenceFragment", Arrays.asList("all_day", "op_start_time", "op_end_time",
                "op_monday", "op_tuesday", "op_wednesday", "op_thursday", "op_friday", "op_saturday", "op_sunday"));
        keys.put("PrivacyPreferenceFragment", Arrays.asList("analytics_optout", "notices"));

        ListView headers = settings.getListView();
        // There is one header for each of the five map entries.
        assertEquals(5, headers.getAdapter().getCount());
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
            // Clicking with a null view is enough for the header list. executePendingTransactions
            // makes the replaced fragment present at once, and the newest fragment is taken as the
            // one just shown.
            headers.performItemClick(null, i, headers.getAdapter().getItemId(i));
            settings.getFragmentManager().executePendingTransactions();
            List<Fragment> shown = settings.getFragmentManager().getFragments();
            PreferenceFragment fragment = (PreferenceFragment) shown.get(shown.size() - 1);
            assertEquals(header.fragment, fragment.getClass().getName());
            for (String key : keys.remove(fragment.getClass().getSimpleName())) {
                assertNotNull(key, fragment.findPreference(key));
            }
            if (fragment instanceof PreferencesActivity.GeneralPreferenceFragment) {
                // The background sync default is summarised as Always before anything is touched.
                assertEquals("Always", fragment.findPreference("background_sync").getSummary());
                // the fourth tap on the version entry unlocks the server settings
                Preference version = fragment.getPreferenceScreen().getPreference(0);
                assertEquals("vWork version", version.getTitle());
                // The check runs before each tap, so the server URL stays disabled through the
                // first three taps. Only the state after the fourth tap is checked afterwards,
                // together with the SSL switch.
                for (int tap = 1; tap <= 4; tap++) {
                    assertFalse(fragment.findPreference("server_url").isEnabled());
                    version.getOnPreferenceClickListener().onPreferenceClick(version);
                }
                assertTrue(fragment.findPreference("server_url").isEnabled());
                assertTrue(fragment.findPreference("use_ssl").isEnabled());
            }
            if (fragment instanceof PreferencesActivity.OperatingHoursPreferenceFragment) {
                assertTrue(fragment.findPreference("op_start_time") instanceof TimePickerPreference);
            }
            if (fragment instanceof PreferencesActivity.PrivacyPreferenceFragment) {
                // its notices row opens the third-party notices
                idle();
                Fixtures.tapPreference(fragment, "notices");
                NoticesActivity notices = Robolectric.buildActivity(NoticesActivity.class,
                        shadowOf(settings).getNextStartedActivity()).setup().get();
                WebView web = notices.findViewById(R.id.notices_webview);
                // The notices page is loaded as data with a base URL. It must contain its heading
                // and must not still hold the placeholder token.
                String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
                assertTrue(page.contains("<h1>Third-party notices</h1>"));
                assertFalse(page.contains("GOOGLE_PLAY_SERVICES_PLACEHOLDER"));
                assertEquals("Third-party notices", notices.getSupportActionBar().getTitle());
            }
        }
        assertTrue(keys.isEmpty());

        PrefsHelper prefs = App.prefs();
        // The defaults: 8:00 to 17:00, the first five operating days ticked and the last two not,
        // not all day, no SSL, background sync always, position tracking and prevent sleep on.
        assertEquals(8, prefs.getOperatingStartHour());
        assertEquals(0, prefs.getOperatingStartMinute());
        assertEquals(17, prefs.getOperatingEndHour());
        assertEquals(0, prefs.getOperatingEndMinute());
        assertArrayEquals(new boolean[]{true, true, true, true, true, false, false}, prefs.getOperatingDays());
        assertFalse(prefs.getOperatingAllDay());
        assertFalse(prefs.getUseSSL());
        assertEquals(PrefsHelper.BACKGROUND_SYNC_ALWAYS, prefs.getBackgroundDataPolicy());
        assertTrue(prefs.getPositionTrackingEnabled());
        assertTrue(prefs.getPreventSleepEnabled());
    }

    @Test
    public void operatingDaysKeepTheLastTickedDay() {
        PreferenceFragment hours = Fixtures.settings("Operating hours");
        for (String day : new String[]{"op_monday", "op_tuesday", "op_wednesday", "op_thursday"}) {
            Fixtures.tapPreference(hours, day);
        }
        assertEquals("Choose at least one operating day", ShadowToast.getTextOfLatestToast());
        assertFalse(hours.findPreference("op_friday").isEnabled());
        Fixtures.tapPreference(hours, "op_friday");
        assertArrayEquals(new boolean[]{false, false, false, false, true, false, false}, App.prefs().getOperatingDays());

        // opened again, the last day's box starts disabled
        assertFalse(Fixtures.settings("Operating hours").findPreference("op_friday").isEnabled());
    }

    @Test
    public void signatureScreenShowsTheJobsProofOfDeliveryAndItsPhotoEntryShowsThePhoto() throws Exception {
        // storeJobs gives the stored jobs, and the first one gets a proof of delivery.
        Job job = Fixtures.storeJobs().get(0);
        // A raw PNG resource is copied into the proof-of-delivery storage directory, so the photo
        // entry has a real file to show.
        File photo = new File(App.getPodStorageDirectory(), "pod.png");
        try (InputStream png = app.getResources().openRawResource(R.raw.step_complete)) {
            FileUtils.copyInputStreamToFile(png, photo);
        }
        // The proof of delivery is linked to the job by its local _id and carries a name, the
        // photo path and the current time.
        ProofOfDelivery pod = new ProofOfDelivery();
        pod.setJobId(job._id);
        pod.setName("Pat Doe");
        pod.setPhotoFilename(photo.getPath());
        pod.setTime(System.currentTimeMillis());
        Daos.get(ProofOfDelivery.class).create(pod);

        JobDetailsActivity caller = Fixtures.open(job._id);
        // The signature button starts SignatureActivity. It is built from the started intent and
        // must prefill the name editor from the stored proof of delivery.
        caller.findViewById(R.id.job_details_signature_button).performClick();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The toolbar id comes from a different R class than the rest of this file's ids.
        assertEquals("Signature", ((Toolbar) signature.findViewById(com.drabelia.nestegg.android.R.id.toolbar)).getTitle());
        assertEquals("Pat Doe", ((EditText) signature.findViewById(R.id.nameEditor)).getText().toString());

        // The photo menu item must be handled and must start PhotoActivity. Because the file
        // exists, the image view is visible with a drawable and the no-image text is gone.
        assertTrue(shadowOf(signature).clickMenuItem(R.id.menu_signature_photo));
        Intent photoIntent = shadowOf(signature).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photoIntent.getComponent().getClassName());
        PhotoActivity photoScreen = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
        ImageView photoView = photoScreen.findViewById(R.id.photo_view);
        assertEquals(View.VISIBLE, photoView.getVisibility());
        assertNotNull(photoView.getDrawable());
        assertEquals(View.GONE, photoScreen.findViewById(R.id.photo_text_no_image).getVisibility());
    }

    @Test
    public void printPreviewShowsTheChosenReceiptOfTheJob() throws Exception {
        Job job = Fixtures.storeJobs().get(0);
        JobDetailsActivity details = Fixtures.open(job._id);
        Fixtures.reportsMenu(details, R.id.menu_reports_status_print);
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        ActionBar bar = preview.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(2, bar.getNavigationItemCount());
        WebView web = preview.findViewById(R.id.print_preview);
        // Polls until the web view has loaded a URL, then reads the file behind it; the first
        // receipt shown is the full one.
        String full = waitFor(() -> {
            String url = shadowOf(web).getLastLoadedUrl();
            return url == null ? null : read(Uri.parse(url));
        });
        // The full receipt must format the planned start with the same proof-of-delivery date
        // format the app uses.
        assertTrue(full.contains("<th>Scheduled start</th><td>" + TimeFunctions.formatPODDateTime(job.planned_start_at) + "</td>"));

        bar.setSelectedNavigationItem(1);
        // After the second receipt is selected, the previous page can still be the last one
        // loaded. So only a page carrying the narrow class counts as the new one.
        String html = waitFor(() -> {
            String url = shadowOf(web).getLastLoadedUrl();
            String page = url == null ? null : read(Uri.parse(url));
            return page != null && page.contains("class=\"narrow\"") ? page : null;
        });
        assertTrue(html.contains("<td>J-1001</td>"));
        assertTrue(html.contains("<td>Harbour Cafe</td>"));
        assertTrue(html.contains("<h1>Service call</h1>"));
    }

    @Test
    public void permissionsAndTemplateScreensShowWhatTheyWereOpenedFor() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent(app, PermissionsActivity.class)).setup().get();
        assertEquals("GRANTED", ((TextView) permissions.findViewById(R.id.permissions_status_camera)).getText().toString());
        assertEquals("", ((TextView) permissions.findViewById(R.id.permissions_status_location)).getText().toString());
        assertEquals(View.INVISIBLE, permissions.findViewById(R.id.permissions_nope_button).getVisibility());
        permissions.findViewById(R.id.permissions_next_button).performClick();
        // Fine location is requested and camera is not, because camera was already granted.
        List<String> asked = Arrays.asList(shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(asked.contains(Manifest.permission.CAMERA));

        // a template link opened from a browser
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://templates.example.com/receipts/custom.zip"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // A browsable VIEW intent for a zip link must resolve to LoadTemplateActivity through the
        // app's manifest, just as a browser would launch it.
        assertEquals(LoadTemplateActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        LoadTemplateActivity template = Robolectric.buildActivity(LoadTemplateActivity.class, view).setup().get();
        assertEquals("Install the print template from https://templates.example.com/receipts/custom.zip?",
                ((TextView) template.findViewById(R.id.download_template_query)).getText().toString());
        // Accepting with a null view starts TemplateDownloadService with the link as its url extra
        // and finishes the screen.
        template.okButtonPressed(null);
        Intent download = shadowOf(template).getNextStartedService();
        assertEquals(TemplateDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("https://templates.example.com/receipts/custom.zip", download.getStringExtra("url"));
        assertTrue(template.isFinishing());
    }

    @Test
    public void barcodeSearchFromTheJobListOpensTheScannerTitledForSearch() {
        Fixtures.storeJobs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_job_list_search_barcode);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent scan = started.intent;
        assertEquals(BarcodeScanner.class.getName(), app.getPackageManager().resolveActivity(scan, 0).activityInfo.name);

        // An explicit class is set so that buildActivity gets a component to build from the same
        // intent and extras.
        scan.setClass(app, BarcodeScanner.class);
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, scan).setup().get();
        assertEquals("Search by barcode", scanner.getSupportActionBar().getTitle());
        assertNotNull(scanner.findViewById(R.id.viewfinder_view));
        // The first permission the scanner asks for must be camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // Backing out must finish the scanner with RESULT_CANCELED.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void imageFieldOfAJobOpensTheCameraScreenForThatField() throws Exception {
        Job job = Fixtures.storeJobs().get(0);
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class,
                JobDetailsActivity.newIntent(app, job._id, false)).setup().get();
        idle();
        CustomField image = Daos.get(CustomField.class).queryForId(1113L);
        fieldsOf(details).getView().findViewWithTag(image.getUuid()).performClick();

        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idle();
        CameraFragment fragment = (CameraFragment) camera.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertEquals(1113L, fragment.existingCustomFieldId);
        assertEquals(image.getUuid(), fragment.customField.getUuid());
        assertFalse(camera.getSupportActionBar().isShowing());
    }

    @Test
    public void imageFieldOfANewJobOpensTheImageEditor() throws Exception {
        Fixtures.storeJobs();
        for (JsonElement element : Fixtures.data().getAsJsonArray("jobs")) {
            if (element.getAsJsonObject().get("id").getAsLong() == 900) {
                JobWriter.updateOrSaveJob(GsonInstance.getInstance().fromJson(element, Job.class), app);
            }
        }
        CreateJobActivity creator = Robolectric.buildActivity(CreateJobActivity.class,
                CreateJobActivity.getLaunchIntent(app, 0, 900, null)).setup().get();
        idle();
        // The tile has no id, so the decor view tree is searched for the first view of the image
        // field view class.
        View tile = findFirst(creator.getWindow().getDecorView(),
                com.drabelia.android.ui.component.ImageCustomFieldView.class);
        tile.performClick();

        ShadowActivity.IntentForResult started = shadowOf(creator).getNextStartedActivityForResult();
        assertEquals(ImageFieldEditor.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1178, started.requestCode);
        ActivityController<ImageFieldEditor> controller = Robolectric.buildActivity(ImageFieldEditor.class, started.intent).setup();
        ImageFieldEditor editor = controller.get();
        assertEquals("Photo", editor.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.image_editor_empty_view).getVisibility());
        assertEquals("No picture yet", ((TextView) editor.findViewById(R.id.image_editor_empty_text)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.image_editor_button_take_a_picture).getVisibility());
        // a second tap opens no second editor while this one is open
        assertTrue(ImageFieldEditor.active);
        tile.performClick();
        assertNull(shadowOf(creator).getNextStartedActivityForResult());
        controller.destroy();
        assertFalse(ImageFieldEditor.active);
    }

    @Test
    public void selectLocationOffersTheCustomerAddressAndHandsItBack() {
        // as the job editor's step location button builds it
        Intent intent = new Intent(app, SelectLocationActivity.class);
        intent.putExtra("initial_location", new LocationAttributes(-41.29, 174.78, "1 Quay St"));
        intent.putExtra("customer_address", new LocationAttributes(-41.28, 174.77, "12 Harbour Rd"));
        intent.putExtra("step_order", 2);
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
        idle();
        assertEquals("Select location", select.getSupportActionBar().getTitle());
        // The geocoded address text starts empty.
        assertEquals("", ((TextView) select.findViewById(R.id.select_location_geocoded_address)).getText().toString());

        // The options menu is built by hand with a MenuBuilder so that its items can be checked
        // and selected directly.
        MenuBuilder menu = new MenuBuilder(select);
        select.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_select_location_customer).isVisible());
        select.onOptionsItemSelected(menu.findItem(R.id.menu_select_location_customer));
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        LocationAttributes chosen = result.getParcelableExtra("location");
        assertEquals("12 Harbour Rd", chosen.formatted_address);
        assertEquals(new LatLng(-41.28, 174.77), chosen.getLocation());
        assertEquals(2, result.getIntExtra("step_order", -1));
    }

    @Test
    public void moneyAmountsKeepEightDigitsBeforeAndTwoAfterThePoint() {
        LineItemEditor editor = showLineItemEditor(new ArrayList<>());
        Editable price = ((EditText) editor.getView().findViewById(R.id.line_item_price)).getText();
        price.clear();
        price.append("12345678");
        price.append("9");
        assertEquals("12345678", price.toString());
        price.append(".9");
        price.append("9");
        price.append("9");
        assertEquals("12345678.99", price.toString());
        price.insert(0, "1");
        assertEquals("12345678.99", price.toString());
        price.replace(0, price.length(), "0.5");
        price.append(".");
        assertEquals("0.5", price.toString());
    }

    @Test
    public void lineItemNeedsACodeOrADescription() {
        List<LineItem> created = new ArrayList<>();
        LineItemEditor editor = showLineItemEditor(created);
        View view = editor.getView();
        view.findViewById(R.id.line_item_editor_accept_button).performClick();
        assertEquals("Enter a code or a description", ShadowToast.getTextOfLatestToast());
        assertTrue(created.isEmpty());
        assertTrue(editor.getDialog().isShowing());

        ((EditText) view.findViewById(R.id.line_item_description)).setText("Call-out fee");
        ((EditText) view.findViewById(R.id.line_item_price)).setText("85.50");
        view.findViewById(R.id.line_item_editor_accept_button).performClick();
        idle();
        assertEquals(1, created.size());
        assertEquals("Call-out fee", created.get(0).description);
        assertEquals(85.5, created.get(0).unit_cost, 0.001);
        assertEquals(1.0, created.get(0).actual_quantity, 0.001);
    }

    @Test
    public void aChosenPickListItemIsWhatTheFieldHoldsAndNoneEmptiesIt() throws Exception {
        Job job = Fixtures.storeJobs().get(0);
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class,
                JobDetailsActivity.newIntent(app, job._id, false)).setup().get();
        idle();
        CustomFieldsFragment fields = fieldsOf(details);
        String uuid = Daos.get(CustomField.class).queryForId(1112L).getUuid();
        TextView shown = (TextView) fields.getView().findViewWithTag(uuid);
        assertEquals("Routine", shown.getText().toString());

        shown.performClick();
        idle();
        // The dialog is found in the Fields tab's child fragment manager under a tag made of a
        // fixed prefix and the field's uuid.
        ListView choices = dialogOf(fields, "PICK_LIST_EDITOR_FIELD_" + uuid).getDialog().findViewById(R.id.picklist_editor_list);
        clickRadio(choices, "Repair");
        idle();
        assertEquals("Repair", Daos.get(CustomField.class).queryForId(1112L).value);
        assertEquals("Repair", shown.getText().toString());

        clickRadio(choices, "None");
        idle();
        assertEquals("", Daos.get(CustomField.class).queryForId(1112L).value);
        assertEquals("Select…", shown.getText().toString());
        assertEquals(2, Daos.get(CustomFieldUpdate.class).countOf());
    }

    @Test
    public void checkedMultiPickListItemsAreWhatTheFieldHolds() throws Exception {
        Job job = Fixtures.storeJobs().get(1);
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class,
                JobDetailsActivity.newIntent(app, job._id, false)).setup().get();
        idle();
        CustomFieldsFragment fields = fieldsOf(details);
        String uuid = Daos.get(CustomField.class).queryForId(1214L).getUuid();
        fields.getView().findViewWithTag(uuid).performClick();
        idle();
        DialogFragment dialog = dialogOf(fields, "MULTI_SELECT_EDITOR_FIELD_" + uuid);
        ListView choices = dialog.getDialog().findViewById(R.id.multi_picklist_editor_list);
        // Rows only exist once the list has been measured and laid out; before that getChildCount
        // is zero.
        layOut(choices);
        for (int i = 0; i < choices.getChildCount(); i++) {
            CheckBox box = choices.getChildAt(i).findViewById(R.id.checkable_list_item_checkbox);
            // Each box's checked state must match whether its text is Seal, so Seal is the only
            // value stored at the start.
            assertEquals("Seal".contentEquals(box.getText()), box.isChecked());
            if ("Bearing".contentEquals(box.getText())) {
                box.performClick();
            }
        }
        ((Button) dialog.getDialog().findViewById(R.id.multi_picklist_editor_done_button)).performClick();
        idle();
        assertEquals(new HashSet<>(Arrays.asList("Seal", "Bearing")),
                new HashSet<>(Daos.get(CustomField.class).queryForId(1214L).multiple_values));
        assertNull(fields.getChildFragmentManager().findFragmentByTag("MULTI_SELECT_EDITOR_FIELD_" + uuid));
    }

    @Test
    public void numberEditorShowsItsButtonsAndStepsTheNumberItShows() {
        // Built in code with no attributes, the editor has three children: minus, text field and
        // plus. Two taps on plus from an empty field show 2.
        NumberEditor editor = new NumberEditor(app, null);
        assertEquals(3, editor.getChildCount());
        Button minus = (Button) editor.getChildAt(0);
        EditText field = (EditText) editor.getChildAt(1);
        Button plus = (Button) editor.getChildAt(2);
        plus.performClick();
        plus.performClick();
        assertEquals("2", field.getText().toString());

        // no number yet: the last one stays
        field.setText("-");
        // A lone minus sign is not a number, so getValue keeps the last valid value of 2.
        assertEquals(2L, editor.getValue());
        field.setText("7");
        // Stepping starts from the typed number, so minus after 7 shows 6.
        minus.performClick();
        assertEquals("6", field.getText().toString());
    }

    /**
     * Shows a new line item editor as a dialog in a plain AppCompatActivity host and collects each
     * created item into the given list. An edit callback fails the test, because only new items
     * are expected.
     */
    private LineItemEditor showLineItemEditor(List<LineItem> created) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LineItemEditor editor = LineItemEditor.getInstance(false);
        editor.setOnLineItemChangedListener(new LineItemEditor.OnLineItemChangedListener() {
            @Override
            public void onItemCreated(LineItem item) {
                created.add(item);
            }

            @Override
            public void onItemEdited(LineItem item) {
                throw new AssertionError("a new item is created, not edited");
            }
        });
        // After show() and idle(), the dialog's view exists and the editor is returned ready for
        // input.
        editor.show(host.getSupportFragmentManager(), "line_item_editor");
        idle();
        return editor;
    }

    /**
     * Returns the first CustomFieldsFragment among the activity's support fragments, and fails if
     * the Fields tab is not attached.
     */
    private static CustomFieldsFragment fieldsOf(JobDetailsActivity details) {
        for (androidx.fragment.app.Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomFieldsFragment) {
                return (CustomFieldsFragment) fragment;
            }
        }
        throw new AssertionError("no Fields tab");
    }

    /**
     * Looks up a dialog fragment by tag in the Fields tab's child manager and requires it to be
     * present and showing.
     */
    private static DialogFragment dialogOf(CustomFieldsFragment fields, String tag) {
        DialogFragment dialog = (DialogFragment) fields.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * Lays the list out, then clicks the first row whose radio button text matches. If none
     * matches, it fails with the texts it saw, in row order.
     */
    private static void clickRadio(ListView choices, String text) {
        layOut(choices);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < choices.getChildCount(); i++) {
            TextView radio = choices.getChildAt(i).findViewById(R.id.radio_list_item_radiobutton);
            seen.add(radio.getText().toString());
            if (text.contentEquals(radio.getText())) {
                radio.performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + text + " in " + seen);
    }

    /**
     * Measures and lays the view out at exactly 480×1600 pixels. Rows below that height are not
     * created and cannot be found by the helpers that use this.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /**
     * Depth-first search that returns the root itself if it matches, otherwise the first match in
     * child order, or null if the tree has none.
     */
    private static View findFirst(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The file behind a content URI of the app's FileProvider ("internal" is its root for the files directory). */
    private String read(Uri uri) {
        assertEquals("com.drabelia.nestegg.android.provider", uri.getAuthority());
        assertEquals("internal", uri.getPathSegments().get(0));
        try {
            return FileUtils.readFileToString(new File(app.getFilesDir(), uri.getPath().substring("/internal/".length())), "UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and lets AsyncTasks finish on their threads) until value gives a result. */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
