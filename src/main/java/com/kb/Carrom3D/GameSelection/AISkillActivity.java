/*
 * Shows a full-screen list of AI skill levels, one row per entry of the skillLevel string array.
 * Tapping a row stores the matching level in the static Settings.eAPSkillLevel and reopens
 * ActivityMain with an extra flag so it starts a game. createRows must fill icons before the
 * adapter is built.
 */
package com.kb.Carrom3D.GameSelection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.GenericRowAdapter;
import com.kb.Carrom3D.Settings.IconRow;
import com.kb.Carrom3D.Settings.Settings;
import com.kb.Carrom3D.Settings.Settings.APSkill;

public class AISkillActivity extends KBActivity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Settings.SetLocale(this);

		// Window features have to be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.main);
	    // Must come before the adapter is created, since it fills icons, which starts out null.
	    createRows();

	    ((GlobalState)getApplication()).sendScreenHit("Choose AI Skill");

	    ListView lv = (ListView) this.findViewById(R.id.ListView01);
	    lv.setAdapter(new GenericRowAdapter(this, icons ,null)); 
	    lv.setOnItemClickListener(listItemClick);
	    LoadBannerAd();
	}

	protected OnItemClickListener listItemClick = new OnItemClickListener() 
	{
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    	{  
    		// Position follows the row order of the skillLevel array; position 1 and any
    		// unexpected position, for example 7, fall to AP_VETERAN.
    		switch(position)
    		{
    		case 0:
    			Settings.eAPSkillLevel = APSkill.AP_FLAWLESS;
    			break;
    		case 1:
    		default:
    			Settings.eAPSkillLevel = APSkill.AP_VETERAN;
    			break;
    		case 2:
    			Settings.eAPSkillLevel = APSkill.AP_GRADUATE;
    			break;
    		case 3:
    			Settings.eAPSkillLevel = APSkill.AP_ROOKIE;
    			break;
    		}
    		StartGameAndClose();
    	}
    };
    
    void StartGameAndClose()
    {
        Intent intent = new Intent();
        // CLEAR_TOP with SINGLE_TOP reuses a running ActivityMain and finishes the activities
        // above it, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.ActivityMain");
        intent.putExtra("com.kb.Carrom3D.popAllAndStartGame", true);
        startActivity(intent);
    }
    
    IconRow[] icons = null;
    void createRows()
    {
    	String[] list = getResources().getStringArray(R.array.skillLevel);
    	icons = new IconRow[list.length];
    	for(int i = 0; i < list.length; i++)
    	{
    		icons[i] = new IconRow(R.drawable.aiplay, list[i]);
    	}
    }
}
