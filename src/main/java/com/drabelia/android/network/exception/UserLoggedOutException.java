/*
 * Field-less checked exception whose type alone is the signal.
 */
package com.drabelia.android.network.exception;

public class UserLoggedOutException extends Exception {

}
