/*
 * Turns the portal's response pages into the Parsed* objects. It uses substring checks for fixed
 * marker texts and UtilsCore's extractors for the SIM data. A login counts as valid when the page
 * contains "currentSim" and the extracted current SIM is not "-". For prepare and send responses,
 * each flag is an independent substring test, and error is derived from the others. A swap is
 * valid when the login is valid and the current SIM equals the requested one.
 */
package com.dorsanix.diecismscore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Reads the portal's pages into the parsed responses, with UtilsCore's extractors and the
 * markers the pages carry.
 */
public class ResponseParser {
  /**
   * The login page is compared to this marker with equals, so only a page whose whole text is
   * exactly this marker means maintenance.
   */
  public static final String MAINTENANCE = "MANUTENZIONE";
  public static final String MUST_LOGIN = "Sei gi&agrave; registrato";
  public static final String LIMIT_REACHED = "Hai raggiunto il numero massimo di SMS inviabili in giornata";
  public static final String WRONG_CODE = "Il codice inserito non &egrave; corretto";
  public static final String SENT = "Il messaggio &egrave; stato inviato";

  /**
   * True when the page holds the account's SIM block, that is the user is logged in.
   */
  public static boolean validateLogin(String page) throws ServiceException {
    // The contains check comes first, so extractCurrentSim runs only on pages that have the
    // marker. "-" is also the current SIM given to a failed login below.
    return page.contains("currentSim") && !UtilsCore.extractCurrentSim(page).equals("-");
  }

  /**
   * True when the page's current SIM is newSim.
   */
  public static boolean validateSwap(String page, String newSim) throws ServiceException {
    // validateLogin short-circuits, so the current SIM is extracted again only from a valid page.
    return validateLogin(page) && UtilsCore.extractCurrentSim(page).equals(newSim);
  }

  public static ParsedLogInResponse parseLogInResponse(String htmlText, String smsLeft) throws ServiceException {
    if (htmlText.equals(MAINTENANCE) || !validateLogin(htmlText)) {
      // A failed login gets an empty SIM list and "-" as its SIM. smsLeft is passed through, and
      // maintenance is true only for the exact marker page.
      return new ParsedLogInResponse(false, new ArrayList<String>(), "-", smsLeft, htmlText.equals(MAINTENANCE));
    }
    // the current SIM shows in the selector list and again in its own block
    List<String> simList = new ArrayList<String>(new LinkedHashSet<String>(UtilsCore.extractSimList(htmlText)));
    return new ParsedLogInResponse(true, simList, UtilsCore.extractCurrentSim(htmlText), smsLeft, false);
  }

  public static ParsedPrepareResponse parsePrepareResponse(String responseText, Boolean isVodafone, byte[] captcha) {
    boolean limitReached = responseText.contains(LIMIT_REACHED);
    boolean mustLogIn = responseText.contains(MUST_LOGIN);
    // Here maintenance is detected by an image name in the page, unlike the exact-text match used
    // for logins.
    boolean maintenance = responseText.contains("manutenzione.jpg");
    // Example: for a Vodafone number with no captcha and neither marker present, error is true.
    // For a non-Vodafone number, error is false, and SmsSender reports "not Vodafone".
    boolean error = isVodafone && captcha == null && !limitReached && !mustLogIn;
    return new ParsedPrepareResponse(captcha != null, captcha, isVodafone, limitReached, mustLogIn, maintenance, error);
  }

  public static ParsedSendResponse parseSendResponse(String responseText, byte[] captcha) {
    boolean sent = responseText.contains(SENT);
    // A wrong code counts only when a new captcha came with it. The marker without an image falls
    // through to error.
    boolean wrongCode = captcha != null && responseText.contains(WRONG_CODE);
    boolean limitReached = responseText.contains(LIMIT_REACHED);
    boolean mustLogIn = responseText.contains(MUST_LOGIN);
    return new ParsedSendResponse(sent, wrongCode, captcha, limitReached, mustLogIn,
        !sent && !wrongCode && !limitReached && !mustLogIn);
  }

  public static ParsedSwapSimResponse parseSwapSimResponse(String responseText, String newSim, String smsLeft) throws ServiceException {
    boolean swapOk = validateSwap(responseText, newSim);
    // Both swapOk and swapDone come from the same check, so they are always equal.
    return new ParsedSwapSimResponse(swapOk, swapOk, smsLeft);
  }
}
