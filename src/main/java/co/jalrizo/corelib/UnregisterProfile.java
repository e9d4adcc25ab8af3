/*
 * Background task that asks a server to delete a profile's push account by POSTing the profile id
 * as JSON to a fixed path under the given URL. Errors are printed and dropped, and the task
 * produces no result.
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

public class UnregisterProfile extends AsyncTask<RegistrationControl.DeletePushData, Void, String> 
{
	
	/**
	 * Appended to the server URL taken from the delete data.
	 */
	private static String deleteprofile = "/parse/functions/DeleteProfile";

	@Override
	public String doInBackground(RegistrationControl.DeletePushData... pData) 
	{
		// Only the first argument is used; calling with none throws before any request is made.
		DeletePushAccount(pData[0].Url() + deleteprofile, pData[0].Profile());	
		return null;
	}

 	@Override
 	public void onPostExecute(String v) 
 	  {
 	  }

	
	  public void DeletePushAccount(String server, int pId)
	  {
		   HttpURLConnection conn = null;
		   try
		   {
			   SharedSettings.Instance().UserPrefs();
			   String jsonStr = "";
			   
		       // build JSON object
	          JSONObject jsonObj=new JSONObject();

	          // A profile id of 4 gives the body {"identifier":4}.
	          jsonObj.put("identifier", pId);
	          jsonStr = jsonObj.toString();
	          
	          URL url = null;
	  		  url = new URL(server);  
	          
	          conn = (HttpURLConnection)url.openConnection();
	          conn.setRequestMethod("POST");
	          conn.setDoOutput(true);
	          // Length in chars, which equals the UTF-8 byte count because the JSON of an int key
	          // and number is ASCII.
	          int len = jsonStr.length();
	          String l = String.valueOf(len);
	          conn.setRequestProperty("Content-Type", "application/json");
	          conn.setRequestProperty("Accept","application/json");
			  conn.setRequestProperty("Content-Length", l);
			  conn.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");

	    	  OutputStream out = new BufferedOutputStream(conn.getOutputStream());
		      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));	  
		      writer.write(jsonStr);
		      writer.flush();
		      writer.close();
		      out.close();
		      // Reading the response code waits for the server's reply; the code itself is not
		      // checked.
		      int rc = conn.getResponseCode();
		   }
		   
		   catch (MalformedURLException mue)
		   {
			   mue.printStackTrace();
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
               // The connection is released whether the request succeeded or failed.
               if (conn != null)
               {
            	   conn.disconnect();
               }
		   }     
	}
	  
}
