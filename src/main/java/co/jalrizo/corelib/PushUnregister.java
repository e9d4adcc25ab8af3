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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that tells the push server to stop handling the listed profiles, because the app
 * registers them itself again (no tunnel). The result is always null; failures are only printed.
 */
public class PushUnregister extends AsyncTask<RegistrationControl.UnregisterPushData, Void, String>
{
	private static final String TAG = "PushUnregister";

	@Override
	public String doInBackground(RegistrationControl.UnregisterPushData... pData)
	{
		// Only the first UnregisterPushData is used; the function path is appended to its base URL.
		PostProfiles(pData[0].Url() + FunctionPath(), pData[0].SipProfiles());
		// Nothing reads the result: onPostExecute is empty.
		return null;
	}

	@Override
	public void onPostExecute(String result)
	{
	}

	/** Path of the cloud function on the push server; SyncProfiles posts the same body elsewhere. */
	protected String FunctionPath()
	{
		return "/parse/functions/PushUnregister";
	}

	/**
	 * Posts {"identifiers": [ids], "deviceToken": token}; the token tells the server which
	 * device the list belongs to, and is left out while there is none.
	 */
	public void PostProfiles(String server, ArrayList<Integer> profiles)
	{
		HttpURLConnection conn = null;
		try
		{
			UserPrefsSettings prefs = SharedSettings.Instance().UserPrefs();

			JSONObject data = new JSONObject();
			// The ids go in list order as numbers; an empty list sends [].
			data.put("identifiers", new JSONArray(profiles));
			data.put("deviceToken", prefs.deviceToken);
			String body = data.toString();

			// server must be a full URL with scheme; a bad one ends in MalformedURLException,
			// which is only printed.
			conn = (HttpURLConnection) new URL(server).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			// Counted in UTF-8 bytes, not characters, to match what the writer sends; e.g. "é" is
			// 1 character but 2 bytes.
			conn.setRequestProperty("Content-Length", String.valueOf(body.getBytes("utf-8").length));
			conn.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");

			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
			writer.write(body);
			writer.flush();
			// Closing the writer ends the request body before the response code is read.
			writer.close();

			// The reply is not acted on; reading the code completes the request.
			Log.v(TAG, server + " " + profiles + " -> " + conn.getResponseCode());
		}
		catch (MalformedURLException e)
		{
			// Failures are only printed; the caller gets nothing back and nothing retries.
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
			// Runs on every path, failure included, so the connection is always released.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
