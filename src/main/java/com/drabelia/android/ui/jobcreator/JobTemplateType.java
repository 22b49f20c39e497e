/*
 * Integer codes for template kinds: job 0, quote 1, incident 2.
 */
package com.drabelia.android.ui.jobcreator;

public class JobTemplateType {
  public static final int JOB = 0;
  public static final int QUOTE = 1;
  public static final int INCIDENT = 2;
}
