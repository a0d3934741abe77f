/*
 * Builds the statistics screen as one HTML page and shows it in a WebView. The window is first set
 * to full screen with no title, and then the layout is inflated. A StringBuilder then collects, in
 * order: a per-game table whose rows come from the static stats objects on GameSelection, a totals
 * row summed from those same objects, an achievements table read from further static counters, and
 * a legend for the column letters. The finished markup is loaded into the WebView, which is given
 * a black background and passed to Helpers.DisableWebViewHardwareAccel, and a banner ad is
 * requested last.
 */
package com.kb.Carrom3D;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.GameSelection.KBActivity;
import com.kb.Carrom3D.Help.Helpers;
import com.kb.Carrom3D.Settings.Settings;

/**
 * Activity extending KBActivity; all of its work happens in onCreate, and it keeps nothing in
 * fields.
 */
public class ScoresActivity extends KBActivity {

    /**
     * Shorthand that turns a string resource id into its text from the current resources; every
     * label and game name in the page goes through it.
     */
    String _S(int id) {return getResources().getString(id);}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Runs before any _S lookup, so whatever locale it sets applies to every label and game
        // name built below.
        Settings.SetLocale(this);

		// requestWindowFeature calls must happen before our setContentView call
    	// We want full screen w/ no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The full-screen flag is set before setContentView, together with the no-title request,
        // so the layout is inflated into a window with neither status bar nor title.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);        	
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.gamestats);

        ((GlobalState) this.getApplication()).sendScreenHit("Scores Activity");

        // Looked up only after setContentView, since findViewById searches the inflated layout and
        // would return null before it.
        WebView wv = (WebView) findViewById(R.id.WebView01);
        StringBuilder mystr = new StringBuilder();
        // The two row colours alternate between table rows (rowHeader1, then rowHeader2, and so
        // on); tableHeader colours each table's header row and each section heading.
        String rowHeader1 = "#3f4245";
        String rowHeader2 = "#2e3134";
        String tableHeader = "#aa5544";

        // The body background is transparent so the WebView's own background colour, set to black
        // after loading, shows through; this outer div centres everything and is closed at the
        // very end.
        mystr.append("<body style='background-color:transparent'><div style='width:100%;margin-top:20px;text-align:center'>");
        mystr.append("<h3 style='color:#FFAA00;font-weight:bold'>").append(_S(R.string.stats_achieve)).append("</h3>");

        // The two table openings differ only in the font-size rule: on Google TV the whole table
        // uses 1.5em text.
        if(Settings.isGoogleTV)
            mystr.append("<table border='0' cellspacing='0' cellpadding='5' style='width:100%;margin-left:auto;margin-right:auto;color:#ddd;font-size:1.5em;line-height:1.5em'>");
        else
            mystr.append("<table border='0' cellspacing='0' cellpadding='5' style='width:100%;margin-left:auto;margin-right:auto;color:#ddd;line-height:1.5em'>");

        // Header row with six columns: game name, the four letter columns W, L, A and B, and
        // right-aligned cash; every game row and the totals row must supply cells in this same
        // order.
        mystr.append("<tr style='background-color:").append(tableHeader).append("; line-height:1.75em;color:#fff'><th style='text-align:left'>").append(_S(R.string.stats_games)).append("</th>");
        // These single letters are spelled out by the legend list appended near the end of the
        // page.
        mystr.append("<th style='text-align:left'>W</th><th style='text-align:left'>L</th><th style='text-align:left'>A</th><th style='text-align:left'>B</th>");
        mystr.append("<th style='text-align:right'>").append(_S(R.string.stats_cash)).append("</th></tr>");

        // Each call hands the shared builder, the localized game name and a row colour to that
        // game's stats object; colours alternate starting with rowHeader1, so the 21 rows end on
        // rowHeader1 with Crokinole.
        GameSelection.statsPoolUS8.toHTMLString(mystr, _S(R.string.Menu_Pool8), rowHeader1);
        GameSelection.statsPoolUS9.toHTMLString(mystr, _S(R.string.Menu_Pool9), rowHeader2);
        GameSelection.statsPoolUK8.toHTMLString(mystr, _S(R.string.Menu_Pool8UK), rowHeader1);
        GameSelection.statsPoolUS6.toHTMLString(mystr, _S(R.string.Menu_Pool6), rowHeader2);
        GameSelection.statsPoolUS10.toHTMLString(mystr, _S(R.string.Menu_Pool10), rowHeader1);
        GameSelection.statsPoolUS3.toHTMLString(mystr, _S(R.string.Menu_Pool3), rowHeader2);
        GameSelection.statsPoolUS7.toHTMLString(mystr, _S(R.string.Menu_Pool7), rowHeader1);
        GameSelection.statsPoolStraight.toHTMLString(mystr, _S(R.string.Menu_PoolStraight), rowHeader2);
        GameSelection.statsPoolRotation.toHTMLString(mystr, _S(R.string.Menu_RotationPool), rowHeader1);
        GameSelection.statsOnePocket.toHTMLString(mystr, _S(R.string.Menu_OnePocket), rowHeader2);
        GameSelection.statsCaromBilliards.toHTMLString(mystr, _S(R.string.Menu_CaromBilliards), rowHeader1);
        GameSelection.statsCaromBilliardsOneCushion.toHTMLString(mystr, _S(R.string.Menu_CaromBilliardsOneCushion), rowHeader2);
        GameSelection.statsBilliard4Ball.toHTMLString(mystr, _S(R.string.Menu_Billiard4Ball), rowHeader1);
        GameSelection.statsSnooker.toHTMLString(mystr, _S(R.string.Menu_Snooker), rowHeader2);
        GameSelection.statsSnooker6.toHTMLString(mystr, _S(R.string.Menu_Snooker6), rowHeader1);
        GameSelection.statsSnooker10.toHTMLString(mystr, _S(R.string.Menu_Snooker10), rowHeader2);
        GameSelection.statsPoolDrill.toHTMLString(mystr, _S(R.string.Menu_PoolDrill), rowHeader1);
        GameSelection.statsSquareCarrom.toHTMLString(mystr, _S(R.string.Menu_CrmS), rowHeader2);
        GameSelection.statsHexCarrom.toHTMLString(mystr, _S(R.string.Menu_CrmH), rowHeader1);
        GameSelection.statsRoundCarrom.toHTMLString(mystr, _S(R.string.Menu_CrmR), rowHeader2);
        GameSelection.statsCrokinole.toHTMLString(mystr, _S(R.string.Menu_Crok), rowHeader1);

        // The totals row sums won, lost, abandoned and cash across the same 21 stats objects
        // listed above, so a new game type must be added both as a row and to each of these four
        // sums. The B column shows a dash instead of a total. For example, wins of 3, 0 and 2 in
        // three games and zero elsewhere print 5 under W. This row also closes the first table.
        mystr.append(String.format("<tr style='background-color:#336292;font-weight:bold;color:#fff;line-height:1.75em;'><td>%s</td><td>%d</td><td>%d</td><td>%d</td><td>-</td><td style='text-align:right'>%d</td></tr></table>",
                _S(R.string.stats_totals),
                (GameSelection.statsPoolUS8.won + GameSelection.statsPoolUS9.won + GameSelection.statsPoolUK8.won +
                 GameSelection.statsPoolUS6.won + GameSelection.statsPoolUS10.won + GameSelection.statsPoolUS3.won + GameSelection.statsPoolUS7.won +
                 GameSelection.statsPoolStraight.won + GameSelection.statsPoolRotation.won + GameSelection.statsOnePocket.won +
                 GameSelection.statsCaromBilliards.won + GameSelection.statsCaromBilliardsOneCushion.won +
                 GameSelection.statsBilliard4Ball.won + GameSelection.statsSnooker.won + GameSelection.statsSnooker6.won + GameSelection.statsSnooker10.won + GameSelection.statsPoolDrill.won +
                 GameSelection.statsSquareCarrom.won + GameSelection.statsRoundCarrom.won + GameSelection.statsHexCarrom.won + GameSelection.statsCrokinole.won),
                (GameSelection.statsPoolUS8.lost + GameSelection.statsPoolUS9.lost + GameSelection.statsPoolUK8.lost +
                 GameSelection.statsPoolUS6.lost + GameSelection.statsPoolUS10.lost + GameSelection.statsPoolUS3.lost + GameSelection.statsPoolUS7.lost +
                 GameSelection.statsPoolStraight.lost + GameSelection.statsPoolRotation.lost + GameSelection.statsOnePocket.lost +
                 GameSelection.statsCaromBilliards.lost + GameSelection.statsCaromBilliardsOneCushion.lost +
                 GameSelection.statsBilliard4Ball.lost + GameSelection.statsSnooker.lost + GameSelection.statsSnooker6.lost + GameSelection.statsSnooker10.lost + GameSelection.statsPoolDrill.lost +
                 GameSelection.statsSquareCarrom.lost + GameSelection.statsRoundCarrom.lost + GameSelection.statsHexCarrom.lost + GameSelection.statsCrokinole.lost),
                (GameSelection.statsPoolUS8.abandoned + GameSelection.statsPoolUS9.abandoned + GameSelection.statsPoolUK8.abandoned +
                 GameSelection.statsPoolUS6.abandoned + GameSelection.statsPoolUS10.abandoned + GameSelection.statsPoolUS3.abandoned + GameSelection.statsPoolUS7.abandoned +
                 GameSelection.statsPoolStraight.abandoned + GameSelection.statsPoolRotation.abandoned + GameSelection.statsOnePocket.abandoned +
                 GameSelection.statsCaromBilliards.abandoned + GameSelection.statsCaromBilliardsOneCushion.abandoned +
                 GameSelection.statsBilliard4Ball.abandoned + GameSelection.statsSnooker.abandoned + GameSelection.statsSnooker6.abandoned + GameSelection.statsSnooker10.abandoned + GameSelection.statsPoolDrill.abandoned +
                 GameSelection.statsSquareCarrom.abandoned + GameSelection.statsRoundCarrom.abandoned + GameSelection.statsHexCarrom.abandoned + GameSelection.statsCrokinole.abandoned),
                (GameSelection.statsPoolUS8.cash + GameSelection.statsPoolUS9.cash + GameSelection.statsPoolUK8.cash +
                 GameSelection.statsPoolUS6.cash + GameSelection.statsPoolUS10.cash + GameSelection.statsPoolUS3.cash + GameSelection.statsPoolUS7.cash +
                 GameSelection.statsPoolStraight.cash + GameSelection.statsPoolRotation.cash + GameSelection.statsOnePocket.cash +
                 GameSelection.statsCaromBilliards.cash + GameSelection.statsCaromBilliardsOneCushion.cash +
                 GameSelection.statsBilliard4Ball.cash + GameSelection.statsSnooker.cash + GameSelection.statsSnooker6.cash + GameSelection.statsSnooker10.cash + GameSelection.statsPoolDrill.cash +
                 GameSelection.statsSquareCarrom.cash + GameSelection.statsRoundCarrom.cash + GameSelection.statsHexCarrom.cash + GameSelection.statsCrokinole.cash)));

        // Second table, for achievements; it uses the same Google TV font-size split as the first,
        // plus a 3em top margin to separate it.
        if(Settings.isGoogleTV)
            mystr.append("<table border='0' cellspacing='0' cellpadding='5' style='width:100%;margin-left:auto;margin-right:auto;margin-top:3em;color:#ddd;font-size:1.5em;line-height:1.5em'>");
        else
            mystr.append("<table border='0' cellspacing='0' cellpadding='5' style='width:100%;margin-left:auto;margin-right:auto;margin-top:3em;color:#ddd;line-height:1.5em'>");

        // Section heading row spanning both columns; the rows below are label/value pairs taken
        // straight from static counters on GameSelection.
        mystr.append("<tr style='background-color:").append(tableHeader).append("; line-height:1.75em;'><td style='text-align:left;font-weight:bold;color:#fff' colspan='2'>").append(_S(R.string.achieve)).append("</td></tr>");

        // Each append leaves its value cell open, and the next line begins by closing it, so these
        // lines must stay in this order.
        mystr.append("<tr style='background-color:").append(rowHeader1).append("'><td>").append(_S(R.string.stats_streak_longest)).append("</td><td>").append(GameSelection.longestWinningStreak);
        mystr.append("</td></tr><tr style='background-color:").append(rowHeader2).append("'><td>").append(_S(R.string.stats_streak_curr)).append("</td><td>").append(GameSelection.currentWinningStreak);
        mystr.append("</td></tr><tr style='background-color:").append(rowHeader1).append("'><td>").append(_S(R.string.stats_run_rack)).append("</td><td>").append(GameSelection.gamesWonWithoutOpponentPlaying);
        mystr.append("</td></tr><tr style='background-color:").append(rowHeader2).append("'><td>").append(_S(R.string.stats_time_fastest)).append("</td><td>");
        // For example, 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, printed as 2m&nbsp;5s.
        if(GameSelection.leastTimeToWinInSeconds > 0) // Show NA when no winning time has been recorded
        mystr.append(String.format("%dm&nbsp;%ds", GameSelection.leastTimeToWinInSeconds / 60, GameSelection.leastTimeToWinInSeconds % 60));
        else
            mystr.append("NA");

        // Closes the fastest-time cell, then opens the pool section heading.
        mystr.append("</td></tr><tr style='background-color:").append(tableHeader).append("; line-height:1.75em'><td style='text-align:left;font-weight:bold;color:#fff' colspan='2'>").append(_S(R.string.stats_pool_achieve)).append("</td></tr>");

        // Ball counters for pool-style games, in the same open-cell chaining as the rows above.
        mystr.append("<tr style='background-color:").append(rowHeader1).append("'><td>").append(_S(R.string.stats_max_balls)).append("</td><td>").append(GameSelection.maxBallsPottedInSingleStroke);
        mystr.append("</td></tr><tr style='background-color:").append(rowHeader2).append("'><td>").append(_S(R.string.stats_total_balls)).append("</td><td>").append(GameSelection.totalBallsPotted);
        // The value cell left open here is closed by the carrom heading line that follows.
        mystr.append("</td></tr><tr style='background-color:").append(rowHeader1).append("'><td>").append(_S(R.string.stats_147)).append("</td><td>").append(GameSelection.numberof147Breaks);

        // Carrom section heading, styled like the other two headings.
        mystr.append("</td></tr><tr style='background-color:").append(tableHeader).append("; line-height:1.75em;'><td style='text-align:left;font-weight:bold;color:#fff' colspan='2'>").append(_S(R.string.stats_carrom_achieve)).append("</td></tr>");

        mystr.append("<tr style='background-color:").append(rowHeader1).append("'><td>").append(_S(R.string.stats_max_coin)).append("</td><td>").append(GameSelection.maxCarromMenPottedInSingleStroke);
        mystr.append("</td></tr><tr style='background-color:").append(rowHeader2).append("'><td>").append(_S(R.string.stats_total_coin)).append("</td><td>").append(GameSelection.totalCarromMenPotted);
        // Closes the last value cell and the second table.
        mystr.append("</td></tr></table>");   

        // Legend under both tables, scaled to 1.5em on Google TV like the tables, giving the
        // localized meaning of W, L, A and B.
        mystr.append("<div style='font-size:").append(Settings.isGoogleTV ? "1.5" : "1").append("em; margin-top:2em; color:#FFAA00; text-align:left;'><ul><li>W:&nbsp; ").append(_S(R.string.stats_won));
        mystr.append("</li><li>L:&nbsp; ").append(_S(R.string.stats_lost));
        mystr.append("</li><li>A:&nbsp; ").append(_S(R.string.stats_aban));
        mystr.append("</li><li>B:&nbsp; ").append(_S(R.string.stats_break));
        mystr.append("</li></ul></div>");

        // Closes the outer centred div opened at the top and adds blank space below the legend.
        mystr.append("</div><br/><br/></body>");

        // The base URL points at the app's raw resources, so any relative reference in the page
        // resolves there; the page is passed as UTF-8 text/html with no history URL.
        wv.loadDataWithBaseURL("file:///android_res/raw/", mystr.toString(), "text/html", "UTF-8", null);
        // Black is what shows behind the transparent body.
        wv.setBackgroundColor(Color.BLACK);

        // The WebView is handed to the helper only after its content and colour are set.
        Helpers.DisableWebViewHardwareAccel(wv);

        // The banner ad request comes last, after the page is in place.
        LoadBannerAd();
	}

}
