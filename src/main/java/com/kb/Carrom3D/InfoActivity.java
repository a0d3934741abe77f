/*
 * Shows a full-screen information page for the current game: its name, icon and opponent type from
 * GameSelection. For Network or Facebook play, it also shows the remote player's name and device
 * family, read from the game server client's board. Any missing piece falls back to a placeholder
 * or hides the related views, and a banner ad is loaded last.
 */
package com.kb.Carrom3D;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.Settings.Settings;

public class InfoActivity extends KBActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        Settings.SetLocale(this);
        // Android requires window features to be requested before setContentView, so these calls
        // come before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);            
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gameinfo);
        
        GlobalState  state = (GlobalState)getApplication();
        state.sendScreenHit("Info Activity");
        
        TextView gameType = (TextView)findViewById(R.id.GameType);
        int textID = GameSelection.GameNameResId();
        // An id of -1 is shown as a literal "Unknown" instead of being looked up.
        String gameName = (textID == -1) ? ("Unknown") : (getResources().getString(textID));
        gameType.setText(gameName);
        
        ImageView img = (ImageView)findViewById(R.id.GameIcon);
        
        int resID = GameSelection.GameIconResId();
        // Falls back to the help drawable when no icon id is given.
        resID = (resID == -1) ? (R.drawable.help) : (resID);
        
        img.setImageResource(resID);
        
        TextView opponentName = (TextView)findViewById(R.id.OpponentName);
        
        textID = GameSelection.OpponentType();
        String opponent = (textID == -1) ? ("Unknown") : (getResources().getString(textID));
        
        opponentName.setText(opponent);
        
        TextView player = (TextView)findViewById(R.id.PlayerName);
        TextView device = (TextView)findViewById(R.id.Device);
        String playerNameStr = null;
        String deviceStr = null;
        
        try
   		{    
            if ((GameSelection.opponent == GameSelection.Opponent.Network) || (GameSelection.opponent == GameSelection.Opponent.Facebook))
            {
      		   // Each link in the chain is checked, so an unconnected game leaves both strings
      		   // null.
      		   if ((GLView.renderer != null) && 
      	               (GLView.renderer.board != null) &&
      	               (GameBoard.gsvrClient != null) &&
      	               (GameBoard.gsvrClient.virtualBoard != null))
        				{
      	            // With two players, the opponent is the other index: myPlayerID 0 gives 1, and
      	            // any other value gives 0.
      	            int oppID = (GameBoard.gsvrClient.myPlayerID == 0) ? (1) : (0);
      	            playerNameStr = new String (GameBoard.gsvrClient.virtualBoard.players[oppID].name);
      	            deviceStr = new String(GameBoard.gsvrClient.virtualBoard.players[oppID].version);
        		    }
            }
   		}
   		catch(Exception e)       
   		{      
   			// no-op
   			;
   		} 
        
        if ((playerNameStr != null) && (deviceStr != null))
        {
        player.setText(playerNameStr);
        // Only the first letter of the version string is checked. Any other prefix leaves the
        // device text as the layout defines it.
        if (deviceStr.startsWith("I"))
        	device.setText("(on iPhone/iPad)");
        else if (deviceStr.startsWith("A"))
        	device.setText("(on Android)");
        }
        else
        {
        	player.setVisibility(View.GONE);
        	device.setVisibility(View.GONE);
        }
        
        LoadBannerAd();
    }
}
