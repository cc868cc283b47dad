/*
 * Contract for the steps behind the static facade: logging in, preparing a message and sending it
 * with a captcha answer, swapping SIM, fetching the captcha, and checking a number. Every method
 * receives the caller's client, and most also receive the context, so an implementation works on
 * the session objects the facade shares. Each step returns its own parsed response type, a Bitmap,
 * bytes or a String, and declares IOException and ServiceException.
 */
package com.dorsanix.diecismsservice.interfaces;

import android.graphics.Bitmap;

import com.dorsanix.diecismscore.ParsedLogInResponse;
import com.dorsanix.diecismscore.ParsedPrepareResponse;
import com.dorsanix.diecismscore.ParsedSendResponse;
import com.dorsanix.diecismscore.ParsedSwapSimResponse;
import com.dorsanix.diecismscore.ServiceException;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public interface IServiceHelper {
  public ParsedLogInResponse logIn(DefaultHttpClient client, HttpContext context, String username, String password) throws IOException, ServiceException;

  public ParsedPrepareResponse prepareSend(DefaultHttpClient client, HttpContext context, String phoneNumber, String text) throws IOException, ServiceException;

  public ParsedSendResponse sendSMS(DefaultHttpClient client, HttpContext context, String captchaCode) throws IOException, ServiceException;

  public ParsedPrepareResponse reLogInAndPrepare(DefaultHttpClient client, HttpContext context, String username, String password, String phoneNumber, String text, String currentlySelectedSim, int position) throws IOException, ServiceException;

  public ParsedSwapSimResponse swapSim(DefaultHttpClient client, HttpContext context, String newSim, int position) throws IOException, ServiceException;

  public ParsedSwapSimResponse reLogInAndSwapSim(DefaultHttpClient client, HttpContext context, String username, String password, String newSim, int position) throws IOException, ServiceException;

  /**
   * This method and listenToCaptcha take only the client, with no context. The captcha comes back
   * here as an Android Bitmap and from listenToCaptcha as raw bytes.
   */
  public Bitmap getNewCaptchaImage(DefaultHttpClient client) throws IOException, ServiceException;

  public byte[] listenToCaptcha(DefaultHttpClient client) throws IOException, ServiceException;

  public String verifyNumber(DefaultHttpClient client, HttpContext context, String number) throws IOException, ServiceException;

}
