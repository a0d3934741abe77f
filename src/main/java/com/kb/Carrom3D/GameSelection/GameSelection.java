/*
 * Holds the app-wide game choice in static fields: board, opponent, table shape, skill-related
 * flags, per-board statistics and achievement counters. GameParameters keeps a lazily loaded list
 * of recently played configurations, stored under the SharedPreferences file "RecentlyPlayed" as
 * one string. In that string records are separated by '|' and fields by '~'. AddGame moves a
 * matching entry to the front, trims the list and saves it. UpdateStats picks the GameStats for
 * the current boardType, adds the results, updates the achievement counters and can push a cash
 * total to a leaderboard through PlayServicesUpdate. The resource lookups map BoardType and
 * Opponent values to string and drawable ids, returning -1 when no case matches.
 */
package com.kb.Carrom3D.GameSelection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.kb.Carrom3D.GlobalState;
import com.kb.Carrom3D.R;
import com.kb.Carrom3D.Settings.Settings;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedList;

/**
 * All state here is static and shared by the whole process. Every method reads the current
 * boardType or opponent fields unless one is passed in, so those fields must be set before stats
 * are updated or names and icons are looked up.
 */
public class GameSelection {
	/**
	 * Upper bound for the recent-games list. AddGame drops entries from the tail until the size is
	 * at most this value, so with 20 stored entries, adding a new distinct one briefly gives 21
	 * and the oldest is removed.
	 */
	public static int numRecentGames = 20;
	public static int numPlayers = 2;
	public static GameType gameType = GameType.Pool;
	/**
	 * Unknown matches no named case in the lookups, so GameNameResId and GameIconResId return -1
	 * for it. UpdateStats touches no GameStats for it.
	 */
	public static BoardType boardType = BoardType.Unknown;
	public static Opponent opponent = Opponent.Droid;
	public static String privateBoardId = null;
	/**
	 * Copied into each recent-game entry by AddGame and stored as "1" or "0".
	 */
	public static boolean joinPvt = false;
	public static String yourName = null;
	public static PoolTableShapes tableShape = PoolTableShapes.Regular;
	/**
	 * One GameStats per board. UpdateStats and UpdatePlayServicesStats choose which instance to
	 * use from boardType; loading and saving them through getStats and putStats is left to
	 * callers.
	 */
	public static GameStats statsSquareCarrom = new GameStats();
	public static GameStats statsRoundCarrom = new GameStats();
	public static GameStats statsHexCarrom = new GameStats();
	public static GameStats statsCrokinole = new GameStats();
	public static GameStats statsPoolUS8 = new GameStats();
	public static GameStats statsPoolUK8 = new GameStats();
	public static GameStats statsPoolUS9 = new GameStats();
	public static GameStats statsPoolUS6 = new GameStats();
	public static GameStats statsPoolUS10 = new GameStats();
	public static GameStats statsPoolUS3 = new GameStats();
	public static GameStats statsPoolUS7 = new GameStats();
	public static GameStats statsPoolStraight = new GameStats();
	public static GameStats statsPoolRotation = new GameStats();
	public static GameStats statsSnooker = new GameStats();
	public static GameStats statsSnooker6 = new GameStats();
	public static GameStats statsSnooker10 = new GameStats();
	public static GameStats statsSnookerDrill2 = new GameStats();
	public static GameStats statsPoolDrill = new GameStats();
	public static GameStats statsPoolDrill2 = new GameStats();
	public static GameStats statsOnePocket = new GameStats();
	public static GameStats statsCaromBilliards = new GameStats();
	public static GameStats statsCaromBilliardsOneCushion = new GameStats();
	public static GameStats statsBilliard4Ball = new GameStats();
	public static GameStats statsBankPool = new GameStats();
	
	
	// Achievements
	public static int maxBallsPottedInSingleStroke = 0;
	/**
	 * These counters are persisted only through SaveAchievements and LoadAchievements.
	 * gameStartTime and opponentPlayed are not among them, so those two start from their defaults
	 * on each process start.
	 */
	public static int maxCarromMenPottedInSingleStroke = 0;
	public static int gamesWonWithoutOpponentPlaying = 0;
	public static int totalBallsPotted = 0; 
	public static int numberof147Breaks = 0;
	public static int totalCarromMenPotted = 0;
	/**
	 * Zero means no win has been timed yet. UpdateStats replaces the value when it is zero or
	 * less, or when a new win is faster.
	 */
	public static int leastTimeToWinInSeconds = 0;
	public static int longestWinningStreak = 0;
	/**
	 * Incremented on each win reported to UpdateStats and reset to 0 on any call without a win.
	 */
	public static int currentWinningStreak = 0;
	/**
	 * Compared against SystemClock.elapsedRealtime() in UpdateStats, so it must be set from that
	 * same milliseconds-since-boot clock when a game begins. A value from wall-clock time would
	 * give meaningless durations.
	 */
	public static long gameStartTime = 0;
	/**
	 * When a win is reported while this is false, gamesWonWithoutOpponentPlaying is incremented.
	 * Nothing in this class resets it, so callers must set it for each game.
	 */
	public static boolean opponentPlayed = true;

	
	public static boolean showInterstitialAd = false;
	public static int numGamesPlayed = 0;
	
	public static boolean ratingAdded = false;
	
	/**
	 * Returns true on every call; the local flag is never changed before it is returned.
	 */
	public static boolean AllowNetworkPlay(){
		boolean allowNetworkPlay = true;
		return allowNetworkPlay;
	}

    /**
     * Prevents instances; the class is used only through its static members.
     */
    private GameSelection(){}
    
    public enum GameType {
    	Pool,
    	Snooker,
    	Carrom,
    	Crokinole,
    };
    
    /**
     * Unknown is the starting value of boardType. Every other value has a case in GameNameResId,
     * GameIconResId and UpdateStats.
     */
    public enum BoardType {
    	SquareCarrom,
    	HexCarrom,
    	RoundCarrom,
    	Crokinole,
    	Pool8Ball,
    	Pool9Ball,
    	Pool6Ball,
    	Pool10Ball,
    	Pool3Ball,
    	Pool7Ball,
    	Pool8BallUK,
    	Snooker,
    	Snooker6,
    	Snooker10,
    	SnookerDrill2,
    	PoolDrill,
    	PoolStraight,
    	PoolDrill2,
    	OnePocket,
    	CaromBilliards,
    	CaromBilliardsOneCushion,
    	Billiard4Ball,
		BankPool,
		RotationPool,
    	Unknown,
    };
    
    public enum Opponent {
    	Self,
    	Droid,
    	Network,
    	Facebook,
    };
    
    /**
     * AddGame stores Regular for carrom and crokinole boards whatever this field holds.
     */
    public enum PoolTableShapes {
    	Regular,
    	Regular8,
    	Regular9,
    	Hexagonal,
    };

    /**
     * One recent-game entry. SaveRecentGames writes its fields in a fixed order, and
     * LoadRecentGames parses them back by position, so the two must change together.
     */
    public static class GameParameters{
        public BoardType boardType;
        public Opponent opponent;
        public PoolTableShapes tableShape;
        public Settings.APSkill skill;
        public Settings.CollisionVector aimLine;
        public boolean joinPvt;
        public Date date;

        /**
         * Null until first loaded. After that the same list object is reused and mutated in place
         * by LoadRecentGames and AddGame.
         */
        protected static LinkedList<GameParameters> recentGames = null;

        /**
         * Loads from preferences only on first use. The live list is returned, so a caller that
         * edits it changes what the next SaveRecentGames writes.
         */
        public static LinkedList<GameParameters> GetRecentGames(Context context){
            if (recentGames == null){
                LoadRecentGames(context);
            }

            return recentGames;
        }

        /**
         * Clears and refills the existing list rather than replacing it, so references handed out
         * earlier by GetRecentGames see the reloaded content.
         */
        public static void LoadRecentGames(Context context){
            if (recentGames == null){
                recentGames = new LinkedList<GameParameters>();
            } else {
                recentGames.clear();
            }

            // Mode 0 is Context.MODE_PRIVATE. The application context is used, so any Context
            // passed in reaches the same preferences file.
            SharedPreferences pref =context.getApplicationContext().getSharedPreferences("RecentlyPlayed", 0);

            // When nothing has been saved yet the result is null and the list stays empty.
            String listStr = pref.getString("recentGamesList", null);

            if (listStr != null){
                // The bar is escaped because split takes a regular expression, where '|' alone
                // means alternation. Trailing empty pieces are dropped by split, so the stored
                // form "a|b|" yields just two records.
                String[] arr = listStr.split("\\|");
                if (arr.length != 0){
                    for (String s : arr){
                        // Skips empty pieces, such as the one between two adjacent separators.
                        if (s == null || s.length() == 0) continue;
                        String[] paramArr = s.split("~");
                        // Records with fewer than seven fields are ignored and extra fields are
                        // not read. The enum names must match those written by SaveRecentGames,
                        // since valueOf needs an exact name.
                        if (paramArr.length >= 7){
                            GameParameters param = new GameParameters();
                            param.boardType = BoardType.valueOf(paramArr[0]);
                            param.opponent = Opponent.valueOf(paramArr[1]);
                            param.tableShape = PoolTableShapes.valueOf(paramArr[2]);
                            param.skill = Settings.APSkill.valueOf(paramArr[3]);
                            param.aimLine = Settings.CollisionVector.valueOf(paramArr[4]);
                            param.joinPvt = "1".equals(paramArr[5]);
                            // The date is set to the current time before parsing, so if the stored
                            // timestamp does not parse, the entry keeps the load time instead of a
                            // null date.
                            try {
                                param.date = new Date();
                                param.date.setTime(Long.parseLong(paramArr[6]));
                            } catch (Exception x){}

                            recentGames.add(param);
                        }
                    }
                }
            }

        }

        /**
         * Writes each entry as board~opponent~shape~skill~aimLine~joinPvt~millis followed by '|'.
         * For example, a Pool8Ball game against Network on a Regular table with joinPvt false,
         * saved at 1000 ms, starts "Pool8Ball~Network~Regular~" and ends "~0~1000|". It iterates
         * recentGames directly, so it must run only after the list has been loaded.
         */
        public static void SaveRecentGames(Context context){
            SharedPreferences pref =context.getApplicationContext().getSharedPreferences("RecentlyPlayed",0);
            SharedPreferences.Editor ed = pref.edit();
            StringBuilder sb = new StringBuilder();

            for (GameParameters param : recentGames){
                sb.append(param.boardType).append("~").
                        append(param.opponent).append("~").
                        append(param.tableShape).append("~").
                        append(param.skill).append("~").
                        append(param.aimLine).append("~").
                        append(param.joinPvt ? 1 : 0).append("~").
                        append(param.date.getTime()).append("|");
            }

            // The whole list replaces the previous value under one key. An empty list stores an
            // empty string, which LoadRecentGames reads back as no entries.
            ed.putString("recentGamesList", sb.toString());
            // commit writes synchronously before returning; its boolean result is not checked
            // here.
            ed.commit();
        }

        /**
         * Records a game in the recent list and saves it at once. Passing null builds the entry
         * from the current static selection and Settings.
         */
        public static void AddGame(GameParameters param, Context context){

            if (recentGames == null){
                LoadRecentGames(context);
            }

            if (param == null){
                param = new GameParameters();
                param.boardType = GameSelection.boardType;
                param.opponent = GameSelection.opponent;


                // Carrom and crokinole boards store Regular so that a pool table-shape setting
                // left over from an earlier game does not create separate entries for the same
                // carrom setup.
                switch (param.boardType){
                    case SquareCarrom:
                    case HexCarrom:
                    case RoundCarrom:
                    case Crokinole:
                        param.tableShape = PoolTableShapes.Regular;
                        break;

                    default:
                        param.tableShape = GameSelection.tableShape;
                        break;
                }

                // Only games against the Droid keep the chosen skill. Every other opponent stores
                // AP_FLAWLESS, so changing the skill setting does not create duplicate entries for
                // non-AI games.
                if (param.opponent == Opponent.Droid){
                    param.skill = Settings.eAPSkillLevel;
                } else {
                    param.skill = Settings.APSkill.AP_FLAWLESS;
                }

                param.aimLine = Settings.eCurrentCollisionVector;
                param.joinPvt = GameSelection.joinPvt;
                param.date = new Date();
            }

            // Two entries count as the same game when board, opponent, shape, skill and aim line
            // all match. joinPvt and date are not compared, so a new entry that differs only in
            // those replaces the older one.
            GameParameters dup = null;
            for (GameParameters gp : recentGames){
                if (gp.boardType == param.boardType &&
                        gp.opponent == param.opponent &&
                        gp.tableShape == param.tableShape &&
                        gp.skill == param.skill &&
                        gp.aimLine == param.aimLine){
                    dup = gp;
                    break;
                }
            }

            // Removing the match before addFirst moves a replayed configuration to the head
            // instead of listing it twice.
            if (dup != null){
                recentGames.remove(dup);
            }

            recentGames.addFirst(param);

            // Removes from the tail, so the oldest entries go first.
            while (recentGames.size() > GameSelection.numRecentGames){
                recentGames.removeLast();
            }

            // The list is persisted on every add, so the preferences stay in step with memory.
            SaveRecentGames(context);
        }
    }


	/**
	 * Looks up the name for the board held in the static boardType field.
	 */
	public static int GameNameResId(){
		return GameNameResId(boardType);
	}

    /**
     * Returns a string resource id for the board, or -1 when no case matches (Unknown). Callers
     * must check for -1 before using the id.
     */
    public static int GameNameResId(BoardType boardType){
    	
        int gameNameId = -1;
        switch (boardType) {
            case SquareCarrom:
                gameNameId = R.string.Menu_CrmS;
                break;
            case HexCarrom:
            	gameNameId = R.string.Menu_CrmH;
                break;
            case RoundCarrom:
            	gameNameId = R.string.Menu_CrmR;
                break;
            case Crokinole:
            	gameNameId = R.string.Menu_Crok;
            	break;
            case Pool8Ball:
            	gameNameId = R.string.Menu_Pool8;
            	break;
            case Pool9Ball:
            	gameNameId = R.string.Menu_Pool9;
            	break;
            case Pool6Ball:
            	gameNameId = R.string.Menu_Pool6;
            	break;
            case Pool10Ball:
            	gameNameId = R.string.Menu_Pool10;
            	break;
            case Pool3Ball:
            	gameNameId = R.string.Menu_Pool3;
            	break;
            case Pool7Ball:
            	gameNameId = R.string.Menu_Pool7;
        	    break;
            case Pool8BallUK:
            	gameNameId = R.string.Menu_Pool8UK;
            	break;
            case Snooker:
            	gameNameId = R.string.Menu_Snooker;
            	break;
            case Snooker6:
            	gameNameId = R.string.Menu_Snooker6;
            	break;
            case Snooker10:
            	gameNameId = R.string.Menu_Snooker10;
        	    break;
        	case SnookerDrill2:
                gameNameId = R.string.Menu_PoolDrill2;
                break;
        	case PoolDrill:
        		gameNameId = R.string.Menu_PoolDrill;
        	    break;
            case PoolDrill2:
                gameNameId = R.string.Menu_PoolDrill2;
                break;
        	case PoolStraight:
    		    gameNameId = R.string.Menu_PoolStraight;
    		    break;
        	case OnePocket:
    		    gameNameId = R.string.Menu_OnePocket;
    		    break;
        	case CaromBilliards:
        		gameNameId = R.string.Menu_CaromBilliards;
        	    break;
        	case CaromBilliardsOneCushion:
        		gameNameId = R.string.Menu_CaromBilliardsOneCushion;
        	    break;
        	case Billiard4Ball:
        		gameNameId = R.string.Menu_Billiard4Ball;
        	    break;
			case BankPool:
				gameNameId = R.string.Menu_BankPool;
				break;
			case RotationPool:
				gameNameId = R.string.Menu_RotationPool;
				break;
        }

        return gameNameId;
    }

    /**
     * Maps the current opponent to its string resource id, with -1 left as the initial value if no
     * case matches.
     */
    public static int OpponentType(){
        int oppType = -1;
        switch (opponent){
            case Self:
                oppType = R.string.opp_solo;
                break;
            case Droid:
                oppType = R.string.opp_droid;
                break;
            case Network:
                oppType = R.string.opp_network;
                break;
            case Facebook:
                oppType = R.string.opp_facebook;
                break;
        }
        return oppType;
    }

    /**
     * Per-board counters. cash is never changed by updateStats; it is only read, written and shown
     * here.
     */
    public static class GameStats {
        public long cash = 0;
        public int played = 0;
        public int won = 0;
        public int lost = 0;
        public int abandoned = 0;
        public int maxBreak = 0;

        /**
         * Reads each counter from the key formed by its name plus postfix, so postfix "X" reads
         * "cashX", "playedX" and so on. Keys not yet stored give 0.
         */
        public void getStats(SharedPreferences pref, String postfix){
        	
        	cash = pref.getLong("cash" + postfix, 0);
            played = pref.getInt("played" + postfix, 0);
            won = pref.getInt("won" + postfix, 0);
            lost = pref.getInt("lost" + postfix, 0);
            abandoned = pref.getInt("abandoned" + postfix, 0);
            maxBreak = pref.getInt("maxBreak" + postfix, 0);
        }

        /**
         * Only stages values in the editor, using the same key scheme as getStats. The caller must
         * commit or apply the editor for anything to be saved.
         */
        public void putStats(SharedPreferences.Editor ed, String postfix){
        	
        	ed.putLong("cash" + postfix, cash);
            ed.putInt("played" + postfix, played);
            ed.putInt("won" + postfix, won);
            ed.putInt("lost" + postfix, lost);
            ed.putInt("abandoned" + postfix, abandoned);
            ed.putInt("maxBreak" + postfix, maxBreak);
        }
        
        /**
         * Adds the counts and keeps the larger break. played is recomputed as won + lost +
         * abandoned, so any separately stored played value is overwritten. Example: with won 3,
         * lost 1, abandoned 0 and maxBreak 40, updateStats(1, 0, 0, 50) gives won 4, played 5 and
         * maxBreak 50.
         */
        public void updateStats(int nWon, int nLost, int nForfeit, int nMaxBreak){
            won += nWon;
            lost += nLost;
            abandoned += nForfeit;
            if (maxBreak < nMaxBreak) maxBreak = nMaxBreak;

            played = won + lost + abandoned;
        }
        
        /**
         * Appends one table row with the columns name, won, lost, abandoned, maxBreak and a
         * right-aligned cash. played is not shown. The caller supplies the surrounding table
         * markup.
         */
        public void toHTMLString(StringBuilder sb, String gameName, String color){
        	sb.append("<tr style='background-color:").append(color).append("'>");
        	
        	sb.append("<td>").append(gameName).append("</td>");
        	sb.append("<td>").append(won).append("</td>");
        	sb.append("<td>").append(lost).append("</td>");
        	sb.append("<td>").append(abandoned).append("</td>");
        	sb.append("<td>").append(maxBreak).append("</td>");
        	sb.append("<td style='text-align:right'>").append(cash).append("</td>");
        	sb.append("</tr>");
        }
        
        /**
         * Writes 28 bytes: an 8-byte long, then five 4-byte ints, in the buffer's current byte
         * order. The buffer needs at least that much room left.
         */
        public void serialize(ByteBuffer bb){
        	bb.putLong(cash);
        	bb.putInt(played);
        	bb.putInt(won);
        	bb.putInt(lost);
        	bb.putInt(abandoned);
        	bb.putInt(maxBreak);
        }
        
        /**
         * Reads fields in exactly the order serialize writes them. Reordering either method breaks
         * data written by the other.
         */
        public void deserialize(ByteBuffer bb){
        	cash = bb.getLong();
        	played = bb.getInt();
        	won = bb.getInt();
        	lost = bb.getInt();
        	abandoned = bb.getInt();
        	maxBreak = bb.getInt();
        }
    }
    
    /**
     * Convenience overload that records no break and does push to Play Services.
     */
    static public void UpdateStats(int nWon, int nLost, int nForfeited){
    	UpdateStats(nWon, nLost, nForfeited, 0, true);
    }
    
    static public void UpdateStats(int nWon, int nLost, int nForfeited, int maxBreaksInThisGame){
    	UpdateStats(nWon, nLost, nForfeited, maxBreaksInThisGame, true);
    }

    /**
     * Updates the stats for the current boardType, then the achievement counters, then optionally
     * the leaderboard. cash and leaderBoardId start at 0 and -1, and a board without a leaderboard
     * case keeps those values.
     */
    static public void UpdateStats(int nWon, int nLost, int nForfeited, int maxBreaksInThisGame, boolean updatePlayServices){
        long cash = 0;
        int leaderBoardId= -1;

        switch (boardType) {
            case SquareCarrom:
                statsSquareCarrom.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
                // The three carrom boards share one leaderboard, so the total cash across them is
                // sent. For example, square 100, hex 50 and round 0 give 150.
                cash = statsSquareCarrom.cash + statsHexCarrom.cash + statsRoundCarrom.cash;
                leaderBoardId = R.string.leaderboard_carrom;
                break;
            case HexCarrom:
            	statsHexCarrom.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsSquareCarrom.cash + statsHexCarrom.cash + statsRoundCarrom.cash;
                leaderBoardId = R.string.leaderboard_carrom;
                break;
            case RoundCarrom:
            	statsRoundCarrom.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsSquareCarrom.cash + statsHexCarrom.cash + statsRoundCarrom.cash;
                leaderBoardId = R.string.leaderboard_carrom;
                break;
            case Crokinole:
            	statsCrokinole.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsCrokinole.cash;
                leaderBoardId = R.string.leaderboard_crokinole;
                break;
            case Pool8Ball:
            	statsPoolUS8.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolUS8.cash;
                leaderBoardId = R.string.leaderboard_8ball;
            	break;
            case Pool9Ball:
            	statsPoolUS9.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolUS9.cash;
                leaderBoardId = R.string.leaderboard_9ball;
            	break;
            case Pool6Ball:
            	statsPoolUS6.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolUS6.cash;
                leaderBoardId = R.string.leaderboard_6ball;
            	break;
            case Pool10Ball:
            	statsPoolUS10.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolUS10.cash;
                leaderBoardId = R.string.leaderboard_10ball;
            	break;
            case Pool3Ball:
            	statsPoolUS3.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolUS3.cash;
                leaderBoardId = R.string.leaderboard_3ball;
            	break;
            case Pool7Ball:
            	statsPoolUS7.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolUS7.cash;
                leaderBoardId = R.string.leaderboard_7ball;
        	    break;
            case Pool8BallUK:
            	statsPoolUK8.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolUK8.cash;
                leaderBoardId = R.string.leaderboard_8ball_uk;
            	break;
            case Snooker:
            	statsSnooker.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	// The three snooker boards share one leaderboard in the same way, so their cash
            	// values are summed.
            	cash = statsSnooker.cash + statsSnooker6.cash + statsSnooker10.cash;
                leaderBoardId = R.string.leaderboard_snooker;
            	break;
            case Snooker6:
            	statsSnooker6.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsSnooker.cash + statsSnooker6.cash + statsSnooker10.cash;
                leaderBoardId = R.string.leaderboard_snooker;
            	break;
            case Snooker10:
            	statsSnooker10.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsSnooker.cash + statsSnooker6.cash + statsSnooker10.cash;
                leaderBoardId = R.string.leaderboard_snooker;
        	    break;
        	// No leaderboard id is set, so leaderBoardId stays -1 for this board.
        	case SnookerDrill2:
        		statsSnookerDrill2.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
        		cash = statsSnookerDrill2.cash;
        		// There is no leader board for this.
        		break;
        	case PoolDrill:
        		statsPoolDrill.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolDrill.cash;
            	// There is no leader board for this.
            	break;
        	case PoolStraight:
        		statsPoolStraight.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolStraight.cash;
                leaderBoardId = R.string.leaderboard_straight_pool;
        	    break;
        	case PoolDrill2:
        		statsPoolDrill2.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsPoolDrill2.cash;
            	// There is no leader board for this.
            	break;
        	case OnePocket:
        		statsOnePocket.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsOnePocket.cash;
                leaderBoardId = R.string.leaderboard_one_pocket;
        	    break;
        	case CaromBilliards:
        		statsCaromBilliards.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsCaromBilliards.cash;
                leaderBoardId = R.string.leaderboard_3cushion;
        	    break;
        	case CaromBilliardsOneCushion:
        		statsCaromBilliardsOneCushion.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsCaromBilliardsOneCushion.cash;
                leaderBoardId = R.string.leaderboard_1cushion;
        	    break;
        	case Billiard4Ball:
        		statsBilliard4Ball.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
            	cash = statsBilliard4Ball.cash;
                leaderBoardId = R.string.leaderboard_4ball_billiards;
        	    break;
			// Only the stats are updated here; cash stays 0 and leaderBoardId stays -1.
			case BankPool:
				statsBankPool.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
				// There is no leader board for this.
				break;
			case RotationPool:
				statsPoolRotation.updateStats(nWon, nLost, nForfeited, maxBreaksInThisGame);
				cash = statsPoolRotation.cash;
				leaderBoardId = R.string.leaderboard_rotation_pool;
				break;
			// Reached for Unknown, which updates no GameStats; the achievement block below still
			// runs.
			default:
            	break;
        }
        
        // Update Achievements
        if (nWon > 0){
    		// Elapsed whole seconds since gameStartTime; integer division truncates, so 125,900 ms
    		// becomes 125.
    		int tmp = (int)((SystemClock.elapsedRealtime() - gameStartTime) / 1000);
    		// A win timed at 0 seconds is stored as 0, and because 0 means none recorded, the next
    		// win replaces it whatever its time.
    		if (leastTimeToWinInSeconds <= 0 || tmp < leastTimeToWinInSeconds) {
    			leastTimeToWinInSeconds = tmp;
    		}
    		
    		// Tracks consecutive calls with a win and raises the record whenever the current run
    		// passes it.
    		currentWinningStreak++;
    		if (currentWinningStreak > longestWinningStreak) {
    			longestWinningStreak = currentWinningStreak;
    		}

            if (!opponentPlayed) {
            	gamesWonWithoutOpponentPlaying++;
            }
            
            // Only the full Snooker board counts a break of 147 or more; Snooker6 and Snooker10 do
            // not.
            if ((boardType == BoardType.Snooker) && (maxBreaksInThisGame >= 147)) {
            	numberof147Breaks++;
            }
    	} else {
    		// Any call with nWon of zero or less resets the streak, including a call that reports
    		// only forfeits.
    		currentWinningStreak = 0;
    	}
        
        // Passes the values chosen above; for boards with no leaderboard case the id is -1 and
        // cash is whatever that board set.
        if (updatePlayServices) {
            PlayServicesUpdate psu = new PlayServicesUpdate(GlobalState.getAppContext());
            psu.update(leaderBoardId, cash);
        }
    }
    
    /**
     * Re-sends the current board's cash to its leaderboard without changing any counters, using
     * the same board-to-leaderboard mapping as UpdateStats. BankPool has no case here and falls to
     * default.
     */
    static public void UpdatePlayServicesStats(){
    	long cash = 0;
        int leaderBoardId= -1;

        switch (boardType) {
            case SquareCarrom:
            	cash = statsSquareCarrom.cash + statsHexCarrom.cash + statsRoundCarrom.cash;
            	
                leaderBoardId = R.string.leaderboard_carrom;
                break;
            case HexCarrom:
            	cash = statsSquareCarrom.cash + statsHexCarrom.cash + statsRoundCarrom.cash;
                leaderBoardId = R.string.leaderboard_carrom;
                break;
            case RoundCarrom:
            	cash = statsSquareCarrom.cash + statsHexCarrom.cash + statsRoundCarrom.cash;
                leaderBoardId = R.string.leaderboard_carrom;
                break;
            case Crokinole:
            	cash = statsCrokinole.cash;
                leaderBoardId = R.string.leaderboard_crokinole;
                break;
            case Pool8Ball:
            	cash = statsPoolUS8.cash;
                leaderBoardId = R.string.leaderboard_8ball;
            	break;
            case Pool9Ball:
            	cash = statsPoolUS9.cash;
                leaderBoardId = R.string.leaderboard_9ball;
            	break;
            case Pool6Ball:
            	cash = statsPoolUS6.cash;
                leaderBoardId = R.string.leaderboard_6ball;
            	break;
            case Pool10Ball:
            	cash = statsPoolUS10.cash;
                leaderBoardId = R.string.leaderboard_10ball;
            	break;
            case Pool3Ball:
            	cash = statsPoolUS3.cash;
                leaderBoardId = R.string.leaderboard_3ball;
            	break;
            case Pool7Ball:
            	cash = statsPoolUS7.cash;
                leaderBoardId = R.string.leaderboard_7ball;
        	    break;
            case Pool8BallUK:
            	cash = statsPoolUK8.cash;
                leaderBoardId = R.string.leaderboard_8ball_uk;
            	break;
            case Snooker:
            	cash = statsSnooker.cash + statsSnooker6.cash + statsSnooker10.cash;
                leaderBoardId = R.string.leaderboard_snooker;
            	break;
            case Snooker6:
            	cash = statsSnooker.cash + statsSnooker6.cash + statsSnooker10.cash;
                leaderBoardId = R.string.leaderboard_snooker;
            	break;
            case Snooker10:
            	cash = statsSnooker.cash + statsSnooker6.cash + statsSnooker10.cash;
                leaderBoardId = R.string.leaderboard_snooker;
        	    break;
        	case SnookerDrill2:
        		cash = statsSnookerDrill2.cash;
        		// There is no leader board for this.
        		break;
        	case PoolDrill:
            	cash = statsPoolDrill.cash;
            	// There is no leader board for this.
            	break;
        	case PoolStraight:
            	cash = statsPoolStraight.cash;
                leaderBoardId = R.string.leaderboard_straight_pool;
        	    break;
        	case PoolDrill2:
            	cash = statsPoolDrill2.cash;
            	// There is no leader board for this.
            	break;
        	case OnePocket:
            	cash = statsOnePocket.cash;
                leaderBoardId = R.string.leaderboard_one_pocket;
        	    break;
        	case CaromBilliards:
            	cash = statsCaromBilliards.cash;
                leaderBoardId = R.string.leaderboard_3cushion;
        	    break;
        	case CaromBilliardsOneCushion:
            	cash = statsCaromBilliardsOneCushion.cash;
                leaderBoardId = R.string.leaderboard_1cushion;
        	    break;
        	case Billiard4Ball:
            	cash = statsBilliard4Ball.cash;
                leaderBoardId = R.string.leaderboard_4ball_billiards;
        	    break;
			case RotationPool:
				cash = statsPoolRotation.cash;
				leaderBoardId = R.string.leaderboard_rotation_pool;
				break;
			default:
            	break;
        }
        
        PlayServicesUpdate psu = new PlayServicesUpdate(GlobalState.getAppContext());
        psu.update(leaderBoardId, cash);
    }
    
    /**
     * Looks up the icon for the board held in the static boardType field.
     */
    static public int GameIconResId() {
        return GameIconResId(boardType);
    }

    /**
     * Returns a drawable id, or -1 for Unknown. The drill boards share one icon, and the two
     * carom-billiards boards share another.
     */
    static public int GameIconResId(BoardType boardType) {
    	int gameIconId= -1;

        switch (boardType) {
            case SquareCarrom:
            	gameIconId = R.drawable.scrm;
                break;
            case HexCarrom:
            	gameIconId = R.drawable.hcrm;
                break;
            case RoundCarrom:
            	gameIconId = R.drawable.rcrm;
                break;
            case Crokinole:
            	gameIconId = R.drawable.crok;
            	break;
            case Pool8Ball:
            	gameIconId = R.drawable.pool8;
            	break;
            case Pool9Ball:
            	gameIconId = R.drawable.pool9;
            	break;
            case Pool6Ball:
            	gameIconId = R.drawable.pool6;
            	break;
            case Pool10Ball:
            	gameIconId = R.drawable.pool10;
            	break;
            case Pool3Ball:
            	gameIconId = R.drawable.pool3;
            	break;
            case Pool7Ball:
            	gameIconId = R.drawable.pool7ball;
            	break;
            case Pool8BallUK:
            	gameIconId = R.drawable.pool8uk;
            	break;
            case Snooker:
            	gameIconId = R.drawable.snooker;
            	break;
            case Snooker6:
            	gameIconId = R.drawable.snooker6;
            	break;
            case Snooker10:
            	gameIconId = R.drawable.snooker10;
        	   	break;
        	case SnookerDrill2:
                gameIconId = R.drawable.pooldrill;
        		break;
        	case PoolDrill:
        		gameIconId = R.drawable.pooldrill;
        	    break;
        	case PoolStraight:
        		gameIconId = R.drawable.pool14_1;
        		break;
        	case PoolDrill2:
                gameIconId = R.drawable.pooldrill;
        	    break;
        	case OnePocket:
        		gameIconId = R.drawable.onepocket;
        		break;
        	case CaromBilliards:
        		gameIconId = R.drawable.caromblrd;
        		break;
        	case CaromBilliardsOneCushion:
        		gameIconId = R.drawable.caromblrd;
        		break;
        	case Billiard4Ball:
        		gameIconId = R.drawable.blrd4ball;
        		break;
			case BankPool:
				gameIconId = R.drawable.bankpool;
				break;
			case RotationPool:
				gameIconId = R.drawable.rotnpool;
				break;
			default:
            	break;
        }
        
        return gameIconId;
    }

    /**
     * Maps an opponent to its icon drawable; -1 remains only if no case matches.
     */
    static public int OpponentIconResId(Opponent opponent){
    	int id = -1;
        switch (opponent){
            case Droid:
                id = R.drawable.aiplay;
                break;
            case Network:
                id = R.drawable.netplay;
                break;
            case Self:
                id = R.drawable.solo;
                break;
            case Facebook:
                id = R.drawable.fblogo;
                break;
        }

        return id;
    }
    
    /**
     * Stages the persisted achievement counters in the editor under keys equal to the field names;
     * the caller must commit or apply. The keys must match those in LoadAchievements.
     */
    public static void SaveAchievements(SharedPreferences.Editor ed) {
		ed.putInt("maxBallsPottedInSingleStroke", maxBallsPottedInSingleStroke);
		ed.putInt("maxCarromMenPottedInSingleStroke", maxCarromMenPottedInSingleStroke);
		ed.putInt("gamesWonWithoutOpponentPlaying", gamesWonWithoutOpponentPlaying);
		ed.putInt("totalBallsPotted", totalBallsPotted);
		ed.putInt("numberof147Breaks", numberof147Breaks);
		ed.putInt("totalCarromMenPotted", totalCarromMenPotted);
		ed.putInt("leastTimeToWinInSeconds", leastTimeToWinInSeconds);
		ed.putInt("longestWinningStreak", longestWinningStreak);
		ed.putInt("currentWinningStreak", currentWinningStreak);
	}
	
	/**
	 * Restores the counters from the same keys, defaulting each to 0 when absent. A zero
	 * leastTimeToWinInSeconds is read as no win timed yet.
	 */
	public static void LoadAchievements(SharedPreferences pref) {
		maxBallsPottedInSingleStroke = pref.getInt("maxBallsPottedInSingleStroke", 0);
		maxCarromMenPottedInSingleStroke = pref.getInt("maxCarromMenPottedInSingleStroke", 0);
		gamesWonWithoutOpponentPlaying = pref.getInt("gamesWonWithoutOpponentPlaying", 0);
		totalBallsPotted = pref.getInt("totalBallsPotted", 0);
		numberof147Breaks = pref.getInt("numberof147Breaks", 0);
		totalCarromMenPotted = pref.getInt("totalCarromMenPotted", 0);
		leastTimeToWinInSeconds = pref.getInt("leastTimeToWinInSeconds", 0);
		longestWinningStreak = pref.getInt("longestWinningStreak", 0);
		currentWinningStreak = pref.getInt("currentWinningStreak", 0);
	}
}
