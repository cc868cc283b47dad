package com.dorsanix.diecismscore;

/**
 * What the portal said to a send: sent, or a wrong code with the new captcha, or why not.
 */
public class ParsedSendResponse {
  public boolean sent;
  public boolean wrongCode;
  public byte[] captcha;
  public boolean limitReached;
  public boolean mustLogIn;
  public boolean error;

  public ParsedSendResponse(boolean sent, boolean wrongCode, byte[] captcha, boolean limitReached,
      boolean mustLogIn, boolean error) {
    this.sent = sent;
    this.wrongCode = wrongCode;
    this.captcha = captcha;
    this.limitReached = limitReached;
    this.mustLogIn = mustLogIn;
    this.error = error;
  }
}
