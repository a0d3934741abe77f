/*
 * Holds the game's configuration as static fields, reads them from and writes them to Android
 * shared preferences, and keeps per-game statistics in a private file protected by a checksum. The
 * expected order is Initialize first, to pick device-dependent defaults, then RestoreUserSettings,
 * which reads the preference store using those defaults, applies migrations keyed on the stored
 * package version, and loads statistics. SaveUserSettings later writes every field back with the
 * current version code and signals the backup service. Each settings enum pairs its constants with
 * a stored int code: its from… lookup maps a stored code back to a constant, using a fixed
 * fallback for unknown codes, and its getNext… method cycles through the constants. The ambient
 * light level is an index into a packed table that SetAmbLight expands into the RGB values in
 * ambLight, and the locale helpers store a language choice and apply it to the app's resources.
 */
package com.kb.Carrom3D.Settings;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.kb.Carrom3D.GameSelection.GameSelection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Every member except DiscardKeyInPreferences is static, so the fields act as process-wide state
 * that any class may read or assign directly.
 */
public class Settings {
	/**
	 * Fixed at true here, so callers that branch on the store always take the Google path.
	 */
	public static boolean isGoogleMarket() {
		return true;
	}

	/**
	 * Fixed at false, the counterpart of isGoogleMarket.
	 */
	public static boolean isSamsungMarket() {
		return false;
	}

	// URIs
	public static final String MarketURIBase = "market://search?q=pname:";
	/**
	 * GoogleMarketURI holds the same text as MarketURIBase.
	 */
	private static final String GoogleMarketURI = "market://search?q=pname:";
	private static final String AmazonMarketURI = "http://www.amazon.com/gp/mas/dl/android/";

	private static final String SamsungMarketURI = "http://www.samsung.com";

	public static final String FullVerPkgName = "com.kb.Carrom3DFull";
	public static final String MarketURIFull = MarketURIBase + FullVerPkgName;

	/**
	 * Each identifier is assembled by String.format when the class initializes; the number of %s
	 * placeholders in each format must equal the number of arguments that follow it.
	 */
	public static final String Acquisitionid1 = String.format("co%sogl%sndr%s", "m.go", "e.a", "oid");
	public static final String Acquisitionid2 = String.format("co%sdro%send%s", "m.an", "id.v", "ing");
	public static final String Acquisitionid3 = String.format("co%sogl%sdro%see%sck", "m.go", "e.an", "id.f", "dba");

	// Version display mode
	public enum ScorePanelDisplayMode {
		OverlayProd,

		OverlayTest
	}

	/**
	 * A final constant, so only OverlayProd is ever selected here.
	 */
	public static final ScorePanelDisplayMode scorePanelDisplayMode = ScorePanelDisplayMode.OverlayProd;

	public static final boolean forNabiAppZone = false;

	public static boolean grayScale = false; // used to signal that we rendering in gray scale mode
	public static boolean playServicesAutoSignIn = false;
	public static boolean slender = true;
	public static boolean usingGLES2_ = true;
	public static boolean isGoogleTV = false; // used to signal that this is a GoogleTV device, set
												// in Initialize
	public static float screenDensity, densityScaling;
	static {
		screenDensity = 240;
		densityScaling = 1;
	}
	public static String reservedString = "";
	public static String gameLanguage = "default";
	public static boolean settingsModified = false;

	// Quality Settings
	public static boolean showScenery = true;
	public static boolean showPedestal = true;
	public static boolean showPocketNets = true;
	public static boolean showShadows = true;
	public static boolean showTranslucentBoard = false;
	public static boolean hideOffBoardGamePieces = false;
	public static boolean hidePrompts = true;
	public static boolean preventSleep = true;
	public static boolean useGlFinish = true;
	public static boolean showZoomButton = true;
	public static boolean showMenuButton = true;
	public static boolean showFBButton = false;
	public static boolean showReplayButton = true;
	public static boolean showExtrasButton = true;
	public static boolean showPowerBar = true;
	public static boolean showCueContactImage = true;
	public static boolean enableScorePanelHiding = true;
	public static boolean enableCueMultiTouch = true;

	public static boolean AIMayConcede = true;

	public static boolean useImmersiveMode = false;

	/**
	 * Each code equals the constant's declaration position, and the code, not the ordinal, is
	 * stored under the "ShowTrajectory" key.
	 */
	public static enum CollisionVector {
		CueShort(0), // Show trajectory of short line from cue prior to impact
		CueLong(1), // Show trajectory of long line from cue prior to impact
		ObjShort(2), // Show trajectory of short line from cue objects after impact
		ObjLong(3), // Show trajectory of long line from cue objects after impact
		CueObjShort(4), // Show trajectory of short line from cue, and short line from cue
						// objects after impact
		None(5); // Don't show trajectories

		private final int vec;

		CollisionVector(int vec) {
			this.vec = vec;
		}

		public int getVec() {
			return vec;
		}

		/**
		 * A linear scan over the constants; an unknown stored code falls back to ObjShort, which
		 * is also the field default.
		 */
		public static CollisionVector fromVec(int vec) {
			for (CollisionVector v : values()) {
				if (v.vec == vec)
					return v;
			}
			return ObjShort;
		}

		/**
		 * Returns the same number as the constant's code, 0 through 5; the trailing 6 is reached
		 * only if no case matches.
		 */
		public static int getFriendlyNameId(CollisionVector cv) {
			switch (cv) {
			case CueShort:
				return 0;
			case CueLong:
				return 1;
			case ObjShort:
				return 2;
			case ObjLong:
				return 3;
			case CueObjShort:
				return 4;
			case None:
				return 5;
			}
			return 6;
		}
	};

	/**
	 * Restored from the "ShowTrajectory" key by RestoreUserSettings.
	 */
	public static CollisionVector eCollisionVector = CollisionVector.ObjShort;
	/**
	 * Copies the enum reference once, at class initialization; RestoreUserSettings updates only
	 * eCollisionVector, so this field is not changed by restoring settings.
	 */
	public static CollisionVector eCurrentCollisionVector = eCollisionVector;
	public static boolean elasticShots = false;

	public static boolean pollOnlinePlayers = true;
	public static int pollInterval = 4000;

	/**
	 * The DEF_ constants serve three roles: initial values of the mutable physics fields below,
	 * fallbacks when a key is absent, and forced resets in RestoreUserSettings for stored versions
	 * below 250.
	 */
	public final static float DEF_restitution = 0.92f;

	public final static float DEF_rollingFric = 0.009f;
	public final static float DEF_crokFric = 0.12f;
	public final static float DEF_strikerFric = 0.08f;
	public final static float DEF_coinFric = 0.12f;
	public final static float DEF_strikerCoinMassRatio = 1.8f; // mass of the striker to the coin
	public final static float DEF_poolCueMassRatio = 1.0f;
	public final static float DEF_poolCushRest = 0.75f;
	public final static float DEF_poolCushComprFactor = 0.10f;
	public final static float DEF_poolSlidingFric = 0.200f;

	public final static float DEF_fieldOfView = 17f;

	/**
	 * The mutable copies start at the defaults until RestoreUserSettings replaces them with stored
	 * values.
	 */
	public static float strikerFric = DEF_strikerFric;
	public static float coinFric = DEF_coinFric;
	public static float rollingFric = DEF_rollingFric;
	public static float crokFric = DEF_crokFric;
	public static float strikerCoinMassRatio = DEF_strikerCoinMassRatio;
	public static float poolCueMassRatio = DEF_poolCueMassRatio;
	public static float restitution = DEF_restitution;
	public static float poolCushRest = DEF_poolCushRest;
	public static float poolCushComprFactor = DEF_poolCushComprFactor;
	public static float poolSlidingFric = DEF_poolSlidingFric;
	public static float fieldOfView = DEF_fieldOfView; // field of view of camera
	// Lighting
	public enum LightSource {
		None(0), Directional(1), Point(2);
		private final int src;

		LightSource(int src) {
			this.src = src;
		}

		public int getSource() {
			return src;
		}

		/**
		 * Unknown codes map to None, although the stored default and the field default are both
		 * Directional.
		 */
		public static LightSource fromSource(int src) {
			for (LightSource v : values()) {
				if (v.src == src)
					return v;
			}
			return None;
		}
	};

	public static LightSource lightSource = LightSource.Directional;

	public static float[] lightPosDefault = { 0f, 10000f, 0f, 1f }; // the last argument 1=point
																	// source, 0=directional
																	// source
	public static float[] lightBoxXAxis = { 10000f, 0f, 0f, 1f };
	public static float[] lightBoxYAxis = { 0f, 0f, 10000f, 1f };

	// Shoot Options
	public enum ShootOptions {
		ShootButton(0), Swipe(1), Both(2);
		private final int opt;

		ShootOptions(int opt) {
			this.opt = opt;
		}

		public int getOption() {
			return opt;
		}

		/**
		 * Unknown codes fall back to Both, matching the field default.
		 */
		public static ShootOptions fromOption(int opt) {
			for (ShootOptions o : values()) {
				if (o.opt == opt)
					return o;
			}
			return Both;
		}
	};

	public static ShootOptions eShootOption = ShootOptions.Both;

	// AI player skill levels
	public enum APSkill {
		AP_FLAWLESS(0), AP_VETERAN(1), AP_GRADUATE(2), AP_ROOKIE(3);

		private final int skill;

		APSkill(int s) {
			skill = s;
		}

		/**
		 * Returns the same code widened to float, for callers that need it in float arithmetic.
		 */
		public float getSkillF() {
			return (float) skill;
		}

		public int getSkill() {
			return skill;
		}

		/**
		 * Codes run 0 to 3 in declaration order, and an unknown code falls back to AP_VETERAN.
		 */
		public static APSkill fromSkill(int skill) {
			for (APSkill s : values()) {
				if (s.skill == skill)
					return s;
			}
			return AP_VETERAN;
		}
	};

	public static APSkill eAPSkillLevel = APSkill.AP_VETERAN;

	// Texture resolution
	public enum TextureResolution {
		Auto(0), Low(1), High(2);

		private final int res;

		TextureResolution(int res) {
			this.res = res;
		}

		public int getResolution() {
			return res;
		}

		/**
		 * Unknown codes fall back to Auto.
		 */
		public static TextureResolution fromResolution(int res) {
			for (TextureResolution r : values()) {
				if (r.res == res)
					return r;
			}
			return Auto;
		}
	};

	public static TextureResolution eTexResolution = TextureResolution.Auto;

	// Scenery selection
	public enum Scenery {
		Study(0), LogCabin(1), Standard(2), Outdoor(3), Fancy(4), Office(5);
		private final int scn;

		Scenery(int scn) {
			this.scn = scn;
		}

		public int getScenery() {
			return scn;
		}

		/**
		 * Walks values() in declaration order and returns the constant after the one whose code
		 * matches this one. For the last constant the loop finds no successor, so the method wraps
		 * to the first: Office gives Study and Study gives LogCabin. This depends on the codes
		 * being unique.
		 */
		public Scenery getNextScenery() {
			boolean found = false;

			for (Scenery s : values()) {
				if (found) {
					return s;
				}

				if (s.scn == this.scn)
					found = true;
			}

			return values()[0];
		}

		/**
		 * Unknown codes fall back to Study.
		 */
		public static Scenery fromScenery(int scn) {
			for (Scenery s : values()) {
				if (s.scn == scn)
					return s;
			}
			return Study;
		}
	};

	/**
	 * Chooses Study on Honeycomb and later and Standard before that, but RestoreUserSettings uses
	 * Study as its fallback whatever the SDK level.
	 */
	public static Scenery eScenery = (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) ? Scenery.Study : Scenery.Standard;

	public enum BoardDesign {
		Standard(0), Fancy(1);
		private final int dsgn;

		BoardDesign(int dsgn) {
			this.dsgn = dsgn;
		}

		public int getDesign() {
			return dsgn;
		}

		/**
		 * Cycles the same way getNextScenery does, so Fancy wraps to Standard.
		 */
		public BoardDesign getNextDesign() {
			boolean found = false;

			for (BoardDesign s : values()) {
				if (found) {
					return s;
				}

				if (s.dsgn == this.dsgn)
					found = true;
			}

			return values()[0];
		}

		/**
		 * Unknown codes fall back to Standard.
		 */
		public static BoardDesign fromDesign(int dsgn) {
			for (BoardDesign s : values()) {
				if (s.dsgn == dsgn)
					return s;
			}
			return Standard;
		}
	};

	/**
	 * The codes 0 to 11 follow declaration order; the pool and snooker textures each store one of
	 * these codes.
	 */
	public static enum BallTexture {
		Default(0),
		Fancy3(1),
		Fancy4(2),
		Fancy5(3),
		Fancy6(4),
		Fancy7(5),
		Fancy8(6),
		Fancy9(7),
		Fancy10(8),
		Fancy11(9),
		Fancy12(10),
		Fancy13(11);

		private final int balltex;

		BallTexture(int balltex) {
			this.balltex = balltex;
		}

		public int getBallTexture() {
			return balltex;
		}

		/**
		 * Cycles in declaration order, so Fancy13 wraps to Default.
		 */
		public BallTexture getNextBallTexture() {
			boolean found = false;

			for (BallTexture s : values()) {
				if (found) {
					return s;
				}

				if (s.balltex == this.balltex)
					found = true;
			}

			return values()[0];
		}

		/**
		 * Unknown codes fall back to Default.
		 */
		public static BallTexture fromBallTexture(int balltex) {
			for (BallTexture r : values()) {
				if (r.balltex == balltex)
					return r;
			}
			return Default;
		}
	};

	public static enum MeshComplexity {
		VeryLow(0),
		Low(1),
		Medium(2),
		High(3),
		VeryHigh(4),
		UltraHigh(5);

		private final int mc;

		MeshComplexity(int mc) {
			this.mc = mc;
		}

		public int getMeshComplexity() {
			return mc;
		}

		/**
		 * Cycles in declaration order, so UltraHigh wraps to VeryLow.
		 */
		public MeshComplexity getNextMeshComplexity() {
			boolean found = false;

			for (MeshComplexity s : values()) {
				if (found) {
					return s;
				}

				if (s.mc == this.mc)
					found = true;
			}

			return values()[0];
		}

		/**
		 * Unknown codes fall back to High.
		 */
		public static MeshComplexity fromMeshComplexity(int mc) {
			for (MeshComplexity r : values()) {
				if (r.mc == mc)
					return r;
			}
			return High;
		}
	};

	/**
	 * Basic is declared last with code 4, so cycling runs VeryHigh, then Basic, then Low.
	 */
	public static enum GamePieceRenderQuality {
		Low(0),
		Medium(1),
		High(2),
		VeryHigh(3),
		Basic(4);

		private final int mc;

		GamePieceRenderQuality(int mc) {
			this.mc = mc;
		}

		public int getGamePieceRenderQuality() {
			return mc;
		}

		public GamePieceRenderQuality getNextGamePieceRenderQuality() {
			boolean found = false;

			for (GamePieceRenderQuality s : values()) {
				if (found) {
					return s;
				}

				if (s.mc == this.mc)
					found = true;
			}

			return values()[0];
		}

		/**
		 * Unknown codes fall back to Medium, which differs from the field default High.
		 */
		public static GamePieceRenderQuality fromGamePieceRenderQuality(int mc) {
			for (GamePieceRenderQuality r : values()) {
				if (r.mc == mc)
					return r;
			}
			return Medium;
		}
	};

	public static enum UIControlsSize {
		Small(0),
		Standard(1),
		Large(2),
		ExtraLarge(3);

		private final int mc;

		UIControlsSize(int mc) {
			this.mc = mc;
		}

		public int getUIControlsSize() {
			return mc;
		}

		/**
		 * Cycles in declaration order, so ExtraLarge wraps to Small.
		 */
		public UIControlsSize getNextUIControlsSize() {
			boolean found = false;

			for (UIControlsSize s : values()) {
				if (found) {
					return s;
				}

				if (s.mc == this.mc)
					found = true;
			}

			return values()[0];
		}

		/**
		 * Unknown codes fall back to Standard.
		 */
		public static UIControlsSize fromUIControlsSize(int mc) {
			for (UIControlsSize r : values()) {
				if (r.mc == mc)
					return r;
			}
			return Standard;
		}
	};

	public static BallTexture ePoolBallTexture = BallTexture.Fancy13;
	public static BallTexture eSnookerBallTexture = BallTexture.Default;

	public static MeshComplexity eMeshComplexity = MeshComplexity.High;
	public static GamePieceRenderQuality eGamePieceRenderQuality = GamePieceRenderQuality.High;
	public static UIControlsSize eUIControlsSize = UIControlsSize.Standard;

	public static enum OnlineChat {
		Disable(0),
		Private(1),
		All(2);

		private final int chat;

		OnlineChat(int c) {
			chat = c;
		}

		public int getOnlineChat() {
			return chat;
		}

		/**
		 * Unknown codes fall back to Private, the same as the stored default.
		 */
		public static OnlineChat fromOnlineChat(int c) {
			for (OnlineChat r : values()) {
				if (r.chat == c)
					return r;
			}
			return Private;
		}
	};

	public static OnlineChat eOnlineChat = OnlineChat.Private;

	public static boolean chatTermsAccepted = false;
	public static boolean notifyChatAvailability = false;

	/**
	 * Unlike the other enums, these carry no explicit code, so any numeric form comes from
	 * ordinal() and depends on declaration order.
	 */
	public static enum OpponentWaitFactor {
		OWF_DEFAULT, // no factor
		OWF_45SECS, // 45 seconds
		OWF_30SECS, // 30 seconds
		OWF_15SECS, // 15 seconds
		OWF_NOLIMIT, // NO Limit
	};

	/**
	 * This enum also has no explicit code; its numeric form is the ordinal.
	 */
	public static enum BoardSkillLevel {
		BSKILL_VETERAN, BSKILL_GRADUATE, BSKILL_BASIC, BSKILL_PERFECT,
	};

	public static enum ScorePanelMode {
		OpaqueUnified(0), OpaqueSplit(1), TranslucentUnified(2), TranslucentSplit(3),

		Classic(4),

		Transparent(5);

		private final int mode;

		ScorePanelMode(int m) {
			mode = m;
		}

		public int getScorePanelMode() {
			return mode;
		}

		/**
		 * Unknown codes fall back to OpaqueSplit, while RestoreUserSettings uses Classic as the
		 * default when the key is absent.
		 */
		public static ScorePanelMode fromScorePanelMode(int m) {
			for (ScorePanelMode r : values()) {
				if (r.mode == m)
					return r;
			}
			return OpaqueSplit;
		}
	};

	public static ScorePanelMode eScorePanelMode = ScorePanelMode.OpaqueSplit;

	public static enum GameControlsLayout {
		Unified(0), Classic(1), Transparent(2);

		private final int layout;

		GameControlsLayout(int m) {
			layout = m;
		}

		public int getGameControlsLayout() {
			return layout;
		}

		/**
		 * Unknown codes fall back to Transparent, the same as the stored default.
		 */
		public static GameControlsLayout fromGameControlsLayout(int m) {
			for (GameControlsLayout r : values()) {
				if (r.layout == m)
					return r;
			}
			return Transparent;
		}
	};

	public static GameControlsLayout eGameControlsLayout = GameControlsLayout.Transparent;

	public static boolean enableSounds = true;
	public static boolean enablePanMode = true;
	public static boolean resetFreeViewCamera = false;
	public static boolean resumeLastSession = true;
	public static boolean enableMusic = false;
	public static boolean enableUISounds = true;

	public static boolean tableSpots = true;
	public static float defaultAmb[] = { 0.5f, 0.5f, 0.5f, 1.0f };
	public static float defaultDiff[] = { 0.85f, 0.85f, 0.85f, 1.0f };
	public static float defaultSpec[] = { 0.9f, 0.9f, 0.9f, 1.0f };
	public static float defaultShine = 4.0f;
	public static float sceneryRotn = 0.0f;
	public static float touchSensitivity = 0.7f;

	/**
	 * RestoreUserSettings falls back to the same value, written there as 0x32CC00, for the pool
	 * table; the other tables default to 0.
	 */
	public static int poolTableColor = 0x0032CC00;
	public static int carromTableColor = 0;
	public static int crokTableColor = 0;
	public static int poolTableBorder = 0;
	public static int carromTableBorder = 0;
	public static int crokTableBorder = 0;

	public static String versionName = "";
	public static String serverNotifTS = ""; // server notification timestamp

	public static boolean useVBOs = true;
	public static boolean trainingCueBall = false;
	public static boolean trueColorRendering = false;

	/**
	 * The index into lightValues. It is declared as 12, but the static block further down runs
	 * after this initializer and rotates it to 13.
	 */
	public static int curLightIdx = 12;

	/**
	 * Holds 14 entries. Each packs one 4-bit level into three nibbles, running from 0x2 at index 0
	 * to 0xF at index 13. SetAmbLight divides each nibble by 16, so index 0 gives 0.125 per
	 * channel.
	 */
	private static short[] lightValues = { (short) ((0x2 << 8) | (0x2 << 4) | 0x2),
			(short) ((0x3 << 8) | (0x3 << 4) | 0x3), (short) ((0x4 << 8) | (0x4 << 4) | 0x4),
			(short) ((0x5 << 8) | (0x5 << 4) | 0x5), (short) ((0x6 << 8) | (0x6 << 4) | 0x6),
			(short) ((0x7 << 8) | (0x7 << 4) | 0x7), (short) ((0x8 << 8) | (0x8 << 4) | 0x8),
			(short) ((0x9 << 8) | (0x9 << 4) | 0x9), (short) ((0xA << 8) | (0xA << 4) | 0xA),
			(short) ((0xB << 8) | (0xB << 4) | 0xB), (short) ((0xC << 8) | (0xC << 4) | 0xC),
			(short) ((0xD << 8) | (0xD << 4) | 0xD), (short) ((0xE << 8) | (0xE << 4) | 0xE),
			(short) ((0xF << 8) | (0xF << 4) | 0xF), };

	/**
	 * Only the first three components are ever written; the fourth stays 1.0.
	 */
	public static float[] ambLight = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

	static {
		// Static initializers run in text order, so this runs after curLightIdx and lightValues
		// are set. It moves the index from 12 to 13 and fills ambLight with 15/16 = 0.9375 per
		// channel.
		RotateAmbLight();
	}

	/**
	 * Must run before RestoreUserSettings, because the values set here are its fallbacks:
	 * isGoogleTV for showZoomButton, and the current trueColorRendering and useGlFinish for their
	 * own keys.
	 */
	public static void Initialize(Context ctx) {
		// Asks the package manager for the TV system feature; the result decides the default for
		// the zoom button.
		isGoogleTV = ctx.getPackageManager()
						.hasSystemFeature("com.google.android.tv");

		/*
		 * Model list:
		 * Samsung-Galaxy-S-Cases: GT-I9000, GT-I9000B, GT-I9000M, GT-I9000T, GT-I9003.
		 * Samsung-Galaxy-S2-Cases: GT-I9100, GT-I9100G, GT-I9108, GT-I9100P, SPH-D710, SGH-T989, SGH-I777, SGH-I727, SGH-I927, SCH-R760, GT-I9100T, SGH-i727R, GT-I9100M, SGH-I757M, SGH-T989D.
		 * Samsung-Galaxy-S3-Cases: GT-I9300, SGH-T999, SGH-I747, SPH-L710, SCH-I535, SHV-E210K, SHV-E210L, SHV-E210S, SGH-N064, SCH-R530.
		 * Amazon Fire: KINDLE FIRE, KFJWA, KFJWI, KFTT, KFOT
		 */

		if (Build.MODEL.equalsIgnoreCase("GT-I9100") ||
				Build.MODEL.equalsIgnoreCase("GT-I9100G") ||
				Build.MODEL.equalsIgnoreCase("GT-I9108") ||
				Build.MODEL.equalsIgnoreCase("GT-I9100P") ||
				Build.MODEL.equalsIgnoreCase("SPH-D710") ||
				Build.MODEL.equalsIgnoreCase("SGH-T989") ||
				Build.MODEL.equalsIgnoreCase("SGH-I777") ||
				Build.MODEL.equalsIgnoreCase("SGH-I727") ||
				Build.MODEL.equalsIgnoreCase("SGH-I927") ||
				Build.MODEL.equalsIgnoreCase("SCH-R760") ||
				Build.MODEL.equalsIgnoreCase("GT-I9100T") ||
				Build.MODEL.equalsIgnoreCase("SGH-i727R") ||
				Build.MODEL.equalsIgnoreCase("GT-I9100M") ||
				Build.MODEL.equalsIgnoreCase("SGH-I757M") ||
				Build.MODEL.equalsIgnoreCase("SGH-T989D")) {
		}
		if (Build.MODEL.equalsIgnoreCase("GT-I9300") ||
				Build.MODEL.equalsIgnoreCase("SGH-T999") ||
				Build.MODEL.equalsIgnoreCase("SGH-I747") ||
				Build.MODEL.equalsIgnoreCase("SPH-L710") ||
				Build.MODEL.equalsIgnoreCase("SCH-I535") ||
				Build.MODEL.equalsIgnoreCase("SHV-E210K") ||
				Build.MODEL.equalsIgnoreCase("SHV-E210L") ||
				Build.MODEL.equalsIgnoreCase("SHV-E210S") ||
				Build.MODEL.equalsIgnoreCase("SGH-N064") ||
				Build.MODEL.equalsIgnoreCase("SCH-R530")) {
		}
		if (Build.MODEL.equalsIgnoreCase("KINDLE FIRE") ||
				Build.MODEL.equalsIgnoreCase("KFJWA") ||
				Build.MODEL.equalsIgnoreCase("KFJWI") ||
				Build.MODEL.equalsIgnoreCase("KFTT") ||
				Build.MODEL.equalsIgnoreCase("KFOT")) {
		}
		if (Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("ONE")) {
		}

		// True for all devices except the models listed next, which turn it off.
		trueColorRendering = true;

		if (Build.MODEL.equalsIgnoreCase("GT-S5360") ||
				Build.MODEL.equalsIgnoreCase("GT-S5360L") ||
				Build.MODEL.equalsIgnoreCase("GT-S5360B") ||
				Build.MODEL.equalsIgnoreCase("GT-S5360T") ||
				Build.MODEL.equalsIgnoreCase("GT-S5363") ||
				Build.MODEL.equalsIgnoreCase("GT-S5367") ||
				Build.MODEL.equalsIgnoreCase("GT-S5368") ||
				Build.MODEL.equalsIgnoreCase("GT-S5369")) {
			trueColorRendering = false;
		}

		// Overrides the field's initial true. A value stored under "useGlFinish" still wins once
		// RestoreUserSettings runs.
		useGlFinish = false;
	}

	/**
	 * Gives VeryHigh for the five listed model strings, compared without regard to case, and High
	 * for every other device. RestoreUserSettings uses the result only when no stored value
	 * exists.
	 */
	private static GamePieceRenderQuality defaultRenderQuality() {

		boolean isGalaxyS = false;

		if (Build.MODEL.equalsIgnoreCase("GT-I9000") ||
				Build.MODEL.equalsIgnoreCase("GT-I9000B") ||
				Build.MODEL.equalsIgnoreCase("GT-I9000M") ||
				Build.MODEL.equalsIgnoreCase("GT-I9000T") ||
				Build.MODEL.equalsIgnoreCase("GT-I9003")) {
			isGalaxyS = true;
		}

		return (isGalaxyS) ? GamePieceRenderQuality.VeryHigh : GamePieceRenderQuality.High;
	}

	/**
	 * Returns 0 when the package lookup throws. RestoreUserSettings treats a stored 0 the same as
	 * a missing key, so every version migration branch runs.
	 */
	private static int getPackageVersionCode(Context ctx) {
		int res = 0;
		PackageInfo pInfo;
		try {
			pInfo = ctx.getPackageManager()
						.getPackageInfo(ctx.getPackageName(), 0);
			res = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return res;
	}

	/**
	 * Reads each game's statistics from the "Carrom3DCashValues" store, using a per-game key
	 * prefix. It is called only when the statistics file cannot be used, and its prefixes must
	 * match those in SaveStats.
	 */
	private static void LoadStats(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences("Carrom3DCashValues", Context.MODE_PRIVATE);

		GameSelection.statsSquareCarrom.getStats(preferences, "SquareCarrom");
		GameSelection.statsRoundCarrom.getStats(preferences, "RoundCarrom");
		GameSelection.statsHexCarrom.getStats(preferences, "HexCarrom");
		GameSelection.statsCrokinole.getStats(preferences, "Crokinole");
		GameSelection.statsPoolUS8.getStats(preferences, "PoolUS8");
		GameSelection.statsPoolUK8.getStats(preferences, "PoolUK8");
		GameSelection.statsPoolUS9.getStats(preferences, "PoolUS9");
		GameSelection.statsPoolUS6.getStats(preferences, "PoolUS6");
		GameSelection.statsPoolUS10.getStats(preferences, "PoolUS10");
		GameSelection.statsPoolUS3.getStats(preferences, "PoolUS3");
		GameSelection.statsPoolUS7.getStats(preferences, "PoolUS7");
		GameSelection.statsPoolStraight.getStats(preferences, "PoolStraight");
		GameSelection.statsPoolRotation.getStats(preferences, "PoolRotation");
		GameSelection.statsOnePocket.getStats(preferences, "OnePocket");
		GameSelection.statsCaromBilliards.getStats(preferences, "CaromBilliards");
		GameSelection.statsCaromBilliardsOneCushion.getStats(preferences, "CaromBilliardsOneCushion");
		GameSelection.statsBilliard4Ball.getStats(preferences, "Billiard4Ball");
		GameSelection.statsSnooker.getStats(preferences, "Snooker");
		GameSelection.statsSnooker6.getStats(preferences, "Snooker6");
		GameSelection.statsSnooker10.getStats(preferences, "Snooker10");
		GameSelection.statsPoolDrill.getStats(preferences, "PoolDrill");
		GameSelection.statsPoolDrill2.getStats(preferences, "PoolDrill2");
		GameSelection.statsSnookerDrill2.getStats(preferences, "SnookerDrill2");
		GameSelection.statsBankPool.getStats(preferences, "BankPool");

		GameSelection.LoadAchievements(preferences);
	}

	/**
	 * Returns 0 after a full, checksum-valid read and 1 otherwise: for a missing file, a file
	 * shorter than 10 bytes, a checksum mismatch, or any exception. If an exception occurs partway
	 * through deserialization, the stats objects read before it keep their new values even though
	 * 1 is returned.
	 */
	private static int LoadStatsFromFile(Context ctx) {
		String TAG = "STATS";
		try {
			String fname = "gamestats.def";
			// The minimum file length accepted; shorter files skip parsing and return 1.
			int testLen = 10;

			FileInputStream fis = ctx.openFileInput(fname);
			// Takes the file size from the channel and narrows it to int before allocating the
			// buffer.
			int len = (int) (fis.getChannel()
								.size());

			if (len >= testLen) {
				boolean fvalid = true;
				byte[] buffer = new byte[len];
				fis.read(buffer);

				// Four XOR lanes: lane k folds the bytes at offsets k, k+4, k+8 and so on, below
				// len-4. For a 12-byte file, lane 0 is b0^b4 and lane 3 is b3^b7, and these are
				// compared with the stored bytes b8 through b11.
				byte chksum0 = 0, chksum1 = 0, chksum2 = 0, chksum3 = 0;
				// checksum 4 byte checksum
				int istep = 4;
				for (int offset = 0; offset < (len - 4); offset += istep) {
					chksum0 = (byte) (buffer[offset + 0] ^ chksum0);
				}
				for (int offset = 1; offset < (len - 4); offset += istep) {
					chksum1 = (byte) (buffer[offset + 0] ^ chksum1);
				}
				for (int offset = 2; offset < (len - 4); offset += istep) {
					chksum2 = (byte) (buffer[offset + 0] ^ chksum2);
				}
				for (int offset = 3; offset < (len - 4); offset += istep) {
					chksum3 = (byte) (buffer[offset + 0] ^ chksum3);
				}

				// All four lane checksums must equal the last four bytes for the data to be used.
				if (chksum0 != buffer[len - 4])
					fvalid = false;
				if (chksum1 != buffer[len - 3])
					fvalid = false;
				if (chksum2 != buffer[len - 2])
					fvalid = false;
				if (chksum3 != buffer[len - 1])
					fvalid = false;

				if (fvalid == true) {
					// Wrapping uses ByteBuffer's default big-endian order, the same order as the
					// buffer SaveStatsToFile allocates. The deserialize order must mirror
					// SaveStatsToFile exactly, and it differs from LoadStats, for example with Hex
					// before Round.
					ByteBuffer bb = ByteBuffer.wrap(buffer);

					GameSelection.statsSquareCarrom.deserialize(bb);
					GameSelection.statsHexCarrom.deserialize(bb);
					GameSelection.statsRoundCarrom.deserialize(bb);
					GameSelection.statsCrokinole.deserialize(bb);
					GameSelection.statsPoolUS8.deserialize(bb);
					GameSelection.statsPoolUK8.deserialize(bb);
					GameSelection.statsPoolUS9.deserialize(bb);
					GameSelection.statsPoolUS6.deserialize(bb);
					GameSelection.statsPoolUS10.deserialize(bb);
					GameSelection.statsPoolUS3.deserialize(bb);
					GameSelection.statsPoolUS7.deserialize(bb);
					GameSelection.statsPoolStraight.deserialize(bb);
					GameSelection.statsPoolRotation.deserialize(bb);
					GameSelection.statsSnooker.deserialize(bb);
					GameSelection.statsSnooker6.deserialize(bb);
					GameSelection.statsSnooker10.deserialize(bb);
					GameSelection.statsPoolDrill.deserialize(bb);
					GameSelection.statsOnePocket.deserialize(bb);
					GameSelection.statsCaromBilliards.deserialize(bb);
					GameSelection.statsCaromBilliardsOneCushion.deserialize(bb);
					GameSelection.statsBilliard4Ball.deserialize(bb);
					GameSelection.statsPoolDrill2.deserialize(bb);
					GameSelection.statsSnookerDrill2.deserialize(bb);
					GameSelection.statsBankPool.deserialize(bb);

					// Nine ints follow the 24 stats blocks, in the same order SaveStatsToFile
					// writes them.
					GameSelection.maxBallsPottedInSingleStroke = bb.getInt();
					GameSelection.maxCarromMenPottedInSingleStroke = bb.getInt();
					GameSelection.gamesWonWithoutOpponentPlaying = bb.getInt();
					GameSelection.totalBallsPotted = bb.getInt();
					GameSelection.totalCarromMenPotted = bb.getInt();
					GameSelection.leastTimeToWinInSeconds = bb.getInt();
					GameSelection.longestWinningStreak = bb.getInt();
					GameSelection.currentWinningStreak = bb.getInt();
					GameSelection.numberof147Breaks = bb.getInt();

					return 0;
				}
				// A checksum mismatch leaves every stats object unchanged.
				Log.d(TAG, "Invalid file");
				return 1;
			}
			Log.d(TAG, "Invalid File Length");
		} catch (Exception e) {
			// String.valueOf turns a null exception message into "null", so the log call receives
			// a non-null string.
			Log.d(TAG, String.valueOf(e.getMessage()));
		}
		return 1;
	}

	/**
	 * File layout: 24 stats blocks, then 9 ints, then 4 checksum bytes, all in a fixed 1024-byte
	 * buffer. The writes happen before the try block, so content that exceeds the buffer throws
	 * BufferOverflowException to the caller. The method returns 0 whether or not the file write
	 * succeeds.
	 */
	private static int SaveStatsToFile(Context ctx) {
		ByteBuffer bb = ByteBuffer.allocate(1 * 1024);

		GameSelection.statsSquareCarrom.serialize(bb);
		GameSelection.statsHexCarrom.serialize(bb);
		GameSelection.statsRoundCarrom.serialize(bb);
		GameSelection.statsCrokinole.serialize(bb);
		GameSelection.statsPoolUS8.serialize(bb);
		GameSelection.statsPoolUK8.serialize(bb);
		GameSelection.statsPoolUS9.serialize(bb);
		GameSelection.statsPoolUS6.serialize(bb);
		GameSelection.statsPoolUS10.serialize(bb);
		GameSelection.statsPoolUS3.serialize(bb);
		GameSelection.statsPoolUS7.serialize(bb);
		GameSelection.statsPoolStraight.serialize(bb);
		GameSelection.statsPoolRotation.serialize(bb);
		GameSelection.statsSnooker.serialize(bb);
		GameSelection.statsSnooker6.serialize(bb);
		GameSelection.statsSnooker10.serialize(bb);
		GameSelection.statsPoolDrill.serialize(bb);
		GameSelection.statsOnePocket.serialize(bb);
		GameSelection.statsCaromBilliards.serialize(bb);
		GameSelection.statsCaromBilliardsOneCushion.serialize(bb);
		GameSelection.statsBilliard4Ball.serialize(bb);
		GameSelection.statsPoolDrill2.serialize(bb);
		GameSelection.statsSnookerDrill2.serialize(bb);
		GameSelection.statsBankPool.serialize(bb);

		bb.putInt(GameSelection.maxBallsPottedInSingleStroke);
		bb.putInt(GameSelection.maxCarromMenPottedInSingleStroke);
		bb.putInt(GameSelection.gamesWonWithoutOpponentPlaying);
		bb.putInt(GameSelection.totalBallsPotted);
		bb.putInt(GameSelection.totalCarromMenPotted);
		bb.putInt(GameSelection.leastTimeToWinInSeconds);
		bb.putInt(GameSelection.longestWinningStreak);
		bb.putInt(GameSelection.currentWinningStreak);
		bb.putInt(GameSelection.numberof147Breaks);

		// Now the checksum argument (4 bytes so as to maintain 4 alignment)
		byte[] cs = new byte[4];
		// The checksum slots start at zero, and x^0 = x, so the loops below leave each slot
		// holding just its lane's XOR.
		cs[0] = 0x0;
		cs[1] = 0x0;
		cs[2] = 0x0;
		cs[3] = 0x0;
		bb.put(cs[0]);
		bb.put(cs[1]);
		bb.put(cs[2]);
		bb.put(cs[3]);

		try {
			// checksum
			int pos = bb.position();
			// clear() resets the position to 0 without erasing data, so the next get copies
			// exactly the pos bytes written.
			bb.clear();
			byte[] sbuff = new byte[pos];
			bb.get(sbuff, 0, pos);

			int istep = 4;
			// end marks the first checksum byte. Each loop folds lane k of the preceding bytes
			// into sbuff[end+k], which is the layout LoadStatsFromFile checks.
			int end = pos - 4;
			for (int s = 0; s < end; s = s + istep) {
				sbuff[end] = (byte) (sbuff[end] ^ sbuff[s]);
			}
			for (int s = 1; s < end; s = s + istep) {
				sbuff[end + 1] = (byte) (sbuff[end + 1] ^ sbuff[s]);
			}
			for (int s = 2; s < end; s = s + istep) {
				sbuff[end + 2] = (byte) (sbuff[end + 2] ^ sbuff[s]);
			}
			for (int s = 3; s < end; s = s + istep) {
				sbuff[end + 3] = (byte) (sbuff[end + 3] ^ sbuff[s]);
			}

			String fname = "gamestats.def";
			// Mode 0 equals Context.MODE_PRIVATE, and the open replaces any existing file.
			FileOutputStream fos = ctx.openFileOutput(fname, 0);
			fos.write(sbuff);
			fos.close();
			return 0;
		} catch (Exception e) {}
		return 0;
	}

	/**
	 * Writes to the same "Carrom3DCashValues" store, with the same key prefixes LoadStats reads,
	 * and commits synchronously.
	 */
	private static void SaveStats(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences("Carrom3DCashValues", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();

		GameSelection.statsSquareCarrom.putStats(ed, "SquareCarrom");
		GameSelection.statsRoundCarrom.putStats(ed, "RoundCarrom");
		GameSelection.statsHexCarrom.putStats(ed, "HexCarrom");
		GameSelection.statsCrokinole.putStats(ed, "Crokinole");
		GameSelection.statsPoolUS8.putStats(ed, "PoolUS8");
		GameSelection.statsPoolUK8.putStats(ed, "PoolUK8");
		GameSelection.statsPoolUS9.putStats(ed, "PoolUS9");
		GameSelection.statsPoolUS6.putStats(ed, "PoolUS6");
		GameSelection.statsPoolUS10.putStats(ed, "PoolUS10");
		GameSelection.statsPoolUS3.putStats(ed, "PoolUS3");
		GameSelection.statsPoolUS7.putStats(ed, "PoolUS7");
		GameSelection.statsPoolStraight.putStats(ed, "PoolStraight");
		GameSelection.statsPoolRotation.putStats(ed, "PoolRotation");
		GameSelection.statsOnePocket.putStats(ed, "OnePocket");
		GameSelection.statsCaromBilliards.putStats(ed, "CaromBilliards");
		GameSelection.statsCaromBilliardsOneCushion.putStats(ed, "CaromBilliardsOneCushion");
		GameSelection.statsBilliard4Ball.putStats(ed, "Billiard4Ball");
		GameSelection.statsSnooker.putStats(ed, "Snooker");
		GameSelection.statsSnooker6.putStats(ed, "Snooker6");
		GameSelection.statsSnooker10.putStats(ed, "Snooker10");
		GameSelection.statsPoolDrill.putStats(ed, "PoolDrill");
		GameSelection.statsPoolDrill2.putStats(ed, "PoolDrill2");
		GameSelection.statsSnookerDrill2.putStats(ed, "SnookerDrill2");
		GameSelection.statsBankPool.putStats(ed, "BankPool");

		GameSelection.SaveAchievements(ed);
		ed.commit();
	}

	/**
	 * Call Initialize first, since several fallbacks here read fields it sets. Each key must match
	 * the key SaveUserSettings writes.
	 */
	public static void RestoreUserSettings(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);

		// Absent on a fresh install, so the value is 0 and every pkgVersion < N branch below runs.
		int pkgVersion = settings.getInt("pkgVersion", 0);

		showScenery = settings.getBoolean("showScenery", true);
		showPedestal = settings.getBoolean("showPedestal", true);
		showPocketNets = settings.getBoolean("showPocketNets", true);
		showShadows = settings.getBoolean("showShadows", true);

		hideOffBoardGamePieces = settings.getBoolean("hideOffBoardGamePieces", false);
		hidePrompts = settings.getBoolean("hidePrompts", true);

		trainingCueBall = settings.getBoolean("trainingCueBall", false);
		// Defaults to visible only on devices that Initialize identified as TV.
		showZoomButton = settings.getBoolean("showZoomButton", isGoogleTV);
		showMenuButton = settings.getBoolean("showMenuButton", true);
		showReplayButton = settings.getBoolean("showReplayButton", true);
		showExtrasButton = settings.getBoolean("showExtrasButton", true);
		showCueContactImage = settings.getBoolean("showCueContactImage", true);

		// Falls back to whatever Initialize decided for this model.
		trueColorRendering = settings.getBoolean("trueColorRendering", trueColorRendering);

		enableSounds = settings.getBoolean("enableSounds", true);
		enableUISounds = settings.getBoolean("enableUISounds", true);

		enableMusic = settings.getBoolean("enableMusic", false);

		tableSpots = settings.getBoolean("tableSpots", true);
		useVBOs = settings.getBoolean("useVBOs2", true);
		preventSleep = settings.getBoolean("preventSleep", true);
		useGlFinish = settings.getBoolean("useGlFinish", useGlFinish);

		enablePanMode = settings.getBoolean("enablePanMode", true);
		resetFreeViewCamera = settings.getBoolean("resetFreeViewCamera", false);

		// Reads the light index, which SetAmbLight then clamps to 13; a stored 20 becomes 13 and
		// is kept as 13.
		curLightIdx = settings.getInt("ambientLightIdx2", 12);
		Settings.SetAmbLight();

		int n = settings.getInt("lightSource", LightSource.Directional.getSource());
		lightSource = LightSource.fromSource(n);

		n = settings.getInt("textureResolution", TextureResolution.Auto.getResolution());
		eTexResolution = TextureResolution.fromResolution(n);

		n = settings.getInt("APSkillLevel", APSkill.AP_VETERAN.getSkill());
		eAPSkillLevel = APSkill.fromSkill(n);

		// Falls back to Study whatever the SDK level, unlike the field initializer.
		n = settings.getInt("Scenery", Scenery.Study.getScenery());
		eScenery = Scenery.fromScenery(n);

		n = settings.getInt("PoolBallTexture", BallTexture.Fancy13.getBallTexture());
		ePoolBallTexture = BallTexture.fromBallTexture(n);

		n = settings.getInt("SnookerBallTexture", BallTexture.Default.getBallTexture());
		eSnookerBallTexture = BallTexture.fromBallTexture(n);

		// The default is VeryHigh on Jelly Bean and later and High before that; it applies only
		// when no value is stored.
		int defComp = (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) ? MeshComplexity.VeryHigh.getMeshComplexity() : MeshComplexity.High.getMeshComplexity();
		n = settings.getInt("MeshComplexity", defComp);
		eMeshComplexity = MeshComplexity.fromMeshComplexity(n);

		defComp = defaultRenderQuality().getGamePieceRenderQuality();
		n = settings.getInt("GamePieceRenderQuality", defComp);
		eGamePieceRenderQuality = GamePieceRenderQuality.fromGamePieceRenderQuality(n);

		n = settings.getInt("UIControlsSize", UIControlsSize.Standard.getUIControlsSize());
		eUIControlsSize = UIControlsSize.fromUIControlsSize(n);

		n = settings.getInt("ShootOption", ShootOptions.Both.getOption());
		eShootOption = ShootOptions.fromOption(n);

		sceneryRotn = settings.getFloat("sceneryRotn", 0.0f);
		touchSensitivity = settings.getFloat("touchSensitivity", 0.7f);
		enableScorePanelHiding = settings.getBoolean("enableScorePanelHiding", true);
		enableCueMultiTouch = settings.getBoolean("enableCueMultiTouch", true);
		AIMayConcede = settings.getBoolean("AIMayConcede", true);
		useImmersiveMode = settings.getBoolean("useImmersiveMode", false);

		n = settings.getInt("ShowTrajectory", CollisionVector.ObjShort.getVec());
		eCollisionVector = CollisionVector.fromVec(n);
		elasticShots = settings.getBoolean("elasticShots", false);
		strikerFric = settings.getFloat("strikerFric", DEF_strikerFric);
		coinFric = settings.getFloat("coinFric", DEF_coinFric);
		crokFric = settings.getFloat("crokFric", DEF_crokFric);
		strikerCoinMassRatio = settings.getFloat("strikerCoinMassRatio", DEF_strikerCoinMassRatio);
		poolCueMassRatio = settings.getFloat("poolCueMassRatio", DEF_poolCueMassRatio);

		// The Classic fallback differs from the field default and from the fromScorePanelMode
		// fallback, both OpaqueSplit.
		n = settings.getInt("ScorePanelMode", ScorePanelMode.Classic.getScorePanelMode());
		eScorePanelMode = ScorePanelMode.fromScorePanelMode(n);

		n = settings.getInt("GameControlsLayout", GameControlsLayout.Transparent.getGameControlsLayout());
		eGameControlsLayout = GameControlsLayout.fromGameControlsLayout(n);

		// For a stored version below 262, the stored panel mode is ignored and Classic is used.
		// SaveUserSettings then stores the current version code, so on later starts the stored
		// mode is read as usual.
		if (pkgVersion < 262) {
			// Reset the ScorePanelMode for all upgrading users to Classic.
			eScorePanelMode = ScorePanelMode.Classic;
		}

		if (pkgVersion < 260) {
			// Reset resumeLastSession for all upgrading users
			resumeLastSession = true;
			// Overrides the texture read from "PoolBallTexture" above, which a stored version
			// below 260 ignores.
			ePoolBallTexture = BallTexture.Fancy13;
			poolTableColor = 0x32CC00;
		} else {
			// When this path runs, a missing key gives false, unlike the forced true in the
			// migration branch and the field's initial value.
			resumeLastSession = settings.getBoolean("resumeLastSession", false);
			poolTableColor = settings.getInt("poolTableColor", 0x32CC00);
		}

		// For stored versions below 250, the five physics values are reset to their defaults and
		// any stored values are ignored.
		if (pkgVersion < 250) {
			rollingFric = DEF_rollingFric;
			poolSlidingFric = DEF_poolSlidingFric;
			restitution = DEF_restitution;
			poolCushRest = DEF_poolCushRest;
			poolCushComprFactor = DEF_poolCushComprFactor;
		} else {
			rollingFric = settings.getFloat("rollingFric", DEF_rollingFric);
			poolSlidingFric = settings.getFloat("poolSlidingFric", DEF_poolSlidingFric);
			restitution = settings.getFloat("restitution", DEF_restitution);
			poolCushRest = settings.getFloat("poolCushRest", DEF_poolCushRest);
			poolCushComprFactor = settings.getFloat("poolCushComprFactor", DEF_poolCushComprFactor);
		}

		// For stored versions below 240, the pool border is reset to 0 and the stored value is
		// ignored.
		if (pkgVersion < 240) {
			poolTableBorder = 0;
		} else {
			poolTableBorder = settings.getInt("poolTableBorder", 0);
		}

		fieldOfView = settings.getFloat("fieldOfView", DEF_fieldOfView);
		pollOnlinePlayers = settings.getBoolean("pollOnlinePlayers", true);
		n = settings.getInt("OnlineChat", OnlineChat.Private.getOnlineChat());
		eOnlineChat = OnlineChat.fromOnlineChat(n);
		serverNotifTS = settings.getString("serverNotifTS", "");
		// Also restores GameSelection's counters from this store, since SaveUserSettings writes
		// them here.
		GameSelection.numGamesPlayed = settings.getInt("numGamesPlayed", 0);
		GameSelection.ratingAdded = settings.getBoolean("ratingAdded", false);
		carromTableColor = settings.getInt("carromTableColor", 0);
		crokTableColor = settings.getInt("crokTableColor", 0);
		carromTableBorder = settings.getInt("carromTableBorder", 0);
		crokTableBorder = settings.getInt("crokTableBorder", 0);

		// The file takes priority. If it fails for any reason, statistics come from the preference
		// store and are written straight back to the file, so the next start reads the file. On a
		// first run, for example, LoadStatsFromFile returns 1, then LoadStats reads defaults and
		// SaveStatsToFile creates the file.
		if (LoadStatsFromFile(ctx) != 0) {
			LoadStats(ctx);
			SaveStatsToFile(ctx);
		}
	}

	/**
	 * Writes every field under the same keys RestoreUserSettings reads, then saves the statistics
	 * file and signals the backup service.
	 */
	public static void SaveUserSettings(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor myedit = settings.edit();

		// Stores the current version code, so the next restore skips every migration branch whose
		// threshold is at or below it.
		myedit.putInt("pkgVersion", getPackageVersionCode(ctx));
		myedit.putBoolean("showScenery", showScenery);
		myedit.putBoolean("showPedestal", showPedestal);
		myedit.putBoolean("showPocketNets", showPocketNets);
		myedit.putBoolean("showShadows", showShadows);

		myedit.putBoolean("hideOffBoardGamePieces", hideOffBoardGamePieces);
		myedit.putBoolean("hidePrompts", hidePrompts);

		myedit.putBoolean("trainingCueBall", trainingCueBall);
		myedit.putBoolean("showZoomButton", showZoomButton);
		myedit.putBoolean("showMenuButton", showMenuButton);
		myedit.putBoolean("showReplayButton", showReplayButton);
		myedit.putBoolean("showExtrasButton", showExtrasButton);
		myedit.putBoolean("showCueContactImage", showCueContactImage);

		myedit.putBoolean("trueColorRendering", trueColorRendering);

		myedit.putBoolean("enableSounds", enableSounds);
		myedit.putBoolean("enableUISounds", enableUISounds);

		myedit.putBoolean("enableMusic", enableMusic);

		myedit.putBoolean("tableSpots", tableSpots);
		myedit.putBoolean("useVBOs2", useVBOs);
		myedit.putBoolean("preventSleep", preventSleep);
		myedit.putBoolean("useGlFinish", useGlFinish);

		myedit.putBoolean("enablePanMode", enablePanMode);
		myedit.putBoolean("resetFreeViewCamera", resetFreeViewCamera);
		myedit.putBoolean("resumeLastSession", resumeLastSession);

		myedit.putInt("lightSource", lightSource.getSource());
		myedit.putInt("textureResolution", eTexResolution.getResolution());
		myedit.putInt("APSkillLevel", eAPSkillLevel.getSkill());
		myedit.putInt("Scenery", eScenery.getScenery());
		myedit.putInt("PoolBallTexture", ePoolBallTexture.getBallTexture());
		myedit.putInt("SnookerBallTexture", eSnookerBallTexture.getBallTexture());
		myedit.putInt("MeshComplexity", eMeshComplexity.getMeshComplexity());
		myedit.putInt("GamePieceRenderQuality", eGamePieceRenderQuality.getGamePieceRenderQuality());
		myedit.putInt("UIControlsSize", eUIControlsSize.getUIControlsSize());
		myedit.putInt("ShootOption", eShootOption.getOption());

		myedit.putInt("ambientLightIdx2", curLightIdx);
		myedit.putFloat("sceneryRotn", sceneryRotn);
		myedit.putFloat("touchSensitivity", touchSensitivity);
		myedit.putBoolean("enableScorePanelHiding", enableScorePanelHiding);
		myedit.putBoolean("enableCueMultiTouch", enableCueMultiTouch);
		myedit.putBoolean("AIMayConcede", AIMayConcede);
		myedit.putBoolean("useImmersiveMode", useImmersiveMode);
		myedit.putInt("ShowTrajectory", eCollisionVector.getVec());
		myedit.putBoolean("elasticShots", elasticShots);
		myedit.putFloat("strikerFric", strikerFric);
		myedit.putFloat("coinFric", coinFric);
		myedit.putFloat("rollingFric", rollingFric);
		myedit.putFloat("crokFric", crokFric);
		myedit.putFloat("strikerCoinMassRatio", strikerCoinMassRatio);
		myedit.putFloat("poolCueMassRatio", poolCueMassRatio);
		myedit.putFloat("restitution", restitution);
		myedit.putFloat("poolCushRest", poolCushRest);
		myedit.putFloat("poolCushComprFactor", poolCushComprFactor);
		myedit.putFloat("poolSlidingFric", poolSlidingFric);
		myedit.putFloat("fieldOfView", fieldOfView);
		myedit.putBoolean("pollOnlinePlayers", pollOnlinePlayers);
		myedit.putInt("OnlineChat", eOnlineChat.getOnlineChat());
		myedit.putInt("ScorePanelMode", eScorePanelMode.getScorePanelMode());
		myedit.putInt("GameControlsLayout", eGameControlsLayout.getGameControlsLayout());
		myedit.putString("serverNotifTS", serverNotifTS);
		myedit.putInt("numGamesPlayed", GameSelection.numGamesPlayed);
		myedit.putBoolean("ratingAdded", GameSelection.ratingAdded);
		myedit.putInt("poolTableColor", poolTableColor);
		myedit.putInt("carromTableColor", carromTableColor);
		myedit.putInt("crokTableColor", crokTableColor);
		myedit.putInt("poolTableBorder", poolTableBorder);
		myedit.putInt("carromTableBorder", carromTableBorder);
		myedit.putInt("crokTableBorder", crokTableBorder);

		// commit() writes synchronously before the statistics file is written.
		myedit.commit();
		SaveStatsToFile(ctx);

		// dataChanged asks the Android backup service to schedule a backup of this app's data.
		BackupManager bM = new BackupManager(ctx);
		bM.dataChanged();
	}

	/**
	 * Opens the store and commits one key synchronously. If the name is one of the keys
	 * SaveUserSettings writes, the next full save replaces it with the field value.
	 */
	public static void UpdatePrefInt(Context ctx, String name, int val) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor myedit = settings.edit();
		myedit.putInt(name, val);
		myedit.commit();
	}

	/**
	 * Same single-key pattern as UpdatePrefInt, for booleans.
	 */
	public static void UpdatePrefBoolean(Context ctx, String name, boolean val) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor myedit = settings.edit();
		myedit.putBoolean(name, val);
		myedit.commit();
	}

	/**
	 * Same single-key pattern, for strings; ChangeLanguage uses it to store "myLocale".
	 */
	public static void UpdatePrefString(Context ctx, String name, String val) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor myedit = settings.edit();
		myedit.putString(name, val);
		myedit.commit();
	}

	/**
	 * Returns false when the key is absent.
	 */
	public static boolean GetPrefBoolean(Context ctx, String name) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);
		return settings.getBoolean(name, false);
	}

	/**
	 * Returns null when the key is absent, which SetLocale treats like "default".
	 */
	public static String GetPrefString(Context ctx, String name) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);
		return settings.getString(name, null);
	}

	/**
	 * Reads from a separate "Carrom3DNetworkPrefs" store and returns null when "yourName" has
	 * never been written.
	 */
	public static String GetUserScreenName(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DNetworkPrefs", Context.MODE_PRIVATE);
		return settings.getString("yourName", null);
	}

	/**
	 * An instance method, so callers need a Settings instance. It removes the key from the main
	 * store and commits synchronously.
	 */
	public void DiscardKeyInPreferences(Context ctx, String keyName) {
		SharedPreferences settings = ctx.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor myedit = settings.edit();
		myedit.remove(keyName);
		myedit.commit();
	}

	/**
	 * The value is whatever ChangeLanguage last stored, or null before any change.
	 */
	public static String GetSavedLocale(Context ctx) {
		return GetPrefString(ctx, "myLocale");
	}

	/**
	 * Applies the saved language to the application context's resources, so it must be called
	 * again whenever the saved value changes.
	 */
	public static void SetLocale(Context ctx) {
		String lang = GetSavedLocale(ctx);
		// Null, empty and "default", in any case, all take the device-locale branch below.
		if ((lang != null) && (!lang.isEmpty()) && (!lang.equalsIgnoreCase("default"))) {
			Locale locale;
			// These two codes are matched without regard to case and need a country part; for
			// example "PT_BR" gives language pt, country BR.
			if (lang.equalsIgnoreCase("pt_br")) {
				locale = new Locale("pt", "BR");// portuguese brasil language requires special
												// treatment here
			} else if (lang.equalsIgnoreCase("zh_cn")) {
				locale = new Locale("zh", "CN");// chinese china language requires special treatment
												// here
			} else {
				// Any other code is used as a language only, so "fr" gives new Locale("fr").
				locale = new Locale(lang);
			}

			// A fresh Configuration with only the locale set is passed to updateConfiguration on
			// the application context's Resources.
			Configuration config = new Configuration();
			config.locale = locale;
			Resources resources = ctx.getApplicationContext()
									.getResources();
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		} else {
			// replace with original device locale (as found in settings)
			Locale locale = Resources.getSystem()
										.getConfiguration().locale;
			// Resources.getSystem() reflects the device configuration rather than the app's
			// override, so this restores the device locale.
			Configuration config = new Configuration();
			config.locale = locale;
			Resources resources = ctx.getApplicationContext()
									.getResources();
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	/**
	 * Normalizes null or empty input to "default" before storing it, then applies the result at
	 * once through SetLocale.
	 */
	public static void ChangeLanguage(Context ctx, String lang) {
		if ((lang == null) || (lang.isEmpty()))
			lang = "default";
		UpdatePrefString(ctx, "myLocale", lang);
		SetLocale(ctx);
	}

	/**
	 * Clamps only from above, writing the clamped index back. Entries fit in 12 bits, so a shift
	 * by 8 isolates the top nibble with no mask. Example: index 5 holds 0x777, and each channel
	 * becomes 7/16 = 0.4375.
	 */
	public static void SetAmbLight() {
		curLightIdx = Math.min(curLightIdx, lightValues.length - 1);
		int col = lightValues[curLightIdx];
		ambLight[0] = ((float) (col >> (2 * 4)) / 16.0f);
		ambLight[1] = ((float) ((col >> 4) & 0xF) / 16.0f);
		ambLight[2] = ((float) (col & 0xF) / 16.0f);
	}

	/**
	 * Steps the index forward and wraps after the last entry: 13 becomes 14, which reaches the
	 * table length of 14 and resets to 0, giving 0x222 and 0.125 per channel.
	 */
	public static void RotateAmbLight() {
		curLightIdx++;
		if (curLightIdx >= lightValues.length)
			curLightIdx = 0;
		SetAmbLight();
	}
}
