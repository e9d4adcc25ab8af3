/*
 * Background task that asks a server function whether a profile is registered and reports the
 * answer as a tunnel event. doInBackground takes the first CheckProfileData, appends the function
 * path to its base URL and calls CheckProfileRegistered. That method POSTs the profile id as JSON
 * and, on HTTP 200, reads the reply's integer result. The outcome reaches the BackgroundEngine
 * through SendTunnelEvent rather than through the task's String result, which is always null.
 */
package co.jalrizo.corelib;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class  CheckProfileExists  extends AsyncTask<RegistrationControl.CheckProfileData, Void, String> 
{
	private static String CheckProfile = "/parse/functions/CheckProfileExists";
	
	@Override
	public void onPostExecute(String result) 
	{
	}

	@Override
	public String doInBackground(RegistrationControl.CheckProfileData... params) 
	{
		// Only params[0] is read: extra arguments are ignored, and a call with no arguments throws
		// ArrayIndexOutOfBoundsException.
		CheckProfileRegistered(params[0].Url() + CheckProfile, params[0].ProfileId(), params[0].Engine());		
		return null;
	}

	public void CheckProfileRegistered(String url, int profileid, BackgroundEngine engine)
	{
		HttpURLConnection urlConnection = null;
		try 
		{	
			SharedSettings.Instance().UserPrefs();

			URL url2 = new URL(url);   
			urlConnection = (HttpURLConnection) url2.openConnection();        
			urlConnection.setRequestMethod("POST");  
			urlConnection.setDoOutput(true);  
			
			JSONObject object = new JSONObject();
			// The body has one field; for example, profile 42 is sent as {"identifier":42}.
			object.put("identifier", profileid);

			String message = object.toString();
	        
			String len = String.valueOf(message.length());
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept",  "application/json");
			urlConnection.setRequestProperty("Content-Length",  len);
			urlConnection.setRequestProperty("X-Parse-Application-Id",  "YOUR_PARSE_APPLICATION_ID");
	        
			OutputStream stream = new BufferedOutputStream(urlConnection.getOutputStream());
			
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "utf-8"));
			writer.write(message);
			writer.flush();
			writer.close();
			stream.close();
			
			int responseCode = urlConnection.getResponseCode();

			// Any status other than 200 sends no event, so the engine hears nothing about this
			// profile.
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
	        	 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	     		
	     	     StringBuilder stringBuilder = new StringBuilder();

	     	     String line = null;
	     	     while((line = bufferedReader.readLine()) != null)
	     	     {
	     	           stringBuilder.append(line + "\n");
	     	     }
	     	     bufferedReader.close();
	     	     String response = stringBuilder.toString();
	     	     
	     	    JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
	     	    // getInt throws JSONException when result is missing or not numeric; the catch
	     	    // below absorbs it, and again no event is sent.
	     	    int ownregistered = jsonObject.getInt("result");

	     	    // A result of 0 means registered; any other value, such as 1 or -1, is reported as
	     	    // NOT_REGISTERED.
	     	    if(ownregistered == 0)
	     	    	engine.SendTunnelEvent(new Events.TunnelRegistration(profileid, RegistrationDisplayState.REGISTERED));
	     	    else
	     	    	engine.SendTunnelEvent(new Events.TunnelRegistration(profileid, RegistrationDisplayState.NOT_REGISTERED));

			}
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();       
		}
		catch (JSONException e) 
		{
			e.printStackTrace();       
		}
	 	catch (IOException e) 
		{         
			e.printStackTrace();
	    }
		finally 
		{
			// The finally block runs after success and after each caught failure, so the
			// connection is released either way.
			if (urlConnection != null)        
				urlConnection.disconnect();
		}
	}	
}
