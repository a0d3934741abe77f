/*
 * Talks to a remote game service for networked carrom play. Public methods build WorkItem requests
 * and append them to a locked queue. One low-priority worker thread in run() takes each item in
 * order, sends it as a form-encoded HTTP POST and retries failed ones with growing delays. When
 * the queue stays empty for a polling interval, the worker queues a board-state poll itself, so
 * the shared fields virtualBoard, syncState, lastSyncStatus and the chat list follow the server
 * replies parsed by ParseBoardData. A join has to come first, because every other queued request
 * carries myBoardID and myPlayerID, and only a successful join reply sets them; the static methods
 * instead make one-off blocking calls outside the queue.
 */
package com.kb.Carrom3D.GameServer;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.ChatRow;
import com.kb.Carrom3D.Settings.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.RejectedExecutionException;

/**
 * Implements Runnable so that its own run loop is the body of the worker thread started in the
 * constructor; one instance owns exactly one queue and one thread.
 */
public class GameServerClient  implements Runnable {
	/**
	 * GetLatestVersion fills this with the text between the version markers of its reply; it is
	 * reset to empty before each call and on any failure, so empty means unknown.
	 */
	public static String versionName = "";
	
	/**
	 * Base address for the queued board methods and some static calls; each request appends a
	 * slash and the method name.
	 */
	static String serviceUri = "https://svc1.example/gsvc/GameServiceEx.asmx";
	/**
	 * Second base address, used by the user registration, user activity and announcement calls.
	 */
	static String serviceAsyncUri = "https://svc2.example/gsvc/GameService.asmx"; 
	
	/**
	 * Count parsed from the last PeekAvailableBoards reply; a reply without a readable count sets
	 * 0, and an exception keeps the old value.
	 */
	public int boardsAvailable = 0;
	/**
	 * Latest board snapshot; a reply that parses replaces it whole, and it is null until the first
	 * one and after ResetClient.
	 */
	public VirtualBoard virtualBoard = null;
	/**
	 * Empty until a join reply arrives; GetBoardState and AbandonBoard return at once while it is
	 * empty, which stops polling between boards.
	 */
	public String myBoardID = "";
	/**
	 * -1 until a join reply sets it; ParseBoardData also uses it to decide which player sent a
	 * received chat message.
	 */
	public int myPlayerID = -1;
	public String myPlayerName = "";
	/**
	 * Moves from NotJoined to JoiningBoard when a join is queued, then to JoinedBoard or
	 * FailedToJoin once the worker has handled the reply.
	 */
	public SyncState syncState = SyncState.NotJoined;
	/**
	 * Only ResetClient writes this field in this class, setting it back to 0.
	 */
	public int runningStrokeCount = 0;
	
	/**
	 * Milliseconds the idle worker waits before polling the board; a value of 0 or less gives a
	 * 5000 ms wait instead.
	 */
	public int threadPollingInterval = 500;
	
	/**
	 * Thread and queue stay null when network play is not allowed at construction; every method
	 * that synchronizes on the queue then throws NullPointerException.
	 */
	private Thread thread = null;
	private LinkedList<WorkItem> queue = null;
	
	/**
	 * Holds at most 20 recent messages, oldest first; the worker adds to it while the UI reads it,
	 * so each access in this class locks the list itself.
	 */
	public LinkedList<ChatMsg> chatMsgList = new LinkedList<ChatMsg>();
	/**
	 * Counts only messages received from the other player in ParseBoardData; messages this client
	 * sends are not counted.
	 */
	public int chatMsgCount = 0;
	public int chatToastCnt = 0;
	public int chatIconFlashCnt = 0;

	/**
	 * Ends the worker loop; Close sets it under the queue lock, and the worker sets it itself when
	 * it handles a TerminateThread item.
	 */
	private boolean done = false;
	/**
	 * Time of the last request accepted by waitSatisfied, taken from SystemClock.elapsedRealtime.
	 */
	private long lastTick = 0;
	/**
	 * While true the worker skips the timed poll and, once the queue is empty, waits without a
	 * timeout; items already queued are still processed.
	 */
	private boolean pause = false;

    /**
     * Holds SUCCESS after a parsed reply, NO_RESPONSE when a reply could not be used, the
     * exception message after a failure, or the raw reply after a failed join.
     */
    String lastSyncStatus = "";
    
	
	/**
	 * The interval is stored before the thread starts, so the worker's first wait already uses it.
	 */
	public GameServerClient(int threadPollInterval){
		threadPollingInterval = threadPollInterval;
		if (GameSelection.AllowNetworkPlay()) {
			queue = new LinkedList<WorkItem>();
			thread = new Thread(this);			
		    thread.setPriority(Thread.MIN_PRIORITY);
			thread.start(); 
		}
	}
	
	/**
	 * Drops pending work and stops the loop under the lock, then clears the session fields; a
	 * request already in progress still finishes, and the worker leaves the loop at its next check
	 * of done.
	 */
	public void Close() {        
	    synchronized (queue){
	    	queue.clear();
	    	done = true;
	    }
	    ResetClient();
	}
	    
	/**
	 * Under the queue lock the worker either waits for work or takes the first item; it then
	 * performs the item outside the lock, so callers can keep queuing while an HTTP call is in
	 * progress.
	 */
	@Override
	public void run() {
	    while (!done) {
			WorkItem workItem = null;

		    synchronized (queue){
		    	// Only an idle worker that is not paused waits here; a notify from AddWorkToQueue,
		    	// NotifyQueue or ResumeThread ends the wait early.
		    	if (!done && !pause && queue.isEmpty()) {
			        try {
			        	//Pause thread and wait to regain the lock
			        	if (threadPollingInterval > 0) {
			        		queue.wait(threadPollingInterval);
			        	}
			        	else {
			        		queue.wait(5000);
			        	}
			        }
			        catch (InterruptedException ex) {}
			        catch (Exception ex) {}
			        // A queue that is still empty after the wait means a timeout or a bare notify,
			        // so a poll is queued; GetBoardState(true) adds it without locking again,
			        // because this thread already holds the lock. Example: with a 500 ms interval
			        // an idle joined client polls about every 500 ms plus the request time.
			        if (queue.isEmpty()) {
			        	//Queue is empty so refresh board
			        	GetBoardState(true);
			        }
		    	}
		    	// Items leave in arrival order; a poll queued just above is taken on this same
		    	// pass.
		    	if (!queue.isEmpty()) {
			    	workItem = queue.removeFirst();
		    	}
		    	else if (pause) {
			        try {queue.wait();}
			        catch (InterruptedException ex) {}
		    	}
	    	}
		    if (workItem != null) {
			    //Do the work item and keep retrying if required
		    	try {
					// The number of attempts is retryCount when retryOnError is set and 1
					// otherwise, and never less than 1. Example: a shot sent with shoot set gets
					// 25 attempts, while a ConcedeFrame item keeps the default 10.
					int maxTries = workItem.retryOnError? workItem.retryCount : 1;
					maxTries = (maxTries < 1)? 1 : maxTries;
					int tries = 0;
					while(tries++ < maxTries) {
				    	// Reset before each attempt because handlers only ever set ERROR, so
				    	// success is what an attempt reports unless its handler says otherwise.
				    	workItem.retCode = SvrReturnCode.SUCCESS;
				    	switch(workItem.curMethod) {
				    		case GetBoardState:
				    			this.GetBoardState(workItem);
				    			break;
				    		case PeekAvailableBoards:
				    			this.PeekAvailableBoards(workItem);
				    			break;
				    		case Join:	
				    			this.JoinVirtualBoard(workItem);
				    			break;
				    		case PositionAndShootStriker:
				    			this.PositionAndShootStriker(workItem);
				    			break;
				    		case ArrangeForOpeningShot:
				    			this.ArrangeForOpeningShot(workItem);
				    			break;
				    		case StrokeCompleted:
				    			this.StrokeCompleted(workItem);
				    			break;
				    		case SetNextPlayer:
				    			this.SetNextPlayer(workItem);
				    			break;
				    		case AbandonBoard:
				    			this.AbandonBoard(workItem);
				    			break;
				    		case TerminateThread:
				    			this.done = true;
				    			break;
				    		case SetRackConfig:
				    			this.SetRackConfig(workItem);
				    			break;	
				    		case SetCalledObjects:
				    			this.SetCalledObjects(workItem);
				    			break;	
				    		case SendChatMsg:
				    			this.SendChatMsg(workItem);
				    			break;  
				    		case EnableChat:
				    			this.EnableChat(workItem);
				    			break;
				    		case ConcedeFrame:
				    			this.ConcedeFrame(workItem);
				    			break;
				    		case AcknowledgeConceding:
				    			this.AcknowledgeConceding(workItem);
				    			break;
				    	}
				    	// A retry happens only when the handler set ERROR; a handler that records
				    	// a failure only in lastSyncStatus still ends the item here.
				    	if (workItem.retCode == SvrReturnCode.SUCCESS)
				    	{
				    		break;
				    	}
				    	else {
				    		try {
				    			// The delay grows by 500 ms per attempt and stops at 2500 ms: 500
				    			// ms after attempt 1, 1500 ms after attempt 3, and 2500 ms from
				    			// attempt 5 on; the last failed attempt is followed by a sleep
				    			// too.
				    			int delay = Math.min(tries*500, 2500);
				    			Log.w("GameServer", "Retrying call in " + delay + " ms.");
				    			Thread.sleep(delay);
				    		}
			        	    catch (InterruptedException ex) {}
				    	}
					}
		    	}
		    	catch(RuntimeException ex) {}
		    }	
	    }
	}

	/**
	 * Appends at the tail without clearing, and takes the lock itself.
	 */
	private void AddWorkToQueue(WorkItem workItem){
		AddWorkToQueue(workItem, false, false);
	}
	
	private void AddWorkToQueue(WorkItem workItem, boolean clearExisting){
		AddWorkToQueue(workItem, clearExisting, false);
	}
	
	/**
	 * With clearExisting, pending items are dropped first, so the new request replaces them. Only
	 * the worker passes callerOwnsQueueLock, because it calls this from inside its own
	 * synchronized block; that branch sends no notify, since the worker itself is the thread that
	 * waits.
	 */
	private void AddWorkToQueue(WorkItem workItem, boolean clearExisting, boolean callerOwnsQueueLock){
		if (callerOwnsQueueLock) {
			if (clearExisting) queue.clear();
			//Add work item to queue while caller already owns queue lock
			queue.addLast(workItem);
		}
		else {
			synchronized (queue) {
				if (clearExisting) queue.clear();
				queue.addLast(workItem);
				//Notify that work has been added to the queue
				queue.notify(); 
		    }
		}
	}
		
	
	/**
	 * Wakes a waiting worker early; when it is not paused and the queue is still empty, this
	 * causes an immediate board poll.
	 */
	public void NotifyQueue() {
		synchronized (queue) {
			queue.notify();
		}
	}
	
	/**
	 * Takes effect when the worker next checks the flag; a request already in progress is not
	 * interrupted.
	 */
	public void PauseThread() {
		synchronized (queue) {
			pause = true;
		}
	}
	
	/**
	 * The notify lets a worker that is waiting without a timeout in the paused branch continue.
	 */
	public void ResumeThread() {
		synchronized (queue) {
			pause = false;
			queue.notify();
		}
	}
	
	/**
	 * Returns the session fields to their values before a join; the queue and the worker thread
	 * are left unchanged.
	 */
	public void ResetClient() {
		boardsAvailable = 0;
		virtualBoard = null;
		myBoardID = "";
		myPlayerID = -1;
		myPlayerName = "";
		syncState = SyncState.NotJoined;
		runningStrokeCount = 0;
		lastSyncStatus = "";
		
		synchronized (chatMsgList) {
			chatMsgList.clear();
		}
		chatMsgCount = 0;
		chatIconFlashCnt = 0;
		chatToastCnt = 0;
		
	}
	
	/**
	 * Reads the whole stream as text in the platform default charset and closes it whatever
	 * happens; a null stream gives an empty string, so the result is never null.
	 */
	private static String convertStreamToString(InputStream in) throws IOException {
	    if (in != null)
	    {
	        StringBuilder stringBuilder = new StringBuilder();
	        char[] buffer = new char[1024];
	        int bytesRead = 0;
	        BufferedReader reader = null;
	        try
	        {
	            reader = new BufferedReader(new InputStreamReader(in));
	            while ((bytesRead = reader.read(buffer)) != -1) 
	            {
	                stringBuilder.append(buffer, 0, bytesRead);
	            }
	        } finally {
	            in.close();
	        }
	        return stringBuilder.toString();
	    } else {        
	        return "";
	    }
	}
	
	/**
	 * Builds the form body from UTF-8 encoded name=value pairs joined by an ampersand. Example:
	 * the pairs (boardID, "a b") and (type, "x") give boardID=a+b&type=x; an empty list gives an
	 * empty string.
	 */
	private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (Pair<String, String> pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(pair.first, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.second, "UTF-8"));
	    }

	    return result.toString();
	}
	
	/**
	 * Opens a POST connection and writes the encoded body, but does not read the reply. Timeouts
	 * of 0 or less become 20000 ms; the queued handlers pass -1. Failures while opening or writing
	 * are swallowed and the connection, possibly null, is still returned, so the error shows up in
	 * the caller's getInputStream call inside the caller's own catch.
	 */
	static HttpURLConnection PrepareConnection(String url, int connectionTimeOut, int readTimeOut, List<Pair<String, String>> params) {
		HttpURLConnection urlConnection = null;	
		BufferedWriter bufferedWriter = null;
		OutputStream os = null;

		try {
	        URL requestUrl = new URL(url);
	        urlConnection = (HttpURLConnection) requestUrl.openConnection();
	        urlConnection.setConnectTimeout((connectionTimeOut>0)? connectionTimeOut : 20000);
	        urlConnection.setReadTimeout((readTimeOut>0)? readTimeOut : 20000);
	        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        
	        urlConnection.setRequestMethod("POST");

	        urlConnection.setDoInput(true);
	        urlConnection.setDoOutput(true);
	        
	        os = urlConnection.getOutputStream();
	        bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	        bufferedWriter.write(getQuery(params));
	    }
	    catch (Exception e) {}
		finally {
			try{
				if (bufferedWriter != null) {
			        bufferedWriter.flush();
			        bufferedWriter.close();
				}
		    }
			catch (IOException e) {}
		    try{
		        if (os != null) {
		        	os.close();
		        }
		        
		    }
			catch (IOException e) {}			
		}
		
		return urlConnection;
	}
	
	/**
	 * Blocks the calling thread for up to 3 s to connect and up to 4 s per read.
	 */
	public static void GetLatestVersion() {	
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("platform", "android"));
		HttpURLConnection urlConnection = null;	
		versionName = "";
		try {
            urlConnection = PrepareConnection(serviceUri + "/GetLatestVersion", 3000, 4000, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
	            // The start marker must be found after index 0 and the end marker after the start
	            // of the text, otherwise versionName stays empty. Example: a reply of
	            // x[VER_S]abc[VER_E] gives abc.
	            int s = output.indexOf("[VER_S]");
	            if (s > 0) {
	            	s = s + "[VER_S]".length();
	            	int e = output.indexOf("[VER_E]");
	            	if (e > s) {
	            		versionName = output.substring(s, e);
	            	}	            		
	            }
            }
        }
        catch (Exception e) {
        	versionName = "";
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	}
	
	/**
	 * Returns true whenever the response could be opened; the body is never read, so only an error
	 * status or a network failure gives false.
	 */
	public static boolean RegisterFBUser(String userID, boolean active) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("userid", userID));
		params.add(new Pair<String, String>("active", active? "Y" : "N"));
		HttpURLConnection urlConnection = null;	
		try {
            urlConnection = PrepareConnection(serviceAsyncUri + "/RegisterFBUser", 20000, 30000, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
        	return false;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }

		return true;
	}
	
	/**
	 * True only when the marker appears after index 0; any failure gives false, the same as a user
	 * who is not active.
	 */
	public static boolean IsFBUserActive(String userID) {	
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("userid", userID));
		HttpURLConnection urlConnection = null;	
		boolean active = false;
		try {
            urlConnection = PrepareConnection(serviceAsyncUri + "/IsFBUserActive", 8000, 8000, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
            	active = (output.indexOf("[B_TRUE]") > 0);
            }
        }
        catch (Exception e) {}
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
		return active;
	}

	/**
	 * Calls the same AbandonBoard method as the queued request but with the fixed player ID -99;
	 * true means only that a response could be opened.
	 */
	public static boolean RejectGameInvitation(String boardID) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("boardID", boardID));
		params.add(new Pair<String, String>("playerID", "-99"));
		HttpURLConnection urlConnection = null;	
		try {
            urlConnection = PrepareConnection(serviceUri + "/AbandonBoard", 20000, 30000, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
        	return false;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
		
		return true;
	}
	
	/**
	 * Uses the same marker test as IsFBUserActive, against the board availability method; a
	 * failure reads as no board waiting.
	 */
	public static boolean IsGameWaiting(String boardID) {	
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("boardID", boardID));
		HttpURLConnection urlConnection = null;	
		boolean exists = false;
		try {
            urlConnection = PrepareConnection(serviceUri + "/IsBoardAvailable", 20000, 20000, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
            	exists = (output.indexOf("[B_YES]") > 0);
            }
        }
        catch (Exception e) {}
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
		return exists;
	}
	
	/**
	 * Returns the text between the notification markers, or null when the markers are missing or
	 * out of order or the call fails; callers cannot tell these cases apart.
	 */
	public static String GetServerNotif(String notifTS) {	
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("notifTS", notifTS));
		HttpURLConnection urlConnection = null;	
		try {
            urlConnection = PrepareConnection(serviceAsyncUri + "/GetAnnouncement", 5000, 5000, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
	            int s = output.indexOf("[NOTIF_B]");
	            if (s > 0) {
	            	s = s + "[NOTIF_B]".length();
	            	int e = output.indexOf("[NOTIF_E]");
	            	if (e > s) {
	            		return output.substring(s, e);
	            	}	            		
	            }
            }
        }
        catch (Exception e) {return null;}
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
		return null;
	}
	
	/**
	 * Passes boardID and playerID to a new AbandonBoardTask; any exception from starting it,
	 * including RejectedExecutionException, is dropped, so the caller never sees a failure.
	 */
	public static void AbandonBoardAsync(String boardID, String playerID) {
		try{
			new AbandonBoardTask().execute(new String[]{boardID, playerID});
		}
		catch (RejectedExecutionException e) {}
		catch(Exception e) {}
    }
    

    /**
     * Queued with clearExisting, so any pending polls, shots and other requests are discarded in
     * favour of this one; it gets the default 10 attempts.
     */
    public void ConcedeFrame() {
    	WorkItem workItem = new WorkItem();
    	workItem.curMethod = WebMethod.ConcedeFrame;
    	workItem.retryOnError = true;
    	workItem.params = new String[2];
		workItem.params[0] = new String(myBoardID);
		workItem.params[1] = Integer.toString(myPlayerID);
		AddWorkToQueue(workItem, true);
    }

    /**
     * Also clears the queue before it is added; it sends the board, this player and the next
     * player to move.
     */
    public void AcknowledgeConceding(int nextPlayer) {
    	WorkItem workItem = new WorkItem();
    	workItem.curMethod = WebMethod.AcknowledgeConceding;
    	workItem.retryOnError = true;
    	workItem.params = new String[3];
		workItem.params[0] = new String(myBoardID);
		workItem.params[1] = Integer.toString(myPlayerID);
		workItem.params[2] = Integer.toString(nextPlayer);
		AddWorkToQueue(workItem, true);
    }
   
    /**
     * Clears the old board identity first, so polling stops until the join reply arrives, and sets
     * JoiningBoard. A null board ID or player name becomes empty, but type and rack must not be
     * null, because new String(null) throws. There is only one attempt, and a failure ends in
     * FailedToJoin.
     */
    public void JoinVirtualBoard(String boardID, String type, String playerName, String rack) {
		myBoardID = "";
		myPlayerID = -1;
		myPlayerName = "";
		syncState = SyncState.JoiningBoard;

	    WorkItem workItem = new WorkItem();
	    workItem.curMethod = WebMethod.Join;
	    workItem.params = new String[4];
	    workItem.params[0] = new String((boardID == null)? "" : boardID);
	    workItem.params[1] = new String(type);
	    workItem.params[2] = new String((playerName == null)? "" : playerName); 
	    workItem.params[3] = new String(rack); 
	    AddWorkToQueue(workItem, true);
	}
    
	/**
	 * The angle is sent as the hex form of its float bits, so the server receives the exact float
	 * value.
	 */
	public void ArrangeForOpeningShot(float angle) {
    	WorkItem workItem = new WorkItem();
        workItem.curMethod = WebMethod.ArrangeForOpeningShot;
        workItem.retryOnError = true;
        workItem.params = new String[3];
        workItem.params[0] = new String(myBoardID);
        workItem.params[1] = Integer.toString(myPlayerID);
        workItem.params[2] = FloatToHexString(angle);
        AddWorkToQueue(workItem, true);	    
    }
	
    /**
     * Clears the queue and retries up to the default 10 times; the rack text is sent unchanged.
     */
    public void SetRackConfig(String rack) {
    	WorkItem workItem = new WorkItem();
        workItem.curMethod = WebMethod.SetRackConfig;
        workItem.retryOnError = true;
        workItem.params = new String[3];
        workItem.params[0] = new String(myBoardID);
        workItem.params[1] = Integer.toString(myPlayerID);
        workItem.params[2] = new String(rack);
        AddWorkToQueue(workItem, true);  
    }
        
    /**
     * Unlike the other updates, it sends only the board ID and no player ID.
     */
    public void SetCalledObjects(int objs) {
    	WorkItem workItem = new WorkItem();
        workItem.curMethod = WebMethod.SetCalledObjects;
        workItem.retryOnError = true;
        workItem.params = new String[2];
        workItem.params[0] = new String(myBoardID);
        workItem.params[1] = Integer.toString(objs);
        AddWorkToQueue(workItem, true);  
    }

    /**
     * Without shoot there is one attempt, and a later call removes it from the queue if it has not
     * run yet; with shoot it gets 25 attempts. Either way clearExisting drops anything queued
     * before it.
     */
    public void PositionAndShootStriker(float x,
			   							float y,
			   							float vx,
			   							float vy,
			   							float initAngle,
			   							float power,
			   							int cueSpin,
			   							int calledObjs,
			   							boolean shoot) {
	    WorkItem workItem = new WorkItem();
	    workItem.curMethod = WebMethod.PositionAndShootStriker;
	    if (shoot) {
	    	workItem.retryOnError = true;
	    	workItem.retryCount = 25;
	    } else {
	    	workItem.retryOnError = false;
	    }
	    // The order is fixed: the handler reads index 0 to 10 as boardID, playerID, x, y, vx, vy,
	    // initAngle, power, cueSpin, calledObjs and shoot.
	    workItem.params = new String[11];
	    workItem.params[0] = new String(myBoardID);
	    workItem.params[1] = Integer.toString(myPlayerID);
	    workItem.params[2] = FloatToHexString(x);
	    workItem.params[3] = FloatToHexString(y);
	    workItem.params[4] = FloatToHexString(vx);
	    workItem.params[5] = FloatToHexString(vy);
	    workItem.params[6] = FloatToHexString(initAngle);
	    workItem.params[7] = FloatToHexString(power);
	    workItem.params[8] = Integer.toString(cueSpin);
	    workItem.params[9] = Integer.toString(calledObjs);
	    workItem.params[10] = Boolean.toString(shoot);
	    AddWorkToQueue(workItem, true);
	}
	
    /**
     * Unlike the other turn updates, it is appended without clearing, so it cannot drop a queued
     * shot; it gets 25 attempts. Only slots 0 and 1 of the array are filled and sent.
     */
    public void StrokeCompleted() {
    	WorkItem workItem = new WorkItem();
    	workItem.curMethod = WebMethod.StrokeCompleted;
        workItem.retryOnError = true;
        workItem.retryCount = 25;
        workItem.params = new String[3];
        workItem.params[0] = new String(myBoardID);
        workItem.params[1] = Integer.toString(myPlayerID);
        AddWorkToQueue(workItem);
    }
    
    /**
     * Clears the queue and retries up to 10 times; the handler sends this player as curPlayerID.
     */
    public void SetNextPlayer(int nextPlayer) {
    	WorkItem workItem = new WorkItem();
    	workItem.curMethod = WebMethod.SetNextPlayer;
    	workItem.retryOnError = true;
    	workItem.params = new String[3];
		workItem.params[0] = new String(myBoardID);
		workItem.params[1] = Integer.toString(myPlayerID);
		workItem.params[2] = Integer.toString(nextPlayer);
		AddWorkToQueue(workItem, true);
    }
    
	/**
	 * Does nothing before a board is joined. Pass true only from a thread that already holds the
	 * queue lock, as the worker does in run().
	 */
	public void GetBoardState(boolean callerOwnsQueueLock) {
		if (myBoardID == null || myBoardID == "") return;

	    WorkItem workItem = new WorkItem();
	    workItem.curMethod = WebMethod.GetBoardState;
	    workItem.params = new String[2];
	    workItem.params[0] = new String(myBoardID);
	    workItem.params[1] = Integer.toString(myPlayerID);
	    AddWorkToQueue(workItem, false, callerOwnsQueueLock);
	}

	/**
	 * Sends the current board ID, empty before a join, with the board type; the reply updates
	 * boardsAvailable.
	 */
	public void PeekAvailableBoards(String type) {
	    WorkItem workItem = new WorkItem();
	    workItem.curMethod = WebMethod.PeekAvailableBoards;
	    workItem.params = new String[2];
	    workItem.params[0] = new String(myBoardID == null? "" : myBoardID);
	    workItem.params[1] = new String(type);
	    AddWorkToQueue(workItem);
	}
	
	/**
	 * Adds the message to the local list at once, labelled with the player's name plus " (You)",
	 * without waiting for the server; the send itself is tried only once.
	 */
	public void SendChatMsg(String msg) {
	    WorkItem workItem = new WorkItem();
	    workItem.curMethod = WebMethod.SendChatMsg;
	    workItem.params = new String[3];
	    workItem.params[0] = new String(myBoardID == null? "" : myBoardID);
	    workItem.params[1] = Integer.toString(myPlayerID);
	    workItem.params[2] = new String(msg);
	    AddWorkToQueue(workItem);
	    //Add this to the list
		AddChatMsgToList(msg, myPlayerName + " (You)", myPlayerID);
	}
	
	/**
	 * Tried once; a failure only updates lastSyncStatus.
	 */
	public void EnableChat(boolean enable) {
	    WorkItem workItem = new WorkItem();
	    workItem.curMethod = WebMethod.EnableChat;
	    workItem.params = new String[3];
	    workItem.params[0] = new String(myBoardID == null? "" : myBoardID);
	    workItem.params[1] = Integer.toString(myPlayerID);
	    workItem.params[2] = Boolean.toString(enable);
	    AddWorkToQueue(workItem);
	}

    /**
     * Ignored before a board is joined; clearing the queue means no other request queued for this
     * board is sent after it.
     */
    public void AbandonBoard() {
		if (myBoardID == null || myBoardID == "") return;	    	
    	WorkItem workItem = new WorkItem();
    	workItem.curMethod = WebMethod.AbandonBoard;
    	workItem.retryOnError = true;
    	workItem.params = new String[2];
		workItem.params[0] = new String(myBoardID);
		workItem.params[1] = Integer.toString(myPlayerID);
		AddWorkToQueue(workItem, true);
    }

	/**
	 * Returns the square root of a fixed constant and reads or writes no state.
	 */
	public double Cbv6AsfyuYG09() {
		return Math.sqrt(903.4325907809734);
	}
    
    /**
     * Added at the tail, so everything already queued runs first; handling this item then ends the
     * worker loop.
     */
    public void TerminateThread() {
	    WorkItem workItem = new WorkItem();
	    workItem.curMethod = WebMethod.TerminateThread;
	    AddWorkToQueue(workItem);
	}
    
    /**
     * Rate limit for callers: the required gap is 200 ms plus 10 ms per queued item. Example: with
     * 5 items queued, at least 250 ms must have passed since the last accepted request.
     */
    public boolean okToSendRequest() {
    	int cnt = queue.size();
    	int waitTime = 200 + 10*cnt;
    	return waitSatisfied(waitTime);
    }
    
    public int queueSize() {
    	return queue.size();
    }
    
    /**
     * The required gap is the larger of the caller's minimum and the queue-based gap. Example: a
     * minimum of 1000 with 3 items queued gives max(1000, 230) = 1000 ms.
     */
    public boolean okToSendRequest(int minInterval) {
    	int cnt = queue.size();
    	int waitTime = Math.max(minInterval, 200 + 10*cnt);
    	return waitSatisfied(waitTime);
    }
    
    /**
     * Shares lastTick with the request checks, so a poll accepted here also delays the next
     * request, and the reverse.
     */
    public boolean okToPollOnlinePlayers(int minInterval) {
    	return waitSatisfied(minInterval);
    }

    /**
     * An accepted call resets the clock and a refused one does not; while paused every call
     * returns false and lastTick stays unchanged. The test is strictly greater, so a gap of
     * exactly waitTime ms is refused.
     */
    private boolean waitSatisfied(int waitTime) {
    	boolean ok = false;
    	
    	if (!pause) {
	    	long curTick = SystemClock.elapsedRealtime();
	    	if (curTick - lastTick > waitTime){
	    		lastTick = curTick;
	    		ok = true;
	    	}
    	}
    	return ok;
    }
    
	/**
	 * Never asks for a retry: failures only update lastSyncStatus, and a count that fails to parse
	 * throws into the catch, which leaves boardsAvailable as it was.
	 */
	private void PeekAvailableBoards(WorkItem workItem) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("type", workItem.params[1]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/PeekAvailableBoards", -1, -1, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
            	int newBoardsAvailable = 0;
	            int s = output.indexOf("[PEEK_S]");
	            if (s > 0) {
	            	s = s + "[PEEK_S]".length();
	            	int e = output.indexOf("[PEEK_E]");
	            	if (e > s) {
	            		newBoardsAvailable = Integer.parseInt(output.substring(s, e));
	            	}
	            }
	            boardsAvailable = newBoardsAvailable;
	            lastSyncStatus = "SUCCESS";
            } else {
            	lastSyncStatus = "NO_RESPONSE";
            }
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	}

    /**
     * Appends a bar and the wait-factor name to the version text. The factor comes from a static
     * String field of Settings, read by reflection under a name built at runtime. A
     * case-insensitive match with a fixed value selects OWF_NOLIMIT; a mismatch, a missing field
     * or a null value leaves OWF_DEFAULT.
     */
    private String AddOpponentWaitFactor(String val) {
		//Allow unlimited opponent wait when the settings field holds the matching value
    	Settings.OpponentWaitFactor wfact = Settings.OpponentWaitFactor.OWF_DEFAULT;
    	try {
	    	Field fld = Settings.class.getDeclaredField(String.format("z%sd%sv%sr%s", "Hs", "gf", "Xze", "gK"));
			if (((String)fld.get(null)).equalsIgnoreCase("14938248")) {
				wfact = Settings.OpponentWaitFactor.OWF_NOLIMIT;
	    	}
    	}
    	catch(Exception ex) {}
    	val += ("|" + wfact.name());
    	
		return val;
	}

    /**
     * Sends a version tag built from the collision setting, the table shape and the wait factor.
     * Example: ObjShort on a Regular8 table with the default factor gives AC8|OWF_DEFAULT. A table
     * shape not listed adds no digit.
     */
    private void JoinVirtualBoard(WorkItem workItem) {
		//Define Version string
		String version = "AE";
		switch(Settings.eCurrentCollisionVector) {
			case CueShort:
				version = "AA";
				break;
			case CueLong:
				version = "AB";
				break;
			case ObjShort:
				version = "AC";
				break;
			case ObjLong:
				version = "AD";
				break;
			case CueObjShort:
				version = "AE";
				break;
			case None:
				version = "AN";
				break;
		}
		
		//Identify device table shape
		switch (GameSelection.tableShape) {
		case Regular:
			version += "7";
			break;
		case Regular8:
			version += "8";
			break;
		case Regular9:
			version += "9";
			break;
		}
		
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
	    params.add(new Pair<String, String>("boardID", workItem.params[0]));
	    params.add(new Pair<String, String>("type", workItem.params[1]));
	    params.add(new Pair<String, String>("playerName", workItem.params[2]));
	    params.add(new Pair<String, String>("rack", workItem.params[3]));
		
	    version = AddOpponentWaitFactor(version);
		params.add(new Pair<String, String>("version", version));
	    HttpURLConnection urlConnection = null;	
	    try {
            urlConnection = PrepareConnection(serviceUri + "/JoinEx2", -1, -1, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
	            // A reply that holds no board is stored whole in lastSyncStatus.
	            VirtualBoard board = ParseBoardData(output);
	            if (board != null) {
	            	virtualBoard = board;
	            	
	            	lastSyncStatus = "SUCCESS";
	            	
		            //Set player data
		            syncState = SyncState.JoinedBoard;
		            // The identity comes from the reply and not from the request, so a join sent
		            // with an empty board ID still ends with the board ID the reply holds.
		            myBoardID = board.boardID;
		            myPlayerID = board.myPlayerID;
		            myPlayerName = workItem.params[2];
	            } else {
	            	lastSyncStatus = output;
	            	syncState = SyncState.FailedToJoin;
	            }
            } else {
            	lastSyncStatus = "NO_RESPONSE";
            	syncState = SyncState.FailedToJoin;
            }
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        	syncState = SyncState.FailedToJoin;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }		
	}
    
	/**
	 * A parsed board replaces virtualBoard and returns early; every other path falls through and
	 * marks the current board NoSvrResponse. No retry is asked for; the worker's next idle timeout
	 * queues a new poll.
	 */
	private void GetBoardState(WorkItem workItem) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/GetBoardState", -1, -1, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);            
            if (output != null) {
            	VirtualBoard board = ParseBoardData(output);
            	if (board != null) {
	            	virtualBoard = board;
	            	
	            	lastSyncStatus = "SUCCESS";
	            	return;
		        }
            	else {
		            //Update status
		            if (virtualBoard != null) {	            		
		            	// Because status is set to Unknown here, the check below restarts
		            	// connectionErrorTS whenever a reply arrives but cannot be parsed.
		            	virtualBoard.status = GameServerClient.BoardStatus.Unknown;
		            }
            	}
            } 
            
        	lastSyncStatus = "NO_RESPONSE";
        }
        catch (Exception e) {
     	   lastSyncStatus = e.getMessage();
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	    
	    //Here if the board state could not be read
	    if (virtualBoard != null) {
	    	// Marks when the outage began: the time is set only on the first failure after a good
	    	// reply, so later failures keep it. Example: failures at 10 s, 10.5 s and 11 s leave
	    	// it at 10 s.
	    	if (virtualBoard.status != GameServerClient.BoardStatus.NoSvrResponse) {
	    		virtualBoard.connectionErrorTS = SystemClock.elapsedRealtime();
	    	}
        	virtualBoard.status = GameServerClient.BoardStatus.NoSvrResponse;
	    }
	}

	/**
	 * Only an exception asks for a retry; a reply that does not parse sets NO_RESPONSE and still
	 * ends the item.
	 */
	private void AbandonBoard(WorkItem workItem) {
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/AbandonBoard", -1, -1, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
	            VirtualBoard board = ParseBoardData(output);
	            if (board != null) {
	            	virtualBoard = board;
	            	
	            	lastSyncStatus = "SUCCESS";
	            	return;
	            }
	        }
        	lastSyncStatus = "NO_RESPONSE";
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        	
        	//Set status return code so we can retry
        	if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }

	}
    
    /**
     * Same pattern as AbandonBoard: a parsed reply replaces virtualBoard, and only an exception
     * leads to another attempt.
     */
    private void ConcedeFrame(WorkItem workItem) {
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/ConcedeFrame", -1, -1, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
	            VirtualBoard board = ParseBoardData(output);
	            if (board != null) {
	            	virtualBoard = board;
	            	
	            	lastSyncStatus = "SUCCESS";
	            	return;
	            }
	        }
        	lastSyncStatus = "NO_RESPONSE";
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        	
        	//Set status return code so we can retry
        	if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
    }
    
    /**
     * Sends the next player to move along with the board and player; a parsed reply replaces
     * virtualBoard right away, without waiting for the next poll.
     */
    private void AcknowledgeConceding(WorkItem workItem) {
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        params.add(new Pair<String, String>("nextPlayer", workItem.params[2]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/AcknowledgeConceding", -1, -1, params);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String output = convertStreamToString(in);
            if (output != null) {
	            VirtualBoard board = ParseBoardData(output);
	            if (board != null) {
	            	virtualBoard = board;
	            	
	            	lastSyncStatus = "SUCCESS";
	            	return;
	            }
	        }
        	lastSyncStatus = "NO_RESPONSE";
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        	
        	//Set status return code so we can retry
        	if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
    }
    
    /**
     * The reply body is not read; any response that does not throw counts as success and leaves
     * lastSyncStatus unchanged.
     */
    private void ArrangeForOpeningShot(WorkItem workItem) {
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        params.add(new Pair<String, String>("angle", workItem.params[2]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/ArrangeForOpeningShot", -1, -1, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
            lastSyncStatus = e.getMessage();

        	//Set status return code so we can retry
        	if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	}
	    
    /**
     * Same pattern as ArrangeForOpeningShot: an error status or a network failure throws, which
     * sets ERROR for a retry.
     */
    private void SetRackConfig(WorkItem workItem) {
	    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        params.add(new Pair<String, String>("rack", workItem.params[2]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/SetRackConfig", -1, -1, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        	
        	//Set status return code so we can retry
        	if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	}

    /**
     * Sends only the board ID and the called objects; it retries on an exception because the
     * public method sets retryOnError.
     */
    private void SetCalledObjects(WorkItem workItem) {
    	List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("objs", workItem.params[1]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/SetCalledObjects", -1, -1, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        	
        	//Set status return code so we can retry
        	if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }		
	}
    
    /**
     * retryOnError is never set for chat, so a failure only updates lastSyncStatus and the message
     * stays in the local list.
     */
    private void SendChatMsg(WorkItem workItem) {
    	List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        params.add(new Pair<String, String>("msg", workItem.params[2]));
        HttpURLConnection urlConnection = null;	
        try {
        	//No retry on error
            urlConnection = PrepareConnection(serviceUri + "/SendChatMsg", -1, -1, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	}
    
    /**
     * Tried once, like chat messages.
     */
    private void EnableChat(WorkItem workItem) {
    	List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        params.add(new Pair<String, String>("enable", workItem.params[2]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/EnableChat", -1, -1, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
        	lastSyncStatus = e.getMessage();
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	}
    
	
	/**
	 * Sends all eleven values as strings to the Ex3 method; the floats arrive as hex bit patterns.
	 */
	private void PositionAndShootStriker(WorkItem workItem) {    	
    	List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("playerID", workItem.params[1]));
        params.add(new Pair<String, String>("x", workItem.params[2]));
        params.add(new Pair<String, String>("y", workItem.params[3]));
        params.add(new Pair<String, String>("vx", workItem.params[4]));
        params.add(new Pair<String, String>("vy", workItem.params[5]));
        params.add(new Pair<String, String>("initAngle", workItem.params[6]));
        params.add(new Pair<String, String>("power", workItem.params[7]));
        params.add(new Pair<String, String>("cueSpin", workItem.params[8]));
        params.add(new Pair<String, String>("calledObjs", workItem.params[9]));
        params.add(new Pair<String, String>("shoot", workItem.params[10]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/PositionAndShootStrikerEx3", -1, -1, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
            lastSyncStatus = e.getMessage();
            
        	//Set status return code so we can retry
            if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }

	}
	
	/**
	 * The player is sent under the name curPlayerID, unlike most other methods.
	 */
	private void StrokeCompleted(WorkItem workItem) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("curPlayerID", workItem.params[1]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/StrokeCompleted", -1, -1, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
            lastSyncStatus = e.getMessage();
            
        	//Set status return code so we can retry
        	if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }
	}
    
	private void SetNextPlayer(WorkItem workItem) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("boardID", workItem.params[0]));
        params.add(new Pair<String, String>("curPlayerID", workItem.params[1]));
        params.add(new Pair<String, String>("nextPlayer", workItem.params[2]));
        HttpURLConnection urlConnection = null;	
        try {
            urlConnection = PrepareConnection(serviceUri + "/SetNextPlayerEx", -1, -1, params);
            urlConnection.getInputStream();
        }
        catch (Exception e) {
            lastSyncStatus = e.getMessage();

        	//Set status return code so we can retry
            if (workItem.retryOnError) workItem.retCode = SvrReturnCode.ERROR;
        }
        finally {
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
	    }		
	}
	
	/**
	 * Expects the start marker after index 0 and the end marker after it, with at least 23 fields
	 * separated by a tilde between them. Fewer fields, a bad number or an unknown status name
	 * throw, and the calling handler catches that. Returns null when the markers are missing.
	 */
	private VirtualBoard ParseBoardData(String input) {
		int s = input.indexOf("[BoardStart]");
        if (s > 0) {
        	s = s + "[BoardStart]".length();
        	int e = input.indexOf("[BoardEnd]");
        	if (e > s) {
        		String[] str = input.substring(s, e).split("~"); 
                VirtualBoard board = new VirtualBoard();
        		board.boardID = str[0];
        		board.boardType = str[1];
        		board.maxPlayers = Integer.parseInt(str[2]);
        		board.numPlayers = Integer.parseInt(str[3]);
        		board.myPlayerID = Integer.parseInt(str[4]);
        		board.curPlayerID = Integer.parseInt(str[5]);
        		board.strikerPos.x = HexStringToFloat(str[6]);
        		board.strikerPos.y = HexStringToFloat(str[7]);
        		board.strokeDir.x = HexStringToFloat(str[8]);
        		board.strokeDir.y = HexStringToFloat(str[9]);
        		board.strokePower = HexStringToFloat(str[10]);
        		board.openingAngleOffset = HexStringToFloat(str[11]);
        		board.status = BoardStatus.valueOf(str[12]);
        		board.strokeCount = Integer.parseInt(str[13]);
        		board.strokeCompleted = Integer.parseInt(str[14]);
        		// Player names are separated by a dollar sign, escaped in the pattern; their
        		// number sets the length of players.
        		String[] players = str[15].split("(\\$)");
        		board.rackConfig = str[16];
        		board.cueSpin  = Integer.parseInt(str[17]);
        		board.calledObjects  = Integer.parseInt(str[18]);
        		String msg = str[19];
        		//A received chat message comes from the other player
    			if (msg != null && msg.length() > 0) {
        			// Only indexes 0 and 1 are used: a client with myPlayerID 0 gives the message
        			// to players[1], and any other ID gives it to players[0].
        			int from = myPlayerID == 0 ? 1 : 0;
        			AddChatMsgToList(msg, players[from], from);
        			chatMsgCount++;
        		}
        		
        		board.allowChat = Integer.parseInt(str[20]);
						        		
        		// Versions and heartbeats are split on colons, one per player; a shorter list
        		// leaves the remaining players with a null version and heartbeat 0, and an empty
        		// heartbeat entry also gives 0.
        		String[] versions = str[21].split(":");
        		String[] heartBeats = str[22].split(":");
        		board.players = new Player[players.length];
        		for(int i=0; i<players.length; ++i) {
        			board.players[i] = new Player();
        			board.players[i].name = players[i];
        			if (i < versions.length){
        				board.players[i].version = versions[i];
        			}
        			if (i < heartBeats.length){
        				board.players[i].heartBeat = (heartBeats[i].length() > 0)?  Integer.parseInt(heartBeats[i]) : 0;
        			}
        		}
        		
        		// A newly parsed board starts with no error time; GetBoardState sets it again at
        		// the first failure that follows.
        		board.connectionErrorTS = 0;
        		
        		return board;
            }
        }

		return null;
	}
	

	
	/**
	 * Adds under the list lock and removes the oldest message once more than 20 are held, so the
	 * list never goes over 20. Example: the 21st message removes the first.
	 */
	private void AddChatMsgToList(String msg, String from, int playerID) {
		ChatMsg chat = new ChatMsg();
		chat.msgTS = new Date();
		chat.msg = msg;
		chat.from = from;
		chat.playerID = playerID;
		
		synchronized (chatMsgList) {
			chatMsgList.add(chat);
			if (chatMsgList.size() > 20) {
				chatMsgList.removeFirst();
			}
		}
	}
	
	/**
	 * Returns the newest message, or null when there are none.
	 */
	public ChatMsg GetLastChatMsg() {
		synchronized (chatMsgList) {
			return (chatMsgList.size() > 0)? chatMsgList.getLast() : null;
		}
	}
	
	/**
	 * Copies the list, oldest first, into rows with the sender label and player ID; it returns
	 * null rather than an empty array when there are no messages.
	 */
	public ChatRow[] GetChatMsgRows() {
		ChatRow[] msgs = null;
		
		synchronized (chatMsgList) {
			int len =  chatMsgList.size();
			if (len > 0) {
				msgs = new ChatRow[len];
				ListIterator<ChatMsg> li = chatMsgList.listIterator();
				int i = 0;
				while(li.hasNext()) {
					ChatMsg cm = li.next();
					msgs[i] = new ChatRow(cm.from, cm.msg);
					msgs[i].fromID = cm.playerID; 
					i++;
				}
			}
			return msgs;
		}
	}
	
	/**
	 * Reverses FloatToHexString. It parses as a long so that values with the top bit set, such as
	 * negative floats, fit, then keeps the low 32 bits. Example: bf800000 gives -1.0f.
	 */
	private float HexStringToFloat(String s) {
		return Float.intBitsToFloat((int)Long.parseLong(s, 16));
	}
	
	/**
	 * Gives the raw float bits in lower-case hex with no leading zeros. Example: 1.0f gives
	 * 3f800000 and 0.0f gives 0.
	 */
	private String FloatToHexString(float f) {
		return String.format("%x", Float.floatToIntBits(f));
	}
	
	/**
	 * Result of one attempt; only ERROR makes run() try again.
	 */
	enum SvrReturnCode{
		SUCCESS,
		ERROR
	}
	
	/**
	 * Join progress that the worker writes and callers read to see whether a board session exists.
	 */
	public enum SyncState{
		NotJoined,
		FailedToJoin,
		JoiningBoard,
		JoinedBoard
	}
	
	/**
	 * A snapshot filled field by field from one reply; each parsed reply builds a new object
	 * rather than updating the old one.
	 */
	public class VirtualBoard {
		public String boardID;
		public String boardType;
		public int maxPlayers;
		public int numPlayers;
		public int myPlayerID;
		public int curPlayerID;
		public Vector2f strikerPos = new Vector2f();
		public Vector2f strokeDir = new Vector2f();
		public float strokePower;
		public float openingAngleOffset;
		public Player[] players = null;
		public BoardStatus status = BoardStatus.Unknown;
		public int strokeCount = 0;
		public int strokeCompleted = 0;
		public String rackConfig = ""; 
		public int cueSpin = 0; 
		public int calledObjects = 0;
		public int allowChat = 0;
		public long connectionErrorTS = 0;
		/**
		 * Reads strokeCompleted as a bit mask with one bit per player, where all bits set means
		 * every player has reported. Example: 2 players need binary 11, which is 3.
		 */
		public boolean HasStrokeCompletedForAll() {
			return strokeCompleted == ((int)Math.pow(2, numPlayers) - 1);	
		}
	}
	
	/**
	 * Names must match the status text of replies exactly, because ParseBoardData uses valueOf;
	 * the client also sets NoSvrResponse itself when a poll fails.
	 */
	public enum BoardStatus{
		Unknown,
		Waiting,
		ReadyToPlay,
		ReadyToOpen,
		PositioningStriker,
		StrokeStarted,
		BoardCompleted,
		BoardAbandoned,
		InviteRejected,
		FrameConceded,
		NoSvrResponse
	}
	
	public class Vector2f {
		public float x;
		public float y;
	}
	
	public class Player{
		public String name;
		public String version;
		public int heartBeat;
	}
	
	/**
	 * Selects the handler in run(); Unknown and GetLatestVersion have no case there, so an item
	 * with either of them sends no request.
	 */
	enum WebMethod{
		Unknown,
		GetBoardState,
		PeekAvailableBoards,
		Join,
		PositionAndShootStriker,
		ArrangeForOpeningShot,
		StrokeCompleted, 
		SetNextPlayer,
		AbandonBoard,
		TerminateThread,
		SetRackConfig,
		GetLatestVersion,
		SetCalledObjects,
		SendChatMsg,
		EnableChat,
		ConcedeFrame,
		AcknowledgeConceding
	}
	
	/**
	 * One queued request: params holds the string values in the order its handler reads them, and
	 * retryCount, 10 by default, is used only when retryOnError is set.
	 */
	class WorkItem
	{
		String[] params = null;
		WebMethod curMethod = WebMethod.Unknown;
		boolean retryOnError = false;
		int retryCount = 10;
		SvrReturnCode retCode = SvrReturnCode.SUCCESS;
	}
	
	/**
	 * One chat entry; playerID is this client's own ID for sent messages and the sender index for
	 * received ones.
	 */
	public class ChatMsg {
		public String from; 
		public String msg;
		public Date msgTS;
		public int playerID;
	}
}
