/*
 * Holds distinct constant string tags, one per dialog kind, so callers can compare against or pass
 * a single shared value instead of repeating literals.
 */
package com.dorsanix.utils;

public class DialogTags {
	public static final String NEWUSER = "NEW_USER";
	public static final String LEGACY = "LEGACY";
	public static final String TRIALSTART = "TRIAL_START";
	public static final String TRIALEND = "TRIAL_END";
	public static final String RATING = "RATING";
	public static final String WELCOMEMESSAGE = "WELCOME_MESSAGE";
	public static final String FUNCTIONALITIES = "FUNCTIONALITIES";
	public static final String SENDREPORT ="SEND_REPORT";
}
