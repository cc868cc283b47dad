package com.dorsanix.diecismscore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dorsanix.diecismsservice.interfaces.IServiceHelper;
import com.dorsanix.logging.Logger;
import com.dorsanix.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class VodafoneSMSServiceHelper implements IServiceHelper {

	private String _currentPage;
	private String _challengeCode;
	private String _viewState;
	
	
/**
* Login, controllare qnd va giu vodafone
*/	
	@Override
	public synchronized ParsedLogInResponse logIn(DefaultHttpClient httpClient,
			HttpContext httpContext, String username, String password)
			throws IOException, ServiceException 
	{
		ParsedLogInResponse response;
		String smsLeft = "0"; // Inizializzo sempre a 0, modificata solo se ho effettuato il "login" da fuori
		HttpGet httpget = new HttpGet("http://www.vodafone.it/portal/Privati");
		HttpResponse getResponse = smartSendGet(httpClient, httpget);
		String responseText = convertResponseToTextAndConsume(getResponse);				 

		
		if ( responseText.contains("manutenzione.jpg") )
		{
			response = parseLogInResponse("MANUTENZIONE", smsLeft); 
		}
		else
		{
			HttpPost httpPost = createLogInRequest(username, password);
			HttpResponse postResponse = smartSendPost(httpClient, httpPost);
			String htmlText = convertResponseToTextAndConsume(postResponse);


			if ( htmlText.contains("manutenzione.jpg") )
			{
				response = parseLogInResponse("MANUTENZIONE", smsLeft); 

			}
			else
			{
				if ( ResponseParser.validateLogin(htmlText) )
				{
					Logger.add("     VodafoneSMSServiceHelper.logIn: validateLogin = true");
					Logger.add("     VodafoneSMSServiceHelper.logIn: call getSmsLeft");
					smsLeft = getSmsLeft(httpClient);
				}

				response = parseLogInResponse(htmlText, smsLeft);				

			}

		}

		return response;
	}

	
/**
* prepare Send, controllare qnd va giu vodafone
*/		
	@Override
	public synchronized ParsedPrepareResponse prepareSend(DefaultHttpClient httpClient,
			HttpContext httpContext, String phoneNumber, String text)
			throws IOException, ServiceException {

		// PASSAGGIO 1 -> Simulazione click su link
		Logger.add("     VodafoneSMSServiceHelper.prepareSend: before simulateClick1");
		String click1ResponseText = simulateClick1(httpClient);
		Logger.add("     VodafoneSMSServiceHelper.prepareSend: after simulateClick1");
		_currentPage = click1ResponseText;
		Logger.setLastPage("click1ResponseText:\n" + _currentPage);

		ParsedPrepareResponse response;

		// if the page says "Sei già registrato" or
		// "Hai raggiunto il numero massimo di SMS inviabili in giornata" the message is not prepared
		if ( click1ResponseText.indexOf("Sei gi&agrave; registrato") != -1 || click1ResponseText.indexOf("Hai raggiunto il numero massimo di SMS inviabili in giornata") != -1 )
		{
			response = parsePrepareResponse(click1ResponseText, true, null);	

		}
		else
		{					

			String challengeText1 = "https://www.google.com/recaptcha/api/challenge?k=RECAPTCHA_SITE_KEY";
			String challengeText2 = "Verifica il tuo SMS";

			String verifyIsVodafoneResponse = isVodafone(httpClient, phoneNumber);
			if ( !verifyIsVodafoneResponse.equals("true") )
			{
				response = parsePrepareResponse("", false, null);

			}
			else
			{

				// invia sms, salva pagina, lancia verifica captcha 

				Logger.add("     VodafoneSMSServiceHelper.prepareSend: isVodafone = true (dentro if)");
				Logger.add("     VodafoneSMSServiceHelper.prepareSend: before extractViewStateForPrepare");
				_viewState = UtilsCore.extractViewStateForPrepare(_currentPage);
				Logger.add("     VodafoneSMSServiceHelper.prepareSend: after extractViewStateForPrepare");

				// PASSAGGIO 2 -> Invio SMS
				HttpPost prepareRequest = createPrepareRequest(phoneNumber, text);	
				HttpResponse prepareResponse = smartSendPost(httpClient, prepareRequest);
				String prepareResponseText = convertResponseToTextAndConsume(prepareResponse);

				Logger.add("     VodafoneSMSServiceHelper.prepareSend: after prepare POST");

				_currentPage = prepareResponseText;
				Logger.setLastPage("PrepareResponse:\n" + _currentPage);		
				
				if ( prepareResponseText.contains(challengeText1) && prepareResponseText.contains(challengeText2) )
				{
					Logger.add("     VodafoneSMSServiceHelper.prepareSend: prepare OK get captcha");
					byte[] captcha = getCaptcha(httpClient);
					response = parsePrepareResponse(prepareResponseText, true, captcha);
				}
				else
				{
					response = parsePrepareResponse(prepareResponseText, true, null);
				}

			}

		}

		return response;

	}

	
/**
* send SMS, controllare qnd va giu vodafone
*/		
	@Override
	public synchronized ParsedSendResponse sendSMS(DefaultHttpClient httpClient,
			HttpContext httpContext, String captchaCode)
					throws IOException, ServiceException {

		Logger.add("     Helper -> SendSMS: Prima extractViewStateForSend");
		_viewState = UtilsCore.extractViewStateForSend(_currentPage);
		Logger.add("     Helper -> SendSMS: Dopo extractViewStateForSend");	

		// PASSAGGIO 3 -> Invio captcha
		HttpPost sendRequest = createSendRequest(captchaCode);	
		HttpResponse sendResponse = smartSendPost(httpClient, sendRequest);
		String sendResponseText = convertResponseToTextAndConsume(sendResponse);

		_currentPage = sendResponseText;
		Logger.setLastPage("SendResponse:\n" + _currentPage);

		String captchaErrorText = "Il codice inserito non &egrave; corretto";
		String challengeText1 = "Verifica il tuo SMS";
		String challengeText2 = "https://www.google.com/recaptcha/api/challenge?k=RECAPTCHA_SITE_KEY";
		
		ParsedSendResponse response;
		if ( sendResponseText.contains(captchaErrorText) && sendResponseText.contains(challengeText1) && sendResponseText.contains(challengeText2) )
		{
			byte[] errorCaptcha = getCaptcha(httpClient);
			response = parseSendResponse(sendResponseText, errorCaptcha);
		}
		else
		{
			response = parseSendResponse(sendResponseText, null);
		}

		return response;

	}

	
/**
* log in prepare quando c'è stato un errore funzionale alla chiamata, controllare qnd va giu vodafone
*/		
	@Override
	public synchronized ParsedPrepareResponse reLogInAndPrepare(
			DefaultHttpClient httpClient, HttpContext httpContext,
			String username, String password, String phoneNumber, String text, String currentlySelectedSim, int position)
			throws IOException, ServiceException {

		Logger.add("     VodafoneSMSServiceHelper.reLogInAndPrepare:");
		// se non loggato mi logghecchio
		// Se è un secondo account mi riseleziono la corretta sim
		// ritorno response che dice se ci sono errori oppure no

		ParsedPrepareResponse prepareResponse = null;
		ParsedSwapSimResponse swapResponse = null;

		ParsedLogInResponse loginResponse = logIn(httpClient, httpContext, username, password);

		if ( loginResponse.iAmLoggedIn )
		{            

			Logger.add("     VodafoneSMSServiceHelper.reLogInAndPrepare: logInResponse.iAmLoggedIn = true");
			// se sono loggato controllo se ho più di una sim
			if ( loginResponse.simList.size() > 1 )
			{
				// controllo se sono sulla sim che avevo indicato
				if ( !loginResponse.currentSim.equals(currentlySelectedSim) )
				{
					// se non sono sulla sim corretta mi ci riporto
					swapResponse = swapSim(httpClient, httpContext, currentlySelectedSim, position);
				}	
			}

			// se non c'è swap response
			// o se c'è swap response con swap ok
			if ( swapResponse == null || swapResponse.swapOk )
			{
				// chiama prepare per ottenere captcha 
				prepareResponse = prepareSend(httpClient, httpContext, phoneNumber, text);
			}

		}

		// se loggato == false o se swap da errore
		if ( prepareResponse == null )
		{
			prepareResponse = new ParsedPrepareResponse(false, null, false, false, false, false, true);
		}

		return prepareResponse;		

	}

	
/**
* swap sim, controllare qnd va giu vodafone
*/		
	@Override
	public synchronized ParsedSwapSimResponse swapSim(DefaultHttpClient httpClient, HttpContext httpContext,
			String newSim, int position) throws IOException, ServiceException 
	{
		Logger.add("     VodafoneSMSServiceHelper.swapSim:");		

		// controllare se ha effettuato lo swap:
		String smsLeft = "#";

		Logger.add("     VodafoneSMSServiceHelper.swapSim: before extractViewStateForSwap");
		_viewState = UtilsCore.extractViewStateForSwap(_currentPage);
		Logger.add("     VodafoneSMSServiceHelper.swapSim: after extractViewStateForSwap");

		HttpPost swapSimHttpPost = createSwapSimRequest(newSim, position);
		HttpResponse swapResponse = smartSendPost(httpClient, swapSimHttpPost);
		String responseText = convertResponseToTextAndConsume(swapResponse);

		Logger.add("     VodafoneSMSServiceHelper.swapSim: after swap POST");

		_currentPage = responseText;
		Logger.setLastPage("SwapSimResponse:\n" + _currentPage);

		if ( ResponseParser.validateSwap(responseText, newSim) )
		{
			Logger.add("     VodafoneSMSServiceHelper.swapSim: getSmsLeft after swap");
			smsLeft = getSmsLeft(httpClient);
		}

		return parseSwapSimResponse(responseText, newSim, smsLeft);
	}

	
/**
* relogin e swap sim quando c'è stato un errore funzionale, controllare qnd va giu vodafone
*/		
	@Override
	public synchronized ParsedSwapSimResponse reLogInAndSwapSim(DefaultHttpClient httpClient, HttpContext httpContext,
			String username, String password, String newSim, int position) throws IOException, ServiceException 
	{
		Logger.add("     VodafoneSMSServiceHelper.reLogInAndSwapSim:");
		// se non loggato mi logghecchio e swappo alla sim giusta
		// se è già nella sim giusta non swappo
		// ritorno response mainActivity deve vedere se ho diverse sim e se ho dovuto effettuare swap

		ParsedSwapSimResponse swapResponse = null;

		ParsedLogInResponse loginResponse = logIn(httpClient, httpContext, username, password);

		if ( loginResponse.iAmLoggedIn && !loginResponse.currentSim.equals(newSim) )
		{
			// se sono loggato mi ci riporto
			swapResponse = swapSim(httpClient, httpContext, newSim, position);
		}
		else if ( loginResponse.iAmLoggedIn && loginResponse.currentSim.equals(newSim) )
		{
			String smsLeft = getSmsLeft(httpClient);

			swapResponse = new ParsedSwapSimResponse(true, false, smsLeft);                         
		} 
		else if ( !loginResponse.iAmLoggedIn )
		{
			// se non sono loggato perdo la sessione
			throw new ServiceException("Provare a rieffettuare il login.", ServiceException.Type.LoginProblem);
		}        

		return swapResponse;
	}

	
/**
* verify phone number, controllare qnd va giu vodafone
*/		
	@Override
	public synchronized String verifyNumber(DefaultHttpClient httpClient,
			HttpContext httpContext, String phoneNumber) throws IOException,
			ServiceException {

		return isVodafone(httpClient, phoneNumber);
	}

	
/**
* get captcha, controllare qnd va giu vodafone
*/		
	public synchronized byte[] getCaptcha(DefaultHttpClient httpClient)
			throws IOException, ServiceException {
		Logger.add("     VodafoneSMSServiceHelper.getCaptcha: before getChallengeCode");
		_challengeCode = getChallengeCode(httpClient);
		Logger.add("     VodafoneSMSServiceHelper.getCaptcha: after getChallengeCode");
		
		// Recupero immagini captchas
		Logger.add("     VodafoneSMSServiceHelper.getCaptcha: before captcha get");
		HttpGet getRequest = new HttpGet("https://www.google.com/recaptcha/api/image?c=" + _challengeCode);
		HttpResponse getResponse = smartSendGet(httpClient, getRequest);
		Logger.add("     VodafoneSMSServiceHelper.getCaptcha: after captcha get");
		byte[] captchaArray = extractCaptchaFromResponse(getResponse);

		return captchaArray;
	}

	
/**
* get new captcha image form google, controllare qnd va giu vodafone
*/		
	@Override
	public synchronized Bitmap getNewCaptchaImage(DefaultHttpClient httpClient) throws IOException, ServiceException {
		Logger.add("     VodafoneSMSServiceHelper.getNewCaptchaImage");

		// get new challenge code
		HttpGet getNewChallengeCodeRequest = new HttpGet("https://www.google.com/recaptcha/api/reload?c=" + _challengeCode + "&k=RECAPTCHA_SITE_KEY&reason=[object%20MouseEvent]&type=image&lang=it");
		HttpResponse getNewChallengeCodeResponse = smartSendGet(httpClient, getNewChallengeCodeRequest);
		String getNewChallengeCodeText = convertResponseToTextAndConsume(getNewChallengeCodeResponse);

		// response format: "Recaptcha.finish_reload('<challenge code>', 'image', null, null);"
		_challengeCode = getNewChallengeCodeText.replace("Recaptcha.finish_reload('", "").replace("', 'image', null, null);", "");
		Logger.add("     VodafoneSMSServiceHelper.getNewCaptchaImage: got new challenge code " + _challengeCode);

		// get new image
		HttpGet getNewCaptchaImageRequest = new HttpGet("https://www.google.com/recaptcha/api/image?c=" + _challengeCode);
		HttpResponse getNewCaptchaImageResponse = smartSendGet(httpClient, getNewCaptchaImageRequest);
		byte[] captchaArray = extractCaptchaFromResponse(getNewCaptchaImageResponse);
		Logger.add("     VodafoneSMSServiceHelper.getNewCaptchaImage: got new captcha byte array.");

		return captchaArray != null && captchaArray.length > 0 ?
				BitmapFactory.decodeByteArray(captchaArray, 0, captchaArray.length) : null;
				
	}	

	
/**
* get captcha sound, controllare qnd va giu vodafone
*/	
	@Override
	public synchronized byte[] listenToCaptcha(DefaultHttpClient httpClient) throws IOException,
			ServiceException {

		// get audio challenge code
		HttpGet getAudioChallengeCodeRequest = new HttpGet("https://www.google.com/recaptcha/api/reload?c=" + _challengeCode + "&k=RECAPTCHA_SITE_KEY&reason=a&type=audio&lang=it&new_audio_default=1");
		HttpResponse getAudioChallengeCodeResponse = smartSendGet(httpClient, getAudioChallengeCodeRequest);
		String getAudioChallengeCodeText = convertResponseToTextAndConsume(getAudioChallengeCodeResponse);

		// response format: "Recaptcha.finish_reload('<challenge code>', 'audio', null);"
		String audioChallengeCode = getAudioChallengeCodeText.replace("Recaptcha.finish_reload('", "").replace("', 'audio', null);", "");

		// get audio captcha
		HttpGet getCaptchaAudioRequest = new HttpGet("http://www.google.com/recaptcha/api/image?c=" + audioChallengeCode);
		HttpResponse getCaptchaAudioResponse = smartSendGet(httpClient, getCaptchaAudioRequest);
		return extractCaptchaFromResponse(getCaptchaAudioResponse);

	}


/**
* get challenge code from google, controllare qnd va giu vodafone
*/		
	private String getChallengeCode(DefaultHttpClient httpClient)
			throws IOException, ServiceException {
		HttpGet getRequest = new HttpGet("https://www.google.com/recaptcha/api/challenge?k=RECAPTCHA_SITE_KEY");
		HttpResponse getResponse = smartSendGet(httpClient, getRequest);
		String getResponseText = convertResponseToTextAndConsume(getResponse);

		_challengeCode = getResponseText.substring(
				getResponseText.indexOf("challenge : '") + 13, 
				getResponseText.indexOf("',",getResponseText.indexOf("challenge : '")));

		return _challengeCode;
	}

	
/**
* get sms left, used by relogin, controllare qnd va giu vodafone
*/		
	// usato sia come metodo (dopo il swap) che come procedura
	private String getSmsLeft(DefaultHttpClient httpClient) throws IOException, ServiceException {

		String smsLeft = "0";

		String click1ResponseText = simulateClick1(httpClient);

		_currentPage = click1ResponseText;
		Logger.setLastPage("click1ResponseText (getSmsLeft):\n" + _currentPage);
		if ( click1ResponseText.indexOf("Hai raggiunto il numero massimo di SMS inviabili in giornata") == -1 )
		{
			smsLeft = UtilsCore.extractSmsLeft(click1ResponseText);
			Logger.add("     VodafoneSMSServiceHelper.getSmsLeft: smsLeft = " + smsLeft);
		}
		return smsLeft;
	}

	
/**
* check this number is a vodafone one, controllare qnd va giu vodafone
*/		
	private String isVodafone(DefaultHttpClient httpClient, String phoneNumber)
			throws IOException, ServiceException {
		// controllo se è vodafone
		HttpPost isVodafonePhoneNumberHttpPost = new HttpPost("http://www.vodafone.it/area-utente/appmanager/fai-da-te/Privati?_nfpb=true&_windowLabel=T22401715851381308556344&_urlType=resource&_portlet.renderResource=true&_resId=validateMSISDN&_resca=cacheLevelPage&_rrparams=&_pageLabel=P3203483451377885656822");
		isVodafonePhoneNumberHttpPost.setHeader("Host", "www.vodafone.it");
		isVodafonePhoneNumberHttpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
		isVodafonePhoneNumberHttpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		isVodafonePhoneNumberHttpPost.setHeader("Accept-Language", "en-US,en;q=0.5");
		isVodafonePhoneNumberHttpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		isVodafonePhoneNumberHttpPost.setHeader("x-bea-netuix-xhr", "true");
		isVodafonePhoneNumberHttpPost.setHeader("x-bea-rt-client", "true");
		isVodafonePhoneNumberHttpPost.setHeader("Referer", "http://www.vodafone.it/area-utente/fai-da-te/Privati/Privati/190Faidate/AltriServizi/SMSgratisdaweb/default.html");
		isVodafonePhoneNumberHttpPost.setHeader("Connection", "keep-alive");
		isVodafonePhoneNumberHttpPost.setHeader("Pragma", "no-cache");
		isVodafonePhoneNumberHttpPost.setHeader("Cache-Control", "no-cache");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("receiverNumber", phoneNumber));
		UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		isVodafonePhoneNumberHttpPost.setEntity(urlEncodedFormEntity);	
		HttpResponse isVodafonePhoneNumberResponse = smartSendPost(httpClient, isVodafonePhoneNumberHttpPost);
		String isVodafonePhoneNumberText = convertResponseToTextAndConsume(isVodafonePhoneNumberResponse);

		return isVodafonePhoneNumberText.contains("true<freeSMS>") ? "true" :
			isVodafonePhoneNumberText.contains("false<freeSMS>") ? "false" :
				"must_login";
	}

	
/**
* parse the login response, controllare qnd va giu vodafone
*/		
	public ParsedLogInResponse parseLogInResponse(String htmlText, String smsLeft)
			throws IOException, ServiceException
	{
		return ResponseParser.parseLogInResponse(htmlText, smsLeft);
	}

	
/**
* parse the captcha (prepare) response, controllare qnd va giu vodafone
*/	
	public ParsedPrepareResponse parsePrepareResponse(String responseText, 
			Boolean isVodafone,
			byte[] captcha)
					throws IOException, ServiceException
	{
		return ResponseParser.parsePrepareResponse(responseText, isVodafone, captcha);
	}

	
/**
* parse send response, controllare qnd va giu vodafone
*/
	public ParsedSendResponse parseSendResponse(String responseText, byte[] captcha)
			throws IOException, ServiceException
	{
		return ResponseParser.parseSendResponse(responseText, captcha);
	}

	
/**
* parse swap sim response, controllare qnd va giu vodafone
*/
	public ParsedSwapSimResponse parseSwapSimResponse(String responseText, String newSim, String smsLeft)
			throws IOException, ServiceException
	{
		return ResponseParser.parseSwapSimResponse(responseText, newSim, smsLeft);
	}


	/**
	 * From response to byte array
	 */
	private byte[] extractCaptchaFromResponse(HttpResponse response) throws IOException {
		return EntityUtils.toByteArray(response.getEntity());		
	}

	/**
	 * Attention: can be called only once since it also consumes the
	 * response content.
	 * @param response - response to get text from.
	 * @return Response as text.
	 */
	private String convertResponseToTextAndConsume(HttpResponse response) throws IOException, ServiceException {

		String htmlText = EntityUtils.toString(response.getEntity(), "ISO-8859-1");
		response.getEntity().consumeContent();

		return htmlText;
	}

	/**
	 * Create request for loging in.
	 * @param username
	 * @param password
	 * @return
	 */
	public HttpPost createLogInRequest(String username, String password)
	{
		try
		{
			HttpPost loginHttpPost = 
					new HttpPost("https://vodafone.it/area-utente/sso/external/login");

			loginHttpPost.setHeader("Host", "www.vodafone.it");
			loginHttpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
			loginHttpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			loginHttpPost.setHeader("Accept-Language", "en-US,en;q=0.5");
			loginHttpPost.setHeader("Referer", "http://vodafone.it/portal/Privati");
			loginHttpPost.setHeader("Connection", "keep-alive");
			loginHttpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			List<NameValuePair> loginHttpPostParameters = new ArrayList<NameValuePair>();

			loginHttpPostParameters.add(new BasicNameValuePair("username", username));
			loginHttpPostParameters.add(new BasicNameValuePair("password", password));
			loginHttpPostParameters.add(new BasicNameValuePair("redirectURL", "http://vodafone.it/portal/Privati"));
			loginHttpPostParameters.add(new BasicNameValuePair("actionName", "externalLogin"));

			UrlEncodedFormEntity loginHttpPostParametersEntity = 
					new UrlEncodedFormEntity(loginHttpPostParameters, "UTF-8");
			loginHttpPost.setEntity(loginHttpPostParametersEntity);

			return loginHttpPost;
		}
		catch (UnsupportedEncodingException e)
		{
			// not going to happen
			throw new RuntimeException(e);			
		}
	}

	/**
	 * Creates request for preparing sending a message.   
	 * @param phoneNumber Phone number to send to.
	 * @param text Text to send.
	 * @return The constructed request.
	 */
	public HttpPost createPrepareRequest(String phoneNumber, String text)
	{
		try
		{

			text = Utils.removeNewLines(text);

			HttpPost prepareHttpPost = 
					new HttpPost("http://www.vodafone.it/area-utente/appmanager/fai-da-te/Privati?_nfpb=true&_windowLabel=T22401715851381308556344&_urlType=action&wlpT22401715851381308556344___jpfbJSFTARGET=view%3A%2Fportlets%2Fpw006_freesms%2Fcontent%2Fv001_sendSMSView.jsp&_pageLabel=P3203483451377885656822");

			prepareHttpPost.setHeader("Host", "www.vodafone.it");
			prepareHttpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
			prepareHttpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			prepareHttpPost.setHeader("Accept-Language", "en-US,en;q=0.5");
			prepareHttpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			prepareHttpPost.setHeader("Referer", "http://www.vodafone.it/area-utente/fai-da-te/Privati/Privati/190Faidate/AltriServizi/SMSgratisdaweb/default.html");				
			prepareHttpPost.setHeader("Connection", "keep-alive");

			List<NameValuePair> prepareParameters = new ArrayList<NameValuePair>();
			prepareParameters.add(new BasicNameValuePair("T22401715851381308556344_j_id_id0:freeSMSBean", "T22401715851381308556344_j_id_id0:freeSMSBean"));
			prepareParameters.add(new BasicNameValuePair("T22401715851381308556344_j_id_id0:freeSMSBean:receiverNumber", phoneNumber));
			prepareParameters.add(new BasicNameValuePair("T22401715851381308556344_j_id_id0:freeSMSBean:msgMaxlength", "360"));
			prepareParameters.add(new BasicNameValuePair("T22401715851381308556344_j_id_id0:freeSMSBean:msgLengthUIInput", "" + (360 - text.length())));
			prepareParameters.add(new BasicNameValuePair("T22401715851381308556344_j_id_id0:freeSMSBean:message", text));
			prepareParameters.add(new BasicNameValuePair("javax.faces.ViewState", _viewState));
			prepareParameters.add(new BasicNameValuePair("T22401715851381308556344_j_id_id0:freeSMSBean:continue", "T22401715851381308556344_j_id_id0:freeSMSBean:continue"));

			UrlEncodedFormEntity prepareParamsEntity = 
					new UrlEncodedFormEntity(prepareParameters, "UTF-8");
			prepareHttpPost.setEntity(prepareParamsEntity);

			return prepareHttpPost;
		}
		catch (UnsupportedEncodingException e)
		{
			// not going to happen
			throw new RuntimeException(e);			
		}
	}

	/**
	 * Visit the home and get to the prepare page.
	 * @param httpClient Client to use.
	 * @return Content of the prepare page.
	 * @throws IOException
	 */
	private String simulateClick1(DefaultHttpClient httpClient)
			throws IOException, ServiceException
	{
		HttpGet httpget_click1 = new HttpGet("http://www.vodafone.it/area-utente/fai-da-te/Privati/Privati/190Faidate/AltriServizi/SMSgratisdaweb/default.html");
		httpget_click1.setHeader("Host", "www.vodafone.it");
		httpget_click1.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
		httpget_click1.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		httpget_click1.setHeader("Accept-Language", "en-US,en;q=0.5");
		httpget_click1.setHeader("Connection", "keep-alive");

		// send request and read response
		HttpResponse click1PrepareResponse = smartSendGet(httpClient, httpget_click1);

		return convertResponseToTextAndConsume(click1PrepareResponse);
	}

	/**
	 * Send data.
	 * @param captchaCode Captcha code inserted by the user.
	 * @return The constructed send request.
	 */
	public HttpPost createSendRequest(String captchaCode)
	{
		try
		{

			HttpPost sendHttpPost = 
					new HttpPost("http://www.vodafone.it/area-utente/appmanager/fai-da-te/Privati?_nfpb=true&_windowLabel=T22401715851381308556344&_urlType=action&wlpT22401715851381308556344___jpfbJSFTARGET=view%3A%2Fportlets%2Fpw006_freesms%2Fcontent%2Fv002_confirmSendSMSView.jsp&_pageLabel=P3203483451377885656822");

			sendHttpPost.setHeader("Host", "www.vodafone.it");
			sendHttpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
			sendHttpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			sendHttpPost.setHeader("Accept-Language", "en-US,en;q=0.5");
			sendHttpPost.setHeader("Referer", "http://www.vodafone.it/area-utente/appmanager/fai-da-te/Privati?_nfpb=true&_windowLabel=T22401715851381308556344&_urlType=action&wlpT22401715851381308556344___jpfbJSFTARGET=view%3A%2Fportlets%2Fpw006_freesms%2Fcontent%2Fv002_confirmSendSMSView.jsp&_pageLabel=P3203483451377885656822");
			sendHttpPost.setHeader("Connection", "keep-alive");
			sendHttpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			List<NameValuePair> sendHttpPostParameters = new ArrayList<NameValuePair>();

			sendHttpPostParameters.add(new BasicNameValuePair("T22401715851381308556344_j_id_id0:freeSMSBean", "T22401715851381308556344_j_id_id0:freeSMSBean"));
			sendHttpPostParameters.add(new BasicNameValuePair("recaptcha_challenge_field", _challengeCode));
			sendHttpPostParameters.add(new BasicNameValuePair("recaptcha_response_field", captchaCode));
			sendHttpPostParameters.add(new BasicNameValuePair("javax.faces.ViewState", _viewState));
			sendHttpPostParameters.add(new BasicNameValuePair("T22401715851381308556344_j_id_id0:freeSMSBean:send", "T22401715851381308556344_j_id_id0:freeSMSBean:send"));

			UrlEncodedFormEntity prepareParamsEntity = 
					new UrlEncodedFormEntity(sendHttpPostParameters, "UTF-8");
			sendHttpPost.setEntity(prepareParamsEntity);

			return sendHttpPost;
		}
		catch (UnsupportedEncodingException e)
		{
			// not going to happen
			throw new RuntimeException(e);			
		}
	}

	/**
	 * Creates the request that selects another sim of the user.   
	 * @param newSim Id of new sim.
	 * @param position Position of new sim on the list of the user's sims.
	 * @return The constructed swap sim request.
	 */
	public HttpPost createSwapSimRequest(String newSim, int position)
	{
		try
		{

			HttpPost swapSimHttpPost = 
					new HttpPost("https://www.vodafone.it/area-utente/fai-da-te/Common/PaginaUnicadiLogin.html");

			swapSimHttpPost.setHeader("Host", "www.vodafone.it");
			swapSimHttpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
			swapSimHttpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			swapSimHttpPost.setHeader("Accept-Language", "en-US,en;q=0.5");
			swapSimHttpPost.setHeader("Referer", "https://www.vodafone.it/area-utente/appmanager/fai-da-te/Privati_?_nfpb=true&_pageLabel=P12200151491383754603513");
			swapSimHttpPost.setHeader("Connection", "keep-alive");
			swapSimHttpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			List<NameValuePair> swapSimHttpPostParameters = new ArrayList<NameValuePair>();

			swapSimHttpPostParameters.add(new BasicNameValuePair(
					"login_portlet_j_id_id0:selectorForm", 
					"login_portlet_j_id_id0:selectorForm"));

			swapSimHttpPostParameters.add(new BasicNameValuePair(
					"javax.faces.ViewState", 
					_viewState));

			swapSimHttpPostParameters.add(new BasicNameValuePair(
					"login_portlet_j_id_id0:selectorForm:boItems:" + position + ":j_id_id8",
					"login_portlet_j_id_id0:selectorForm:boItems:" + position + ":j_id_id8"));

			swapSimHttpPostParameters.add(new BasicNameValuePair("selectedBOID", newSim));
			swapSimHttpPostParameters.add(new BasicNameValuePair("actionName", "selectBO"));

			UrlEncodedFormEntity swapSimParamsEntity = 
					new UrlEncodedFormEntity(swapSimHttpPostParameters, "UTF-8");
			swapSimHttpPost.setEntity(swapSimParamsEntity);

			return swapSimHttpPost;
		}
		catch (UnsupportedEncodingException e)
		{
			// not going to happen
			throw new RuntimeException(e);			
		}
	}

	/** ---------------------------------------------------------------------- **/
	
	private void readCookies(DefaultHttpClient httpClient,String intro) {

		// read cookies
		// FOR DEBUG
		Log.i("DORSANIX",intro);
		List<Cookie> cookies =  httpClient.getCookieStore().getCookies();
		if (cookies.isEmpty())
		{
			Log.i("DORSANIX","None");
		}
		else
		{
			for (int i=0;i<cookies.size();i++)
			{
				Log.i("DORSANIX",cookies.get(i).toString());
			}
		}
		// FOR DEBUG
	}
	
	/**
	 * Wrapper method. This is what the service will use.
	 * Sends the GET and follows the redirect(s) itself.
	 * @param client
	 * @param get
	 * @return
	 * @throws IOException
	 */
	private HttpResponse smartSendGet(DefaultHttpClient client, HttpGet get) throws IOException {

		return sendRequestAndHandleRedirect(client, get, null);
	}

	/**
	 * Wrapper method. This is what the service will use.
	 * Sends the POST and follows the redirect(s) itself.
	 * @param client
	 * @param post
	 * @return
	 * @throws IOException
	 */
	private HttpResponse smartSendPost(DefaultHttpClient client, HttpPost post) throws IOException {

		return sendRequestAndHandleRedirect(client, null, post);
	}

	private HttpResponse sendRequestAndHandleRedirect(DefaultHttpClient client, HttpGet get, HttpPost post) throws IOException {

		HttpResponse response = null;

		if (get==null) response = client.execute(post);
		else response = client.execute(get);

		StatusLine line = response.getStatusLine();
		if (line.getStatusCode()!=200)
		{
			Header[] locationHeaders = response.getHeaders("Location");
			response.getEntity().consumeContent();
			if (locationHeaders!=null)
			{
				if (locationHeaders.length!=0)
				{
					// only the last Location header is followed
					String location = locationHeaders[locationHeaders.length-1].getValue();						
					if (location.equals("prepare.do")) location = "http://www.areaprivati.vodafone.it/190/fsms/prepare.do"; 
					if (location.startsWith("/portal")) location = "http://www.vodafone.it" + location; 
					HttpGet getRedirect = new HttpGet(location);
					response = sendRequestAndHandleRedirect(client, getRedirect, null);
				}
			}
		}

		return response;

	}	


}
