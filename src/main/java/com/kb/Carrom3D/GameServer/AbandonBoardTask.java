/*
 * Tells the game server, in the background, that a player is leaving a board, sending params[0] as
 * boardID and params[1] as playerID to the AbandonBoard endpoint. Any exception makes the result
 * false, and onPostExecute ignores the result either way.
 */
package com.kb.Carrom3D.GameServer;

import android.os.AsyncTask;
import android.util.Pair;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

class AbandonBoardTask extends AsyncTask<String, Void, Boolean> {
	@Override
	protected Boolean doInBackground(String... params) {
		List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		pairs.add(new Pair<String, String>("boardID", new String(params[0])));
		pairs.add(new Pair<String, String>("playerID", new String(params[1])));
		
		Boolean result = true;		
		HttpURLConnection urlConnection = null; 
		
		try {
			urlConnection = GameServerClient.PrepareConnection(GameServerClient.serviceUri + "/AbandonBoard", 8000, 8000, pairs);
			// Asking for the input stream makes the request go out and waits for a response; the
			// body itself is never read.
			urlConnection.getInputStream();		        
		}
		catch(Exception e) {
			result = false;
		}finally {
			  // Runs on success and on failure, so the connection is released in both cases.
			  if(urlConnection != null)
			    urlConnection.disconnect();
			}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		return;
	}
}
