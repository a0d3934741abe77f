/*
 * Builds the help menu: an About row, an optional language row, the help items from resources and,
 * when Settings.slender is set, a purchase row. Taps are routed by position to About, the language
 * dialog, numbered help pages, the agreement and chat terms screens, or the store. The language
 * dialog and UpdateLanguage share one index scheme, where 0 means system default and 1 to 12 are
 * fixed locale codes. After a change the rows are rebuilt and result code 8 is set for the caller.
 */
package com.kb.Carrom3D.Help;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.GenericRowAdapter;
import com.kb.Carrom3D.Settings.IconRow;
import com.kb.Carrom3D.Settings.Settings;

public class HelpActivity extends KBActivity {

	protected AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent();
			// helpStartPos is the position of the first help item, which moves one row down when
			// the language row is shown.
			int helpStartPos = showLanguageOption ? 2 : 1;

			if(0 == position) {
				intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Help.About");
				startActivity(intent);
			}
			else if((1 == position) && showLanguageOption) {
				ShowLanguageSelectionDialog();
			}
			else {
				// Example with the language row shown: helpStartPos is 2, so position 5 opens help
				// page 3, and positions 2 to 8 cover help pages 0 to 6.
				if (position <= (helpStartPos+6)) {
					// help
					intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Help.WebViewActivity");
					intent.putExtra("helpidx", position - helpStartPos);
				}
				else if (position == (helpStartPos+7)) {
					// other menu
					intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Help.Eula");
					// The agreement and chat terms screens are opened read-only here, with their
					// accept buttons hidden.
					intent.putExtra("com.kb.Carrom3D.EulaButton", false);
				}
				else if (position == (helpStartPos+8)) {
					// other menu
					intent.setClassName("com.kb.Carrom3D", "com.kb.Carrom3D.Help.ChatTerms");
					intent.putExtra("com.kb.Carrom3D.ChatButtons", false);
				}
				else if (position == (helpStartPos+9)) {
					// other menu
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=pname:com.kb.Carrom3DFull"));
				}

				startActivity(intent);
			}
		}
	};

	/**
	 * Set once in onCreate from the ShowLanguageSelection extra, and false when there are no
	 * extras. It shifts every position in both the row list and the click handler.
	 */
	private boolean showLanguageOption = false;
	IconRow[] icons = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Settings.SetLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		((GlobalState)getApplication()).sendScreenHit("Help Activity");

		Bundle b = getIntent().getExtras();
		showLanguageOption = (b == null) ? false :
			b.getBoolean("com.kb.Carrom3D.ShowLanguageSelection");

		createRows();
		ListView lv = (ListView)findViewById(R.id.ListView01);

		lv.setAdapter(new GenericRowAdapter(this, icons, null));
		lv.setOnItemClickListener(listItemClick);

		LoadBannerAd();
	}

	void ShowLanguageSelectionDialog() {
		String currentLanguage = Settings.GetSavedLocale(this);

		// Codes are compared ignoring case. A code not listed here also leaves index 0, which
		// selects the system default entry.
		int curLangIdx = 0;
		if((currentLanguage == null) || currentLanguage.isEmpty() || currentLanguage.equalsIgnoreCase("default"))
			curLangIdx = 0;
		else if(currentLanguage.equalsIgnoreCase("en"))
			curLangIdx = 1;
		else if(currentLanguage.equalsIgnoreCase("fr"))
			curLangIdx = 2;
		else if(currentLanguage.equalsIgnoreCase("de"))
			curLangIdx = 3;
		else if(currentLanguage.equalsIgnoreCase("it"))
			curLangIdx = 4;
		else if(currentLanguage.equalsIgnoreCase("ru"))
			curLangIdx = 5;
		else if(currentLanguage.equalsIgnoreCase("ja"))
			curLangIdx = 6;
		else if(currentLanguage.equalsIgnoreCase("pt_br"))
			curLangIdx = 7;
		else if(currentLanguage.equalsIgnoreCase("nl"))
			curLangIdx = 8;
		else if(currentLanguage.equalsIgnoreCase("pl"))
			curLangIdx = 9;
		else if(currentLanguage.equalsIgnoreCase("es"))
			curLangIdx = 10;
		else if(currentLanguage.equalsIgnoreCase("ko"))
			curLangIdx = 11;
		else if(currentLanguage.equalsIgnoreCase("zh_cn"))
			curLangIdx = 12;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.changeLang);

		String[] arr = getResources().getStringArray(R.array.supportedLangs);
		// Prepends the system default label, so dialog index k+1 is supportedLangs[k]. The order
		// of supportedLangs has to match the codes in this method and in UpdateLanguage.
		String[] arr2 = new String[arr.length+1];
		arr2[0] = getResources().getString(R.string.sysdef);
		for(int i = 0; i < arr.length; i++)
			arr2[i+1] = arr[i];

		builder.setSingleChoiceItems(arr2, curLangIdx, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				UpdateLanguage(item);
			}
		});
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
									        }
								   });
		alert.show();
	}

	/**
	 * Item 0 and any index above 12 save "default".
	 */
	void UpdateLanguage(int item) {
		switch(item) {
			case 1:
				Settings.ChangeLanguage(this, "en");
				break;

			case 2:
				Settings.ChangeLanguage(this, "fr");
				break;

			case 3:
				Settings.ChangeLanguage(this, "de");
				break;

			case 4:
				Settings.ChangeLanguage(this, "it");
				break;

			case 5:
				Settings.ChangeLanguage(this, "ru");
				break;

			case 6:
				Settings.ChangeLanguage(this, "ja");
				break;

			case 7:
				Settings.ChangeLanguage(this, "pt_br");
				break;

			case 8:
				Settings.ChangeLanguage(this, "nl");
				break;

			case 9:
				Settings.ChangeLanguage(this, "pl");
				break;

			case 10:
				Settings.ChangeLanguage(this, "es");
				break;

			case 11:
				Settings.ChangeLanguage(this, "ko");
				break;

			case 12:
				Settings.ChangeLanguage(this, "zh_cn");
				break;

			case 0:
			default:
				Settings.ChangeLanguage(this, "default");
				break;
		}

		// Rows are rebuilt from resources and a fresh adapter is set, so the list picks up strings
		// loaded after the language change.
		createRows();
		ListView lv = (ListView)findViewById(R.id.ListView01);

		lv.setAdapter(new GenericRowAdapter(this, icons, null));

		// Result code 8 tells the launching screen that the language was changed while help was
		// open.
		setResult(8);

		((GlobalState)getApplication()).sendEvent(new HitBuilders.EventBuilder().
			    setCategory("General").
			    setAction("Change Language"));
	}

	void createRows() {
		String[] list = getResources().getStringArray(R.array.helpItems);
		int len = list.length;
		// Example: 9 help items with the language row and slender set give 9 + 2 + 1 = 12 rows;
		// with neither option the list has 10 rows.
		icons = new IconRow[len + (showLanguageOption ? 2 : 1) + (!Settings.slender ? 0 : 1)];

		int i = 0;
		icons[i++] = new IconRow(R.drawable.about, getResources().getString(R.string.about));

		if(showLanguageOption)
			icons[i++] = new IconRow(R.drawable.earth, getResources().getString(R.string.changeLang));

		// The click handler's fixed offsets from helpStartPos depend on this order and count of
		// rows.
		for(int k = 0; k < len; k++, i++)
			icons[i] = new IconRow(R.drawable.arrowr, list[k]);

		if(Settings.slender)
			icons[i] = new IconRow(R.drawable.shopping, getResources().getString(R.string.purchase_pbp));
	}
}
