/*
 * Shows the general game settings as an 18-row list and writes each change straight into the
 * static fields of Settings. createRows builds the row models from the current Settings values,
 * and GenericRowAdapter draws them in the ListView. listItemClick dispatches on the tapped
 * position. Positions 0–7 open a single-choice dialog: UpdateSetting applies each pick to Settings
 * and to the row model, and UpdateValue redraws the visible row's subtitle when the dialog closes.
 * Positions 8–17 flip a check box in place. onPause flags the settings as modified.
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

import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;

public class GeneralSettings extends KBActivity {

    /**
     * Positions here must match the indices used in createRows. Cases 0–7 pass the current index
     * from Settings as the preselected dialog item. Cases 8–17 flip a boolean; for example,
     * tapping position 9 turns enablePanMode from false to true and redraws its box. Positions
     * outside 0–17 fall through the switch and do nothing.
     */
    protected AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            switch (position) {
            case 0:
                ShowSelectionDialog(R.string.Settings_Gen_Skill, R.array.skillLevel, Settings.eAPSkillLevel.getSkill(), position);
                break;
            case 1:
                ShowSelectionDialog(R.string.Settings_Gen_Scenery, R.array.scenery, Settings.eScenery.getScenery(), position);
                break;
            case 2:
                ShowSelectionDialog(R.string.Settings_Gen_MeshComplexity, R.array.meshcomplexity, Settings.eMeshComplexity.getMeshComplexity(), position);
                break;
            case 3:
                ShowSelectionDialog(R.string.Settings_Gen_RenderQuality, R.array.renderQuality, Settings.eGamePieceRenderQuality.getGamePieceRenderQuality(), position);
                break;
            case 4:
                ShowSelectionDialog(R.string.Settings_Gen_ShootOption, R.array.shootOption, Settings.eShootOption.getOption(), position);
                break;
            case 5:
                ShowSelectionDialog(R.string.Settings_Gen_UIControlsSize, R.array.controlsSize, Settings.eUIControlsSize.getUIControlsSize(), position);
                break;
            case 6:
                ShowSelectionDialog(R.string.Settings_Gen_ScorePanelMode, R.array.scorePanelModes, Settings.eScorePanelMode.getScorePanelMode(), position);
                break;
            case 7:
                ShowSelectionDialog(R.string.Settings_Gen_GameControlsLayout, R.array.gameControlsLayouts, Settings.eGameControlsLayout.getGameControlsLayout(), position);
                break;
            case 8:{
                // Sounds check box row
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                // The tag is the ChkRowViewHolder that GenericRowAdapter.getViewChkRow attached to
                // this view. toggle flips both its image and its own flag. The new flag is then
                // copied into Settings and into the row model, so a later getView for this
                // position draws the same state instead of the value the row was created with. The
                // same pattern repeats for each check box row below.
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.enableSounds = hdlr.checked();
                }
            }
                break;
            case 9:{
                // Pan mode check box row
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.enablePanMode = hdlr.checked();
                }
            }
                break;
            case 10:
            {
                // Use VBOs check box row
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.useVBOs = hdlr.checked();
                }
            }
                break;
            case 11:
            {
                // Prevent sleep check box row
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.preventSleep = hdlr.checked();
                }
            }
                break;
            case 12:
            {
                // Use GLFinish check box row
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.useGlFinish = hdlr.checked();
                }
            }
                break;
            case 13:
            {
                // Use TrueColor check box row
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.trueColorRendering = hdlr.checked();
                }
            }
                break;
            case 14:
            {
                // Reset free looking camera check box row
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.resetFreeViewCamera = hdlr.checked();
                }
            }
                break;
            case 15:
            {
                // Enable scorerpanel hiding
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.enableScorePanelHiding = hdlr.checked();
                }
            }
                break;
            case 16:
            {
                // Enable cue multi finger touch
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.enableCueMultiTouch = hdlr.checked();
                }
            }
                break;
            case 17:
            {
                // Enable concede option for AI
                GenericRowAdapter.ChkRowViewHolder hdlr = (GenericRowAdapter.ChkRowViewHolder) view.getTag();
                if (hdlr != null) {
                    hdlr.toggle();
                    ((ChkRow) rows[position]).checked = Settings.AIMayConcede = hdlr.checked();
                }
            }
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and createRows, which are the first steps here that load
        // layout and string resources.
        Settings.SetLocale(this);
        // Android requires window features to be requested before setContentView; calling it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Must run before the adapter is built, because the adapter keeps this same array. Later
        // writes to rows[i] in the click handlers are therefore what getView reads when it redraws
        // a position.
        createRows();
        ((GlobalState) this.getApplication()).sendScreenHit("General Settings");
        ListView lst = (ListView) findViewById(R.id.ListView01);
        // No per-view click listener is passed; all taps reach listItemClick through the ListView
        // instead.
        lst.setAdapter(new GenericRowAdapter(this, rows, null));
        lst.setOnItemClickListener(listItemClick);
        LoadBannerAd();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Set on every pause, whether or not any value was changed. Whatever reads this flag sees
        // each visit to this screen as a change.
        Settings.settingsModified = true;
    }

    String _S(int resid) {
        return getResources().getString(resid);
    }
    
    /**
     * titleID is the dialog title, arrayID the string-array of choices, set the index to show as
     * checked, and listPos the list row being edited. A single-choice list does not close the
     * dialog on a tap, so each tap is applied at once through UpdateSetting. The visible row is
     * refreshed only when the dialog is dismissed.
     */
    void ShowSelectionDialog(int titleID, final int arrayID, int set, final int listPos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleID);
        builder.setSingleChoiceItems(arrayID, set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // item is the zero-based index of the tapped entry in arrayID, the same index
                // space that the Settings converters take.
                UpdateSetting(listPos, item);
            }
        });
        AlertDialog alert = builder.create();
        // Changing the row model alone does not redraw the list, because notifyDataSetChanged is
        // never called. This listener therefore rewrites the on-screen subtitle directly from the
        // saved setting.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                UpdateValue(listPos, arrayID);
            }
        });
        alert.show();
    }

    /**
     * Converts the chosen index with the enum's from-method and stores the result in Settings. It
     * then reads the index back through the getter to pick the subtitle, so the label shows
     * whatever value the converter actually produced. Example: picking item 2 in the skill dialog
     * sets eAPSkillLevel to APSkill.fromSkill(2) and sets rows[0].text02 to
     * skillLevel[getSkill()]. Rows outside 0–7 are ignored.
     */
    void UpdateSetting(int row, int set) {
        switch (row) {
        case 0:
            Settings.eAPSkillLevel = Settings.APSkill.fromSkill(set);
            ((IconRow) rows[0]).text02 = getResources().getStringArray(R.array.skillLevel)[Settings.eAPSkillLevel.getSkill()];
            break;
        case 1:
            Settings.eScenery = Settings.Scenery.fromScenery(set);
            ((IconRow) rows[1]).text02 = getResources().getStringArray(R.array.scenery)[Settings.eScenery.getScenery()];
            break;
        case 2:
            Settings.eMeshComplexity = Settings.MeshComplexity.fromMeshComplexity(set);
            ((IconRow) rows[2]).text02 = getResources().getStringArray(R.array.meshcomplexity)[Settings.eMeshComplexity.getMeshComplexity()];
            break;
        case 3:
            Settings.eGamePieceRenderQuality = Settings.GamePieceRenderQuality.fromGamePieceRenderQuality(set);
            ((IconRow) rows[3]).text02 = getResources().getStringArray(R.array.renderQuality)[Settings.eGamePieceRenderQuality.getGamePieceRenderQuality()];
            break;
        case 4:
            Settings.eShootOption = Settings.ShootOptions.fromOption(set);
            ((IconRow) rows[4]).text02 = getResources().getStringArray(R.array.shootOption)[Settings.eShootOption.getOption()];
            break;
        case 5:
            Settings.eUIControlsSize = Settings.UIControlsSize.fromUIControlsSize(set);
            ((IconRow) rows[5]).text02 = getResources().getStringArray(R.array.controlsSize)[Settings.eUIControlsSize.getUIControlsSize()];
            break;
        case 6:
            Settings.eScorePanelMode = Settings.ScorePanelMode.fromScorePanelMode(set);
            ((IconRow) rows[6]).text02 = getResources().getStringArray(R.array.scorePanelModes)[Settings.eScorePanelMode.getScorePanelMode()];
            break;
        case 7:
            Settings.eGameControlsLayout = Settings.GameControlsLayout.fromGameControlsLayout(set);
            ((IconRow) rows[7]).text02 = getResources().getStringArray(R.array.gameControlsLayouts)[Settings.eGameControlsLayout.getGameControlsLayout()];
            break;
        }
    }

    void UpdateValue(int row, int arrayID) {
        // The value stays -1 for rows outside 0–7, which skips the redraw below.
        int s = -1;
        switch (row) {
        case 0:
            s = Settings.eAPSkillLevel.getSkill();
            break;
        case 1:
            s = Settings.eScenery.getScenery();
            break;
        case 2:
            s = Settings.eMeshComplexity.getMeshComplexity();
            break;
        case 3:
            s = Settings.eGamePieceRenderQuality.getGamePieceRenderQuality();
            break;
        case 4:
            s = Settings.eShootOption.getOption();
            break;
        case 5:
            s = Settings.eUIControlsSize.getUIControlsSize();
            break;
        case 6:
            s = Settings.eScorePanelMode.getScorePanelMode();
            break;
        case 7:
            s = Settings.eGameControlsLayout.getGameControlsLayout();
            break;
        }
        if (s != -1) {
            ListView v = (ListView) findViewById(R.id.ListView01);
            // ListView children cover only the visible rows, so the list position is shifted by
            // the first visible position. Example: row 5 with first visible position 3 is child 2.
            View row0 = v.getChildAt(row - v.getFirstVisiblePosition());
            // Rows 0–7 are IconRows with a subtitle, so getViewIconRow gave them the iconrow2
            // layout and a non-null text02 holder.
            GenericRowAdapter.IconRowViewHolder hdlr = (GenericRowAdapter.IconRowViewHolder) row0.getTag();
            String arr[] = getResources().getStringArray(arrayID);
            hdlr.text02.setText(arr[s]);
        }
    }

    
    /**
     * Row models indexed by list position and shared with GenericRowAdapter: IconRow at 0–7 and
     * ChkRow at 8–17.
     */
    Object[] rows = null;
    void createRows() {
        Resources r = getResources();
        // The length 18 matches positions 0–17 handled by listItemClick, UpdateSetting and
        // UpdateValue.
        rows = new Object[18];
        // Each choice row shows an arrow icon, a title and the current value's label as its
        // subtitle. A non-null subtitle makes the adapter use the two-line icon layout. The
        // two-argument-text constructor leaves iconID2 at 0.
        rows[0] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gen_Skill), 
                r.getStringArray(R.array.skillLevel)[Settings.eAPSkillLevel.getSkill()]);
        rows[1] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gen_Scenery), 
                r.getStringArray(R.array.scenery)[Settings.eScenery.getScenery()]);
        rows[2] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gen_MeshComplexity), 
                r.getStringArray(R.array.meshcomplexity)[Settings.eMeshComplexity.getMeshComplexity()]);
        rows[3] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gen_RenderQuality), 
                r.getStringArray(R.array.renderQuality)[Settings.eGamePieceRenderQuality.getGamePieceRenderQuality()]);
        rows[4] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gen_ShootOption), 
                r.getStringArray(R.array.shootOption)[Settings.eShootOption.getOption()]);
        rows[5] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gen_UIControlsSize), 
                r.getStringArray(R.array.controlsSize)[Settings.eUIControlsSize.getUIControlsSize()]);
        rows[6] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gen_ScorePanelMode), 
                r.getStringArray(R.array.scorePanelModes)[Settings.eScorePanelMode.getScorePanelMode()]);
        rows[7] = new IconRow(R.drawable.arrowr, getString(R.string.Settings_Gen_GameControlsLayout), 
                r.getStringArray(R.array.gameControlsLayouts)[Settings.eGameControlsLayout.getGameControlsLayout()]);
        // Check rows start from the current boolean in Settings. Their labels are string resource
        // ids that the adapter resolves each time the row is drawn.
        rows[8] = new ChkRow(Settings.enableSounds, R.string.Settings_Gen_Sounds);
        rows[9] = new ChkRow(Settings.enablePanMode, R.string.Settings_Gen_Pan);
        rows[10] = new ChkRow(Settings.useVBOs, R.string.Settings_Gen_UseVBOs);
        rows[11] = new ChkRow(Settings.preventSleep, R.string.Settings_Gen_Sleep);
        rows[12] = new ChkRow(Settings.useGlFinish, R.string.Settings_Gen_GlFinish);
        rows[13] = new ChkRow(Settings.trueColorRendering, R.string.Settings_Gen_TrueColorRendering);
        rows[14] = new ChkRow(Settings.resetFreeViewCamera, R.string.Settings_Gen_ResetFreeViewCamera);
        rows[15] = new ChkRow(Settings.enableScorePanelHiding, R.string.Settings_Gen_EnableScorePanelHiding);
        rows[16] = new ChkRow(Settings.enableCueMultiTouch, R.string.Settings_Gen_EnableCueMultiTouch);
        rows[17] = new ChkRow(Settings.AIMayConcede, R.string.Settings_Gen_AIConcede);
    }
}
