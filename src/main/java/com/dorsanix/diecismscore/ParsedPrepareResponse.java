package com.dorsanix.diecismscore;

/**
 * What the portal said to a prepared message: ready with a captcha to solve, or why not.
 */
public class ParsedPrepareResponse {
  public boolean messagePrepared;
  public byte[] captcha;
  public boolean isVodafone;
  public boolean limitReached;
  public boolean mustLogIn;
  public boolean maintenance;
  public boolean error;

  public ParsedPrepareResponse(boolean messagePrepared, byte[] captcha, boolean isVodafone,
      boolean limitReached, boolean mustLogIn, boolean maintenance, boolean error) {
    this.messagePrepared = messagePrepared;
    this.captcha = captcha;
    this.isVodafone = isVodafone;
    this.limitReached = limitReached;
    this.mustLogIn = mustLogIn;
    this.maintenance = maintenance;
    this.error = error;
  }
}
