/*
 * Sends one SIP account to a push registration service off the main thread. doInBackground takes
 * the first PushData, appends the AddPushProfile path to its Url, and hands its profile to
 * RegisterPushAccount. That method posts the account settings, device token and app package name
 * as a JSON body, then reads the response code without using it. Failures are printed and not
 * rethrown, and the task returns null, so onPostExecute receives nothing to act on.
 */
package co.jalrizo.corelib;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegister extends AsyncTask<RegistrationControl.PushData, Void, String> 
{
	private static String Addprofile = "/parse/functions/AddPushProfile";
	
	
	@Override
	public String doInBackground(RegistrationControl.PushData... param) 
	{
		
		String serviceurl;

		// Only the first argument is used; calling execute with no arguments makes param[0] throw
		// ArrayIndexOutOfBoundsException.
		serviceurl = param[0].Url()+Addprofile;
		RegisterPushAccount(serviceurl, param[0].SipProfile());

		return null;
	}

	@Override
	public void onPostExecute(String result) {
		
	}
	
	public void RegisterPushAccount(String url,  Profile profile)
	{	
		
		HttpURLConnection urlConnection = null;
    	try {
	    	UserPrefsSettings prefs = SharedSettings.Instance().UserPrefs();
	    	final String Appid = new String("YOUR_PARSE_APPLICATION_ID");
	    	String domain = profile.Domain;
	    	
	    	// Joins the host the same way completeAor does, so Subdomain "a" with Domain "b" sends
	    	// "a.b", and an empty Subdomain sends just "b".
	    	if(!profile.Subdomain.equals("")) {
	    		domain = profile.Subdomain + "." + profile.Domain;
	    	}
	    	
	    	boolean doregister = true;
	    	 	    	
	    	JSONObject data = new JSONObject();
	    	data.put("username", profile.Username);
	    	data.put("password", profile.Password);
	    	data.put("domain", domain);
	    	data.put("proxy", profile.Proxy);
	    	data.put("regexpiry", profile.RegExpiry);
	    	data.put("pushsingleregister", profile.PushSingleRegister);
	    	data.put("authuser", profile.Authuser);
	    	data.put("transport", profile.Transport);
			data.put("accountname", profile.AccountName);
	    	// ProfileId is the number the service receives for this account, and it is regenerated
	    	// whenever a Profile is constructed or copied.
	    	data.put("identifier", profile.ProfileId);
			data.put("pushprivate", true);
	    	data.put("proxyrequirenortel", profile.ProxyRequireNortel);
	    	data.put("outbounddomain", profile.OutboundDomain);
	    	data.put("outboundtransport", profile.OutboundTransport);
	    	data.put("ipversionpreference", profile.IPVersion);
	    	data.put("siptraversal", profile.SipTraversal);
	    	data.put("staticip", profile.StaticIP);
	    	data.put("subscribevoicemail", profile.SubscribeMWI);
	    	data.put("doregister", doregister);
	    	data.put("deviceToken", prefs.deviceToken);
	    	data.put("deviceType", "android");	    	
	    	data.put("appIdentifier", SessionTalkActivity.AppPackageName());
	    	data.put("privateip", profile.privateip);
	    	
	    	String putData = data.toString();
	    	URL url_new = new URL(url);
	    	urlConnection = (HttpURLConnection) url_new.openConnection();

	    	      urlConnection.setRequestMethod("POST");
	    	      urlConnection.setDoOutput(true);
    	    	  // body length in bytes as written with utf-8
    	    	  String putlength = String.valueOf(putData.getBytes("utf-8").length);
    	    	  
    	    	  // Specify the request headers
    	    	  urlConnection.setRequestProperty("Content-Type","application/json");
    	    	  urlConnection.setRequestProperty("Accept", "application/json");
    	    	  urlConnection.setRequestProperty("Content-Length", putlength);
    	    	  
    	    	  //APPLICATION-ID Setup.
    	    	  urlConnection.setRequestProperty ("X-Parse-Application-Id", Appid);

    	    	  OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
    	    	  BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
    	    	  writer.write(putData);

    	    	  writer.flush();
    	    	  writer.close();
    	    	  os.close();  

    	    	  //ResponseCode
    	    	  urlConnection.getResponseCode();

    	 	    } catch (MalformedURLException e) {
    	 	    	e.printStackTrace();
    	 	    } catch (JSONException e) {
    	    		e.printStackTrace();
    	    	} catch (IOException e) {
    	 	    	e.printStackTrace();
    	 	    } finally {
				// Runs whether the post succeeded or threw; urlConnection is still null if the
				// failure happened before openConnection, hence the check.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

		}
}
