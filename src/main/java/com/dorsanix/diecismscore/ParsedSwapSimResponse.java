package com.dorsanix.diecismscore;

/**
 * What the portal said to a SIM switch: whether the wanted SIM is now in use, whether a
 * switch was made for it, and the SMS left today on it.
 */
public class ParsedSwapSimResponse {
  public boolean swapOk;
  public boolean swapDone;
  public String smsLeft;

  public ParsedSwapSimResponse(boolean swapOk, boolean swapDone, String smsLeft) {
    this.swapOk = swapOk;
    this.swapDone = swapDone;
    this.smsLeft = smsLeft;
  }
}
