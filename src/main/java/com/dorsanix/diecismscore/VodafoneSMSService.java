/*
 * Static facade that keeps one HTTP client, one context carrying a cookie store, a service helper
 * and the login credentials, shared by every caller in the process. initHttpClient must run first,
 * because until then the fields are null and any delegating call throws NullPointerException. Each
 * operation forwards to the helper, handing it the same client and context objects. All operations
 * except verifyNumber are synchronized on the class, so those run one at a time.
 */
package com.dorsanix.diecismscore;

import android.graphics.Bitmap;
import android.util.Log;

import com.dorsanix.diecismsservice.interfaces.IServiceHelper;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class VodafoneSMSService {
  /**
   * Read timeout in milliseconds (20 s) for every socket; CONN_TIMEOUT below limits connection
   * setup to 10 s.
   */
  private static final int SOCKET_TIMEOUT = 20000;
  private static final int CONN_TIMEOUT = 10000; 

  /**
   * All four are replaced together by each initHttpClient call, which discards the previous cookie
   * store and any session it held.
   */
  private static IServiceHelper svcHelper;
  private static DefaultHttpClient client;
  private static HttpContext context;
  private static CookieStore cookieStore;

  private static String username;
  private static String password;

  
  
  /**
   * Always returns true; a failure while building the client surfaces instead as a
   * RuntimeException from createHttpClient.
   */
  public static boolean initHttpClient(String user, String pass) {
    client = createHttpClient();
    // The handler never reports a redirect as requested, so 3xx responses reach the helper without
    // being followed.
    client.setRedirectHandler(new EnhancedRedirectHandler());
    client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);

    cookieStore = new BasicCookieStore();
    context = new BasicHttpContext();
    // Putting the cookie store into the context makes requests executed with this context read
    // cookies from it and write cookies to it.
    context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

    svcHelper = new VodafoneSMSServiceHelper();
    
    username = user;
    password = pass;

    return true;
  }

  public static synchronized ParsedLogInResponse logInAndFetchResponse() throws IOException, ServiceException {
    return svcHelper.logIn(client, context, username, password);    
  }

  public static synchronized ParsedPrepareResponse prepareSend(String phoneNumber, String text) throws IOException, ServiceException {
    return svcHelper.prepareSend(client, context, phoneNumber, text);    
  }

  public static synchronized ParsedSendResponse sendSMS(String captchaCode) throws IOException, ServiceException {
    return svcHelper.sendSMS(client, context, captchaCode);            
  }

  public static synchronized ParsedPrepareResponse reLogInAndPrepare(String phoneNumber, String text, String currentlySelectedSim, int position) throws IOException, ServiceException {
    return svcHelper.reLogInAndPrepare(client, context, username, password, phoneNumber, text, currentlySelectedSim, position);    
  } 

  public static synchronized ParsedSwapSimResponse swapSim(String newSim, int position) throws IOException, ServiceException {
    return svcHelper.swapSim(client, context, newSim, position);    
  }

  /**
   * These parameters shadow the stored fields, so the credentials passed here are used instead of
   * those set by initHttpClient or the setters.
   */
  public static synchronized ParsedSwapSimResponse reLogInAndSwapSim(String username, String password, String newSim, int position) throws IOException, ServiceException {
    return svcHelper.reLogInAndSwapSim(client, context, username, password, newSim, position);    
  }
  
  public static synchronized Bitmap getNewCaptchaImage() throws IOException, ServiceException {
    return svcHelper.getNewCaptchaImage(client);
  }

  public static synchronized byte[] listenToCaptcha() throws IOException, ServiceException {
    return svcHelper.listenToCaptcha(client);
  }
  
  /**
   * Unlike the other operations this one is not synchronized, so it can run alongside them on the
   * shared client and context.
   */
  public static String verifyNumber(String number) throws IOException, ServiceException  {
    return svcHelper.verifyNumber(client, context, number);
  }


  public static String getUsername() {
    return username;
  }

  public static void setUsername(String user) {
    username = user;
  }

  public static String getPassword() {
    return password;
  }

  public static void setPassword(String pass) {
    password = pass;
  }
  
  /**
   * This is an instance method acting on static state. After shutdown the client cannot send again
   * until initHttpClient builds a new one.
   */
  public void disconnect() {
    client.getConnectionManager().shutdown();  
  }

  private static DefaultHttpClient createHttpClient() {
    try {
      SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));

      BasicHttpParams basicHttpParams = new BasicHttpParams();
      HttpProtocolParams.setVersion(basicHttpParams, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(basicHttpParams, "UTF-8");
      HttpConnectionParams.setConnectionTimeout(basicHttpParams, CONN_TIMEOUT);
      HttpConnectionParams.setSoTimeout(basicHttpParams, SOCKET_TIMEOUT);
      
      // ThreadSafeClientConnManager pools connections, which lets the single static client serve
      // more than one thread.
      ClientConnectionManager ccm = new ThreadSafeClientConnManager(basicHttpParams, registry);
      return new DefaultHttpClient(ccm, basicHttpParams);
    } 
    catch(Exception ex){
      System.out.print(ex.getMessage() + " " + ex.getCause());
      throw new RuntimeException(ex);
    }
  }

  private static class EnhancedRedirectHandler extends DefaultRedirectHandler {    
    /**
     * Returning false for every response stops the client from following redirects on its own.
     */
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
      return false;
    }

    @Override
    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
      Log.i("DORSANIX", "Redirect Location: " + Arrays.toString(response.getHeaders("Location")));
      return super.getLocationURI(response, context);
    }
  }

}
