/*
 * Settings screen that lists physics and view tuning values, opens a slider or choice dialog when
 * a row is tapped, and writes the chosen value straight into static Settings fields. createRows
 * builds the rows array that holds each row's display text. List positions, rows indices and the
 * childIdx passed to UpdateValue all use the same numbering, so adding or moving a row means
 * changing the click switch, createRows and the restore list together. Slider dialogs update
 * Settings while the thumb moves and refresh the list row when dismissed, and onPause marks the
 * settings as modified.
 */
package com.kb.Carrom3D.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;

public class PhysicsSettings extends KBActivity {
	/**
	 * Identifies which setting a slider edits. It is stored as the tag of the slider's value
	 * TextView and read back in the progress listener and in UpdateValue.
	 */
	static	enum	SliderID	{	StkrFric, CoinFric, RollFric, CoefRest,
								MassRatio, PoolMassRatio, PoolCushRest, PoolCushComprFactor, PoolSlidingFric,
								fieldOfView, touchSensitivity };

	protected AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v,
		        int position, long id) {
		    // Positions match rows indices from createRows: 0 is the collision-vector choice, 1
		    // the elastic-shots checkbox, 2 to 12 are sliders, and 13 restores defaults. The last
		    // number passed to a slider is its top value; rows 11 and 12 also give a minimum, a
		    // step count for the bar and a display format.
		    switch(position)
		    {
			    case	0:	{	ShowSelectionDialog(getString(R.string.Settings_Phy_CollVec), R.array.collVector,
				    					Settings.eCollisionVector.getVec(), 0);	
			    	}
			    	break;
					
			    case	1:	{
							// The checkbox row's view holder comes from the tapped view's tag. If
							// there is none, the tap is ignored and neither the row model nor
							// Settings.elasticShots changes.
							GenericRowAdapter.ChkRowViewHolder	holder = (GenericRowAdapter.ChkRowViewHolder)(v.getTag());
							if	(holder!=null)	{	holder.toggle();
													((ChkRow)rows[1]).checked = Settings.elasticShots = holder.checked;	
												} 
						}
						break;

			    case	2:	{	ShowSliderDialog(R.string.Settings_Phy_Stkrfric, 2, SliderID.StkrFric, 
			    							Settings.strikerFric, 0.5f);
			    	}		
			    	break;
	
			    case	3:	{	ShowSliderDialog(R.string.Settings_Phy_Coinfric, 3, SliderID.CoinFric, 
			    							Settings.coinFric, 0.5f);
			    	}		
			    	break;
	
			    case	4:	{	ShowSliderDialog(R.string.Settings_Phy_Rollfric, 4, SliderID.RollFric,
			    							Settings.rollingFric, 0.075f);
			    	}		
			    	break;
	
			    case	5:	{	ShowSliderDialog(R.string.Settings_Phy_resti, 5, SliderID.CoefRest,
			    							Settings.restitution, 1f);
			    	}		
			    	break;

			    case	6:	{	ShowSliderDialog(R.string.Settings_Phy_massRatio, 6, SliderID.MassRatio,
			    							Settings.strikerCoinMassRatio, 5f);
			    	}		
			    	break;

			    case	7:	{	ShowSliderDialog(R.string.Settings_Phy_poolMassRatio, 7, SliderID.PoolMassRatio,
			    							Settings.poolCueMassRatio, 5f);
			    	}		
			    	break;

			    case	8:	{	ShowSliderDialog(R.string.Settings_Phy_poolCushResti, 8, SliderID.PoolCushRest,
			    							Settings.poolCushRest, 1f);
			    	}		
			    	break;

			    case	9:	{	ShowSliderDialog(R.string.Settings_Phy_poolCushCompr, 9, SliderID.PoolCushComprFactor,
			    							Settings.poolCushComprFactor, 0.4f);
			    	}		
			    	break;

			    case	10:	{	ShowSliderDialog(R.string.Settings_Phy_poolSlidingFric, 10, SliderID.PoolSlidingFric,
			    							Settings.poolSlidingFric, 0.5f);
			    	}		
			    	break;

			    case	11:	{	ShowSliderDialog(R.string.Settings_Phy_fieldOfView, 11, SliderID.fieldOfView,
								Settings.fieldOfView, 30f, 6f, 24, "%.1f degrees");
			    	}		
			    	break;

    			case	12:	{	ShowSliderDialog(R.string.Settings_Phy_touchSensitivity, 12, SliderID.touchSensitivity,
								Settings.touchSensitivity, 2f, 0f, 20, "%.1f");
			    	}		
			    	break;
					
			    case	13:	{	RestoreDefaults(); }		
			    	break;
			}
		}
	};
	
	private SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
	    public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromTouch )	{	if	(fromTouch)	{
										TextView	tv = (TextView)seekBar.getTag();
										SliderID	tag = (SliderID)tv.getTag();
	    								switch( tag )	{
	    									case	StkrFric:
	    										// Each case maps progress back linearly with the
	    										// same top value the dialog used. With the default
	    										// bar maximum of 100 and a top of 0.5, progress 16
	    										// gives 16 * 0.5 / 100 = 0.08. The label is
	    										// rewritten in the same format as the list row.
	    										Settings.strikerFric = (float)progress * 0.5f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.strikerFric));
	    										break;
	    									case	CoinFric:
	    										// Coin friction also sets crokFric to the same
	    										// value.
	    										Settings.crokFric = Settings.coinFric = (float)progress * 0.5f /
	    																		(float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.coinFric));
	    										break;
	    									case	RollFric:
	    										Settings.rollingFric = (float)progress * 0.075f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.rollingFric));
	    										break;
	    									case	CoefRest:
	    										Settings.restitution = (float)progress * 1f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.restitution));
	    										break;
	    									case	MassRatio:
	    										Settings.strikerCoinMassRatio = (float)progress * 5f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.strikerCoinMassRatio));
	    										break;
	    									case	PoolMassRatio:
	    										Settings.poolCueMassRatio = (float)progress * 5f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.poolCueMassRatio));
	    										break;
	    									case	PoolCushRest:
	    										Settings.poolCushRest = (float)progress * 1f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.poolCushRest));
	    										break;
	    									case	PoolCushComprFactor:
	    										Settings.poolCushComprFactor = (float)progress * 0.4f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.poolCushComprFactor));
	    										break;
	    									case	PoolSlidingFric:
	    										Settings.poolSlidingFric = (float)progress * 0.5f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.03f", Settings.poolSlidingFric));
	    										break;
	    									case	fieldOfView:
	    										// Field of view runs from 6 to 30 degrees over a
	    										// 24-step bar, so each step is one degree: progress
	    										// 11 gives 6 + 11 * 24 / 24 = 17.
	    										Settings.fieldOfView = 6f + (float)progress * 24f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.1f degrees", Settings.fieldOfView));
	    										break;
	    									case	touchSensitivity:
	    										// Touch sensitivity uses a 20-step bar up to 2, so
	    										// each step is 0.1.
	    										Settings.touchSensitivity = (float)progress * 2f / (float)seekBar.getMax();
	    										tv.setText(String.format("%.1f", Settings.touchSensitivity));
	    										break;
	    								}
	    							}
	                            }
	
	    public void onStartTrackingTouch(SeekBar seekBar)	{  }
	
	    public void onStopTrackingTouch(SeekBar seekBar)	{  }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
	    super.onCreate(savedInstanceState);
	    
	    Settings.SetLocale(this);
	    
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			        
		setContentView(R.layout.main);

		// Rows must exist before the adapter below is built from them.
		createRows();
		
		((GlobalState)getApplication()).sendScreenHit("Physical Settings");

		ListView	lv = (ListView)findViewById(R.id.ListView01);
			        
		lv.setAdapter(new GenericRowAdapter(this, rows, null));
				
        lv.setOnItemClickListener(listItemClick);
        
        LoadBannerAd();
	}
	
	protected void onPause()	{
		super.onPause();

		// Marks the settings as modified every time this screen pauses, whether or not a value
		// changed. The Settings fields themselves were already written while the user edited them.
		Settings.settingsModified = true;
	}
	
	private	void		ShowSliderDialog(int titleID, final int idx, SliderID tag, 
	        						  float value, float maxValue)	{
        // Uses a minimum of 0 and shows three decimals. Passing -1 skips setMax, so the seek bar
        // keeps its own maximum.
        ShowSliderDialog(titleID, idx, tag, value, maxValue, 0f, -1, "%.03f");
	}
	
	private	void		ShowSliderDialog(int titleID, final int idx, SliderID tag, 
										 float value, float maxValue, float minValue, int seekBarMax, String format)	{
		// Builds a dialog around the slider layout. The SeekBar's tag points to the value
		// TextView, so the shared listener can find both the label and the SliderID.
		View layout = getLayoutInflater().inflate(R.layout.slider, null);
		
		TextView		text = (TextView)layout.findViewById(R.id.TextView01);

		text.setText(String.format(format, value));
		SeekBar			sb = (SeekBar)layout.findViewById(R.id.SeekBar01);
		
		sb.setTag(text);
		// Only a positive seekBarMax replaces the bar's maximum, and it is set before the progress
		// so the progress is scaled to the right range. For striker friction at 0.08 with the
		// default maximum of 100, progress is (int)(0.08 * 100 / 0.5) = 16. The cast truncates, so
		// a value between steps starts at the step below.
		if	(seekBarMax>0)	{	sb.setMax(seekBarMax);  }
		text.setTag(tag);

// The progress is actually offset by minValue
		
		sb.setProgress( (int)((value-minValue) * (float)sb.getMax() / (float)(maxValue-minValue)) );
		// The listener is attached after the starting progress is set, so that initial position
		// never reaches it.
		sb.setOnSeekBarChangeListener(seekBarChange);
		
		AlertDialog.Builder		builder = new AlertDialog.Builder(this);
		 
		builder.setTitle(titleID);
		builder.setView(layout);

		final	AlertDialog		alert = builder.create();

		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    // However the dialog closes, the list row is refreshed from the Settings field the
		    // slider wrote, so it shows the last dragged value.
		    public void onDismiss(DialogInterface dialog) 	{	UpdateValue(idx, tag);  }
		});
		alert.show();
	}
	
	private	void		RestoreDefaults()	{
	    AlertDialog.Builder	db = new AlertDialog.Builder(this);

	    // The dialog can close only through OK or Cancel, and Cancel changes nothing.
	    db.setCancelable(false);
	    db.setTitle(R.string.Settings_Phy_Restore);
	    db.setMessage(R.string.restore_msg);
	    
	    db.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()    {
	            public void onClick(DialogInterface dialog, int which) {
	            	// OK writes the default values, then refreshes the slider rows' text from
	            	// Settings.
	            	Settings.strikerFric = 0.08f;
	            	Settings.coinFric = 0.12f;
	            	Settings.rollingFric = 0.009f;
	            	Settings.restitution = 0.92f;
	            	Settings.strikerCoinMassRatio = 1.8f;

	            	Settings.poolCueMassRatio = 1f;
	            	Settings.poolCushRest = 0.75f;
	            	Settings.poolCushComprFactor = 0.1f;
	            	Settings.poolSlidingFric = 0.2f;

	            	Settings.fieldOfView = 17f;

	            	UpdateValue(2, SliderID.StkrFric);
	            	UpdateValue(3, SliderID.CoinFric);
	            	UpdateValue(4, SliderID.RollFric);
	            	UpdateValue(5, SliderID.CoefRest);
	            	UpdateValue(6, SliderID.MassRatio);

	            	UpdateValue(7, SliderID.PoolMassRatio);
	            	UpdateValue(8, SliderID.PoolCushRest);
	            	UpdateValue(9, SliderID.PoolCushComprFactor);
	            	UpdateValue(10, SliderID.PoolSlidingFric);
        	
	            	UpdateValue(11, SliderID.fieldOfView);
	            	UpdateValue(12, SliderID.touchSensitivity);
	            }
	        }
	    );

	    db.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()    {
	            public void onClick(DialogInterface dialog, int which) {  }
	        }
	    );

	    // Any exception from creating or showing the dialog is caught and ignored, which leaves
	    // the settings untouched.
	    try	{
		    AlertDialog			dlg = db.create();
		    
		    dlg.show();
	    }	catch(Exception e)	{   }
	}

	/**
	 * Reads the setting named by tag and formats it the way createRows does. It stores the text in
	 * the row object at childIdx and, if that row's view is on screen, sets its second text line
	 * too.
	 */
	void		UpdateValue(int childIdx, SliderID tag)		{
		float	value = 0f;
		String	fmt = "%.03f";
		
		switch ( tag )	{
			case	StkrFric:			value = Settings.strikerFric;  break;
			case	CoinFric:			value = Settings.coinFric;  break;
			case	RollFric:			value = Settings.rollingFric;  break;
			case	CoefRest:			value = Settings.restitution;  break;
			case	MassRatio:			value = Settings.strikerCoinMassRatio;  break;

			case	PoolMassRatio:			value = Settings.poolCueMassRatio;  break;
			case	PoolCushRest:			value = Settings.poolCushRest;  break;
			case	PoolCushComprFactor:	value = Settings.poolCushComprFactor;  break;
			case	PoolSlidingFric:		value = Settings.poolSlidingFric;  break;

			case	fieldOfView:		value = Settings.fieldOfView;
										fmt = "%.1f degrees";
										break;

			case	touchSensitivity:	value = Settings.touchSensitivity;
										fmt = "%.1f";
										break;
		}
			
	    ((IconRow)(rows[childIdx])).text02 = String.format(fmt, value);
	
	    ListView	v = (ListView)findViewById(R.id.ListView01);
	    GenericRowAdapter.IconRowViewHolder	h = null;

	    // List children are numbered from the first visible row, so the position is shifted. For a
	    // row scrolled out of view, the missing child or wrong holder type throws, the exception
	    // is caught, and only the stored row text changes.
	    View	w = v.getChildAt(childIdx - v.getFirstVisiblePosition());
	    
	    try	{	h = (GenericRowAdapter.IconRowViewHolder)(w.getTag());  }
	    catch(Exception e)	{	h = null;  }
	    
	    if	(h!=null)		{	h.text02.setText(String.format(fmt, value));  }
	}
	
	/**
	 * Shows a single-choice list from a string array with selectedIdx checked. Each tap applies
	 * the choice at once through UpdateSetting, and dismissing the dialog refreshes the visible
	 * row through the int overload of UpdateValue.
	 */
	void		ShowSelectionDialog(String title, int arrayID, int selectedIdx, final int listPos)	{
		AlertDialog.Builder		builder = new AlertDialog.Builder(this);
		 
		builder.setTitle(title);
		builder.setSingleChoiceItems(arrayID, selectedIdx, new DialogInterface.OnClickListener()	{
		    public void onClick(DialogInterface dialog, int item) 	{  UpdateSetting(listPos, item);  }
		});

		final	AlertDialog		alert = builder.create();

		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    public void onDismiss(DialogInterface dialog) 	{	UpdateValue(listPos, arrayID);  }
		});
		alert.show();
	}
	
	/**
	 * Only position 0 is handled. The tapped item index becomes the collision vector, and the row
	 * text is taken from the same string array at the vector's index.
	 */
	void		UpdateSetting(int position, int item)	{
		switch ( position )	{
			case	0:
					Settings.eCollisionVector = Settings.CollisionVector.fromVec(item);
					((IconRow)(rows[0])).text02  = getResources().getStringArray(R.array.collVector)
																	[Settings.eCollisionVector.getVec()];	
					break;
		}
	}
	
	/**
	 * Sets the visible row's second text from the string array. Any position other than 0 leaves
	 * arrayIdx at -1 and does nothing.
	 */
	void		UpdateValue(int position, int arrayID)		{
	    int		arrayIdx = -1;
	    
	    switch (position)	{
	    	case	0:		arrayIdx = Settings.eCollisionVector.getVec();  break;
	    }

	    if (arrayIdx != -1)		{
	        ListView	v = (ListView)findViewById(R.id.ListView01);
	        View		w = v.getChildAt(position - v.getFirstVisiblePosition());
	        GenericRowAdapter.IconRowViewHolder	h =
	                (GenericRowAdapter.IconRowViewHolder)(w.getTag());
	        String[]	arr = getResources().getStringArray(arrayID);
	        
	        h.text02.setText(arr[arrayIdx]);
	    }
	}
	
	/**
	 * Row models for the list, aligned by index with list positions. It holds both IconRow and
	 * ChkRow objects, hence Object[].
	 */
	Object[]	rows = null;

	/**
	 * Builds the fourteen rows with current values in the same formats the slider listener and
	 * UpdateValue use, so a row reads the same whether its text came from here or from an edit.
	 */
	void		createRows()	{
		Resources	res = getResources();
		
		rows = new Object[14];

		rows[0] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_CollVec),
						res.getStringArray(R.array.collVector)[Settings.eCollisionVector.getVec()]);
		rows[1] = new ChkRow( Settings.elasticShots, R.string.Settings_Phy_ElastShots);
		rows[2] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_Stkrfric), 
						String.format("%.03f", Settings.strikerFric));
		rows[3] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_Coinfric), 
						String.format("%.03f", Settings.coinFric));
		rows[4] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_Rollfric), 
						String.format("%.03f", Settings.rollingFric));
		rows[5] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_resti), 
						String.format("%.03f", Settings.restitution));
		rows[6] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_massRatio), 
						String.format("%.03f", Settings.strikerCoinMassRatio));

		rows[7] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_poolMassRatio), 
					String.format("%.03f", Settings.poolCueMassRatio));
		rows[8] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_poolCushResti), 
					String.format("%.03f", Settings.poolCushRest));
		rows[9] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_poolCushCompr), 
					String.format("%.03f", Settings.poolCushComprFactor));
		rows[10] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_poolSlidingFric), 
					String.format("%.03f", Settings.poolSlidingFric));

		rows[11] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_fieldOfView), 
					String.format("%.1f degrees", Settings.fieldOfView));
		rows[12] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Phy_touchSensitivity), 
					String.format("%.1f", Settings.touchSensitivity));

		rows[13] = new IconRow(R.drawable.restart, getString(R.string.Settings_Phy_Restore),
									getString(R.string.Settings_Phy_RestoreDesc));
	}
}
