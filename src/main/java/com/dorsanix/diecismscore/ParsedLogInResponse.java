package com.dorsanix.diecismscore;

import java.util.List;

/**
 * What the portal said to a login: logged in or not, the account's SIMs, the SIM in use,
 * the SMS left today on it, and whether the portal is in maintenance.
 */
public class ParsedLogInResponse {
  public boolean iAmLoggedIn;
  public List<String> simList;
  public String currentSim;
  public String smsLeft;
  public boolean maintenance;

  public ParsedLogInResponse(boolean iAmLoggedIn, List<String> simList, String currentSim, String smsLeft, boolean maintenance) {
    this.iAmLoggedIn = iAmLoggedIn;
    this.simList = simList;
    this.currentSim = currentSim;
    this.smsLeft = smsLeft;
    this.maintenance = maintenance;
  }
}
