/*
 * Pulls values out of HTML page text using plain substring searches and regular expressions whose
 * first group is the wanted value. Most extractors first cut the page to a region that starts at a
 * marker string and ends at the next "</form>" or "</div>". They then pass that region to
 * findPattern, findLastPattern or findAllPattern, which differ only in which matches they keep. A
 * missing marker makes indexOf return -1 and the following substring call throw
 * StringIndexOutOfBoundsException, while a missing regex match yields "-" or an empty list.
 */
package com.dorsanix.diecismscore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilsCore {
  public static String extractPageLabel(String response)
  {
    String searchStr = "/area-utente/appmanager/fai-da-te/Privati?_nfpb=true&amp;_pageLabel=";
    int pageLabelIndex = response.indexOf(searchStr);
    // Cutting the response at the marker makes the indexOf calls below relative to it, so the
    // label ends at the first "\">" after the marker.
    String res2 = response.substring(pageLabelIndex);
    String endStr = "\">";
    // The marker's last '=' sits at offset 67 of the cut text; the label runs from just after it
    // up to the first "\">" after the start of the marker.
    String pageLabel = res2.substring(res2.indexOf('=', 67) + 1, res2.indexOf(endStr));
    
    return pageLabel;
  }
  
  public static String extractSmsLeft(String text) throws ServiceException {
    // collect the digits between the notice and the closing bold tag
    String res = "";
    int s = text.indexOf("Oggi hai ancora a disposizione");
    // Searching from s picks the closing tag after the notice, not an earlier one. Digits are
    // joined without separators, so a region holding "5" and "10" yields "510", and one with no
    // digits yields an empty string.
    int n = text.indexOf("</b>", s);
    String searchStr = text.substring(s, n);
    char[] arr = searchStr.toCharArray();
    for (char c : arr)
    {
      if (Character.isDigit(c))
      {
        res += c;
      }
    }
    return res;
  }
  
  public static List<String> extractSimList(String text) throws ServiceException { 
    // The lazy group and the lack of a DOTALL flag mean each single-line div content is captured
    // separately, in page order.
    String pattern = "<div class=\"loginOverlayerNumero\">(.+?)</div>";
    return findAllPattern(text, pattern);
  }

  public static String extractCurrentSim(String text) throws ServiceException {
    String res = text.substring(text.indexOf("currentSim"));    
    // Adding 6, the length of "</div>", keeps the closing tag inside the cut so the pattern below
    // can still match it.
    res = res.substring(0, res.indexOf("</div>")+6);  
    
    String pattern = "<div class=\"loginOverlayerNumero\">(.+?)</div>";
    return findPattern(res, pattern);
  }
  
  private static String findPattern(String text, String pattern) throws ServiceException {
    Pattern p = Pattern.compile(pattern);
    Matcher match = p.matcher(text);

    String res = "-";
    if (match.find())
    {
      res = match.group(1);
    }
    return res;
  }
  
  /**
   * Keeps the group of the last match, so matches "a" then "b" give "b"; with no match the result
   * is "-".
   */
  private static String findLastPattern(String text, String pattern) throws ServiceException {
    Pattern p = Pattern.compile(pattern);
    Matcher match = p.matcher(text);

    String res = "-";
    if (match.find())
    {
      res = match.group(1);
      // check for more matches
      while (match.find())
      {
        res = match.group(1);
      }     
    }
    return res;
  }
  
  private static List<String> findAllPattern(String text, String pattern) throws ServiceException {
    Pattern p = Pattern.compile(pattern);
    Matcher match = p.matcher(text);

    List<String> list = new ArrayList<String>();
    while (match.find())
    {
      list.add(match.group(1));
    }

    return list;
  }

  public static String extractViewState(String text) throws ServiceException  {
    // Each \\\" in the literal becomes \" in the regex, which matches a plain quote. This finds
    // the same hidden input as the other extractors but takes the last one in the whole page.
    String pattern = "<input type=\\\"hidden\\\" name=\\\"javax.faces.ViewState\\\" id=\\\"javax.faces.ViewState\\\" value=\\\"(.+?)\\\" autocomplete=\\\"off\\\" />";
    return findLastPattern(text, pattern);
  }
  
  public static String extractViewStateForPrepare(String text) throws ServiceException {
    int ind = text.indexOf("_sendSMSView.jsp");
    // Only the first ViewState between the marker and the next "</form>" is returned.
    int ind2 = text.indexOf("</form>", text.indexOf("_sendSMSView.jsp"));
    String pagePart = text.substring(ind, ind2);
    String pattern = "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"(.+?)\" autocomplete=\"off\" />";
    return findPattern(pagePart, pattern);
  }
  
  public static String extractViewStateForSend(String text) throws ServiceException {
    String pattern = "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"(.+?)\" autocomplete=\"off\" />";
    int ind = text.indexOf("_confirmSendSMSView.jsp");
    int ind2 = text.indexOf("</form>", text.indexOf("_confirmSendSMSView.jsp"));
    String pagePart = text.substring(ind, ind2);
    return findPattern(pagePart, pattern);
  }
  
  public static String extractViewStateForSwap(String text) throws ServiceException {
    int ind = text.indexOf("https://www.vodafone.it/area-utente/fai-da-te/Common/PaginaUnicadiLogin.html");
    int ind2 = text.indexOf("</form>", text.indexOf("https://www.vodafone.it/area-utente/fai-da-te/Common/PaginaUnicadiLogin.html"));
    String pagePart = text.substring(ind, ind2);
    String pattern = "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"(.+?)\" autocomplete=\"off\" />";
    return findPattern(pagePart, pattern);
  }
}
