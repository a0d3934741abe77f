/*
 * Top-level settings menu. createRows fills icons from two parallel string arrays and the list
 * shows them. Tapping one of the first four rows starts the matching settings activity by class
 * name, and taps on any further position do nothing.
 */
package com.kb.Carrom3D.Settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.R;

public class SettingsActivity extends KBActivity {
    protected AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
			// Positions 0 to 3 open physics, general, display and game-server settings. Row labels
			// come from the SettingsList array, so its order must match these positions.
			if	(position==0)	{
				Intent intent = new Intent();
				
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Settings.PhysicsSettings");
				startActivity(intent);
			}	else if	(position==1)	{
				Intent	intent = new Intent();
				
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Settings.GeneralSettings");
				startActivity(intent);
			}	else if	(position==2)	{
				Intent	intent = new Intent();
				
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Settings.DisplaySettings");
				startActivity(intent);
			}	else if	(position==3)	{
				Intent	intent = new Intent();
				
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Settings.GameServerSettings");
				startActivity(intent);
			}
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
	    Settings.SetLocale(this);
        
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.main);
        
        createRows();

		ListView	lv = (ListView)findViewById(R.id.ListView01);
			        
		lv.setAdapter(new GenericRowAdapter(this, icons, null));
				
        lv.setOnItemClickListener(listItemClick);

        LoadBannerAd();
	}
       
	IconRow[]	icons = null;
	
	void	createRows()	{
		Resources	res = getResources();
		
		String[]	list = res.getStringArray(R.array.SettingsList);
		String[]	listDesc = res.getStringArray(R.array.SettingsDescList);
		// The row count follows the label array. The description array is read at the same index,
		// so it needs at least as many entries.
		int			len = list.length;
		
		icons = new IconRow[len];
		
		for	(int	i=0;  i<len;  i++)	{
			icons[i] = new IconRow(R.drawable.arrowr, list[i], listDesc[i]);
		}
	}
	
}
