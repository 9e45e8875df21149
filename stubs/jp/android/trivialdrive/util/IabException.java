// Stand-in for the in-app billing client's exception (the billing service is not rebuilt).
package jp.android.trivialdrive.util;

public class IabException extends Exception {
}
