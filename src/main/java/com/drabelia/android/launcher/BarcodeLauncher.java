/*
 * An empty public class with no fields or methods.
 */
package com.drabelia.android.launcher;

public class BarcodeLauncher
{
}
