/*
 * Builds printable HTML receipts for a Job. It reads a template from a file, a raw resource or a
 * string, then replaces plain-text placeholder keys with job, worker, step, custom-field and
 * proof-of-delivery values. The result is written to a timestamped HTML file. Text values are
 * HTML-encoded through escape before insertion, while generated markup such as the style tag,
 * images and row snippets goes in as is. A longer key is replaced before any key that is its
 * prefix, because String.replace would otherwise consume the prefix inside it. The
 * two-argument-plus-prefs file overload with no Context does a reduced set of replacements and
 * writes beside its template. print passes a finished file to an external print app, or asks the
 * user to install that app.
 */
package com.drabelia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.DB;
import com.drabelia.android.launcher.InstallManager;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.ProofOfDelivery;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.builder.ProofOfDeliveryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class PrintGenerator {

  /**
   * Selects which custom fields a column receives; getCustomFieldStringForSide applies it.
   */
  private enum Side {
    LEFT,
    RIGHT,
    BOTH
  }

  /**
   * mime is matched against the end of the file name, for example "html". Returns the first match
   * in listFiles order, or null when the directory cannot be listed or nothing matches.
   */
  public static File findTemplate(File directory, String mime) {
    File[] files = directory.listFiles();
    if (files == null) return null;
    for (File f : files) {
      if (f.isFile() && f.getName().endsWith(mime)) return f;
    }
    return null;
  }

  private static String replace(String receiptTemplate, String key, String value) {
    // Replaces every occurrence of key. A null value removes the key instead of printing the text
    // null.
    return receiptTemplate.replace(key, value != null ? value : "");
  }

  private static String escape(String value) {
    // Keeps null as null so that replace can turn it into an empty string.
    return value != null ? TextUtils.htmlEncode(value) : null;
  }

  private static String readRaw(Context applicationContext, int rId) throws IOException {
    try (InputStream in = applicationContext.getResources().openRawResource(rId)) {
      // The stream is closed by try-with-resources, and read errors propagate to the calling
      // writeTemplate.
      return IOUtils.toString(in, "UTF-8");
    }
  }

  public static File writeTemplate(
      File templateFile, Job job, PrefsHelper prefsHelper, Context applicationContext) {
    try {
      // Any read or write failure is printed and becomes a null return, as in the other overloads.
      String templateString = FileUtils.readFileToString(templateFile, "UTF-8");
      return writeTemplate(templateString, job, prefsHelper, applicationContext);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static File writeTemplate(
      int templateResourceId,
      Job job,
      PrefsHelper prefsHelper,
      Context applicationContext) {
    try (InputStream in = applicationContext.getResources().openRawResource(templateResourceId)) {
      String template =
          IOUtils.toString(in);
      return writeTemplate(template, job, prefsHelper, applicationContext);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static File writeTemplate(
      String templateString,
      Job job,
      PrefsHelper prefsHelper,
      Context applicationContext) {
    // A null job returns null before any resource is read.
    if (job == null) return null;
    try {
      // The shared stylesheet is inlined into STYLE_TAG, so the output file needs no external CSS.
      String style = readRaw(applicationContext, R.raw.reports);
      Date now = new Date();
      // DATE_24HR must be replaced before DATE below. If DATE went first, "DATE_24HR" would become
      // the formatted date followed by "_24HR". now is reused for the file name at the end.
      String receiptString =
          replace(templateString, "DATE_24HR", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
              now));
      receiptString = replace(receiptString, "CUSTOMER_NAME", escape(job.getCustomerString()));
      receiptString = replace(receiptString, "JOB_ID", escape(job.display_id));
      receiptString = replace(receiptString, "WORKER_NAME", escape(prefsHelper.getUserFullName()));
      receiptString = replace(receiptString, "JOB_NAME", escape(job.template_name));
      receiptString =
          replace(receiptString, "STYLE_TAG", "<style type='text/css'>" + style + "</style>");

      // Values from TimeFunctions are inserted without escape.
      receiptString =
          replace(
              receiptString,
              "ACTUAL_START_AT",
              TimeFunctions.formatPODDateTime(job.getActualStartAt()));
      receiptString =
          replace(
              receiptString,
              "SCHEDULED_START_AT",
              TimeFunctions.formatPODDateTime(job.planned_start_at));
      receiptString =
          replace(
              receiptString, "DATE", TimeFunctions.formatPODDateTime(new Date()));
      receiptString =
          replace(
              receiptString,
              "ACTUAL_DURATION",
              TimeFunctions.formatDurationWithUnit(job.actual_duration));
      receiptString =
          replace(
              receiptString,
              "PLANNED_DURATION",
              TimeFunctions.formatDurationWithUnit(
                  job.planned_duration));

      // The narrow layout puts every custom field in one column, using its own snippet resource.
      // The LEFT and RIGHT keys split the fields across two columns from a shared snippet.
      if (receiptString.contains("CUSTOM_FIELDS_ARRAY_NARROW")) {
        String customFieldsTemplate =
            readRaw(applicationContext, R.raw.receipt_custom_fields_narrow);
        receiptString =
            receiptString.replace(
                "CUSTOM_FIELDS_ARRAY_NARROW",
                getCustomFieldStringForSide(customFieldsTemplate, job, Side.BOTH));
      }

      if (receiptString.contains("CUSTOM_FIELDS_ARRAY_LEFT")) {
        String customFieldsTemplate =
            readRaw(applicationContext, R.raw.receipt_custom_fields);
        receiptString =
            receiptString.replace(
                "CUSTOM_FIELDS_ARRAY_LEFT",
                getCustomFieldStringForSide(customFieldsTemplate, job, Side.LEFT));
      }

      if (receiptString.contains("CUSTOM_FIELDS_ARRAY_RIGHT")) {
        String customFieldsTemplate =
            readRaw(applicationContext, R.raw.receipt_custom_fields);
        receiptString =
            receiptString.replace(
                "CUSTOM_FIELDS_ARRAY_RIGHT",
                getCustomFieldStringForSide(customFieldsTemplate, job, Side.RIGHT));
      }


      // STEPS_ARRAY is a prefix of STEPS_ARRAY_NARROW, so the narrow key is handled first.
      // Otherwise the wide steps would be inserted followed by "_NARROW".
      if (receiptString.contains("STEPS_ARRAY_NARROW")) {
        String stepsTemplate =
            readRaw(applicationContext, R.raw.receipt_steps_narrow);
        receiptString = receiptString.replace("STEPS_ARRAY_NARROW",
            getStepHtml(job, stepsTemplate, applicationContext));
      }
      if (receiptString.contains("STEPS_ARRAY")) {
        String stepsTemplate =
            readRaw(applicationContext, R.raw.receipt_steps);
        receiptString =
            replace(receiptString, "STEPS_ARRAY", getStepHtml(job, stepsTemplate, applicationContext));
      }

      if (receiptString.contains("POD_IMG_TAG")) {
        // Only the first stored proof of delivery is used. This block runs only when the template
        // contains POD_IMG_TAG, so SIGNATURE_HAS_POD stays untouched in templates without it.
        List<ProofOfDelivery> pods = DB.podsForJob(applicationContext, job._id);
        if (pods.size() > 0) {
          ProofOfDelivery pod = pods.iterator().next();
          String podTag;
          // An image is built when the record has a photo or a signature, and SIGNATURE_HAS_POD is
          // set to signature_with_pod or signature_without_pod to match.
          if (pod != null && (pod.getPhotoFilename() != null || pod.getSignatureJson() != null)) {

            byte[] podImage =
                ProofOfDeliveryBuilder.buildPODImage(
                    pod.getSignatureJson(),
                    pod.getPhotoFilename(),
                    pod.getName(),
                    pod.getTime());
            // 2: encode without line wrapping
            podTag =
                "<img src='data:image/png;base64,"
                    + Base64.encodeToString(podImage, android.util.Base64.NO_WRAP)
                    + "'>";
            receiptString =
                receiptString.replace("SIGNATURE_HAS_POD", "signature_with_pod");
          } else {
            podTag = "";
            receiptString =
                receiptString.replace("SIGNATURE_HAS_POD", "signature_without_pod");
          }
          receiptString = replace(receiptString, "POD_IMG_TAG", podTag);
        } else {
          // With no stored records, the output is the same as for a record that has no photo and
          // no signature.
          receiptString = replace(receiptString, "POD_IMG_TAG", "");
          receiptString =
              receiptString.replace("SIGNATURE_HAS_POD", "signature_without_pod");
        }
      }

      // The black-and-white branding key contains the plain key as a prefix, so it is replaced
      // first, for the same reason as the step keys.
      if (receiptString.contains("POWERED_BY_VWORK_BW")) {
        String replacement = base64ForResource(R.raw.powered_by_vwork_bw, applicationContext);
        receiptString = receiptString.replace("POWERED_BY_VWORK_BW", replacement);
      }
      if (receiptString.contains("POWERED_BY_VWORK")) {
        String replacement = base64ForResource(R.raw.powered_by_vwork, applicationContext);
        receiptString = replace(receiptString, "POWERED_BY_VWORK", replacement);
      }

      // The file goes into the app's exported print directory, named print_ plus the epoch
      // milliseconds of now plus .html.
      File printFile = new File(App.getExportedPrintDirectory(), "print_" + now.getTime() + ".html");
      FileUtils.writeStringToFile(printFile, receiptString);
      return printFile;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String imgTagForResource(int rId, Context applicationContext) {
    // If the resource is missing, base64 is empty, and the tag is still produced with an empty
    // data part.
    String base64 = base64ForResource(rId, applicationContext);
    return "<img src='data:image/png;base64,"
        + base64
        + "'>";
  }

  private static String base64ForResource(int rId, Context applicationContext) {
    // A missing resource or a read error is printed and yields an empty string instead of
    // throwing.
    try (InputStream in = applicationContext.getResources().openRawResource(rId)) {
      byte[] data = IOUtils.toByteArray(in);
      return Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    } catch (Resources.NotFoundException | IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  private static String getStepHtml(Job job, String rawTemplate, Context applicationContext) {
    // i alternates the even and odd row markers, and the first step gets even.
    int i = 0;
    String retval = "";
    for (Step step : job.steps) {
      // Each step appends one copy of the template and then fills the keys across the whole
      // accumulated string. Earlier copies no longer hold the keys, so only the new copy changes.
      retval += rawTemplate.replace("STEP_NAME", escape(step.name));
      retval = retval.replace("STEP_COMPLETED_AT", TimeFunctions.formatPODDateTime(step.completed_at));
      retval =
          retval.replace(
              "STEP_CHECKBOX",
              imgTagForResource(
                  step.completed_at == null ? R.raw.step_incomplete : R.raw.step_complete,
                  applicationContext));
      retval = retval.replace("STEP_LOCATION", step.formatted_address == null ? "" : escape(step.formatted_address));
      retval = retval.replace("STEP_EVEN_ODD", i % 2 == 0 ? "even" : "odd");
      i++;
    }
    return retval;
  }

  private static String getCustomFieldStringForSide(
      String rawCustomFieldTemplate, Job job, Side side) {
    // Fields whose order has this parity are skipped; BOTH skips none.
    int parity =
        (side == Side.LEFT ? 1 : 0)
            + (side == Side.BOTH ? 2 : 0);
    String retval = "";
    for (CustomField customField : job.getCustom_fields()) {
      // With orders 0, 1, 2, 3: LEFT has parity 1 and keeps 0 and 2, and RIGHT has parity 0 and
      // keeps 1 and 3. BOTH has parity 2, which order % 2 can never equal, so it keeps all four.
      if (customField.order % 2 == parity) continue;
      // As in getStepHtml, the value key is then replaced across the accumulated string, where
      // only the newly appended copy still holds it.
      retval = retval + rawCustomFieldTemplate.replace("CUSTOM_FIELD_LABEL", escape(customField.label));
      String value = customField.getPrintableValue(App.get());
      // A field with no printable value prints as an empty cell rather than the text null.
      if (value == null) value = "";
      retval = retval.replace("CUSTOM_FIELD_VALUE", escape(value));
    }
    return retval;
  }

  public static File writeTemplate(File templateFile, Job job, PrefsHelper prefsHelper) {
    // Needs no Context. It fills only the date, customer, job id, worker and narrow custom-field
    // keys, and builds the custom-field rows inline instead of from a resource.
    if (templateFile == null || job == null) return null;
    try {
      String receiptString = FileUtils.readFileToString(templateFile, "UTF-8");
      Date now = new Date();
      // DATE_24HR goes through String.replace directly. The other keys go through replace, so
      // their null values become empty.
      receiptString = receiptString.replace("DATE_24HR", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
      receiptString = replace(receiptString, "CUSTOMER_NAME", escape(job.getCustomerString()));
      receiptString = replace(receiptString, "JOB_ID", escape(job.display_id));
      receiptString = replace(receiptString, "WORKER_NAME", escape(prefsHelper.getUserFullName()));

      // Generate Custom Field HTML array snippet.
      if (receiptString.contains("CUSTOM_FIELDS_ARRAY_NARROW")) {
        String customFieldsArrayTag = generateCustomFieldTable(job);
        receiptString = receiptString.replace("CUSTOM_FIELDS_ARRAY_NARROW", customFieldsArrayTag);
      }

      File printFile =
          new File(templateFile.getParent() + "/print_" + now.getTime() + ".html");
      FileUtils.writeStringToFile(printFile, receiptString);
      return printFile;

    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String generateCustomFieldTable(Job job) {
    String table = "";
    for (CustomField customField : job.getCustom_fields()) {
      // Unlike getCustomFieldStringForSide, this includes every field and prints the raw value
      // through String.valueOf, not getPrintableValue.
      table = table + "<tr><td>" + escape(customField.label) + "</td><td>" + escape(customField.value == null ? "" : String.valueOf(customField.value)) + "</td></tr>";
    }
    return table;
  }

  public static void print(File receiptFile, Context context) {
    Intent jerbOxIntent = new Intent();
    String printerShare = "com.dynamixsoftware.printershare";
    // The file is sent as text/html through ACTION_VIEW only when the named print app is
    // installed. Otherwise the user is prompted to install it from its store listing.
    if (InstallManager.packageExists(context, printerShare)) {
      jerbOxIntent.setPackage(printerShare);
      jerbOxIntent.setAction(Intent.ACTION_VIEW);
      jerbOxIntent.setDataAndType(Uri.fromFile(receiptFile), "text/html");
      ConditionalLog.i("vwork.print", String.valueOf(Uri.fromFile(receiptFile)));
      context.startActivity(jerbOxIntent);
    } else {
      InstallManager.promptToInstall(
              context, "market://details?id=" + printerShare, "PrinterShare");
    }
  }
}
