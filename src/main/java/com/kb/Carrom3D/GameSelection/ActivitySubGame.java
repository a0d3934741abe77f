/*
 * Lists the variants of the game type held in GameSelection.gameType, stores the tapped variant in
 * GameSelection.boardType, and then opens the next selection screen. onCreate chooses one of four
 * row builders to fill the shared icons array, and attaches the click listener that matches it.
 * Each listener maps a row position to a board type, so the order of its cases must match the
 * order in which its builder adds rows. Carrom and crokinole rows go straight to opponent
 * selection, and pool and snooker rows go to the table-shape screen. Drill rows set the opponent
 * to self and pass a no-opponent flag to the table-shape screen.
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

public class ActivitySubGame extends KBActivity
{
	// =========================================================================
	enum TableShapeOption
	{
		None,
		Pool,
		Snooker
	};
	/**
	 * Filled by exactly one CreateRows method in onCreate before the adapter is built; it stays
	 * null when the game type matches no case, and the adapter then receives null.
	 */
	IconRow[] icons = null;

	// =========================================================================
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		Settings.SetLocale(this);

		// Window features must be requested before setContentView, otherwise the framework throws,
		// so these calls come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		((GlobalState)getApplication()).sendScreenHit( "Select Game Type" );

		ListView lv = (ListView)findViewById(R.id.ListView01);

		// Each time this screen is created, the current collision vector is reset to the
		// configured one.
		Settings.eCurrentCollisionVector = Settings.eCollisionVector;

		// The row builder and the listener are chosen together, so row positions and listener
		// cases stay paired; the default case attaches no listener.
		switch ( GameSelection.gameType )
		{
			case Pool:
				CreateRowsPool();
				lv.setOnItemClickListener(listItemClickPool);
				break;
			case Snooker:
				CreateRowsSnooker();
				lv.setOnItemClickListener(listItemClickSnooker);
				break;
			case Carrom:
				CreateRowsCarrom();
				lv.setOnItemClickListener(listItemClickCarrom);
				break;
			case Crokinole:
				CreateRowsCrokinole();
				lv.setOnItemClickListener(listItemClickCrokinole);
				break;
			default:
				break;
		}

		GenericRowAdapter gr = new GenericRowAdapter(this, icons, null );
        lv.setAdapter(gr);

		LoadBannerAd();
	}

	// =========================================================================
	protected OnItemClickListener listItemClickPool = new OnItemClickListener()
	{
		// =====================================================================
		@Override
		public void onItemClick(AdapterView<?> a, View iv, int ii, long l)
		{
			// Only the two drill rows (positions 13 and 14) set these flags, and they always set
			// both together. For example, position 14 selects PoolDrill and calls
			// StartAndCloseNoOpponent(Pool). A position with no case leaves boardType unchanged
			// but still opens the next screen.
			boolean soloOnly = false;
			boolean noOpponent = false;
			switch ( ii )
			{
				case 0:
					GameSelection.boardType = GameSelection.BoardType.Pool8Ball;
					break;
				case 1:
					GameSelection.boardType = GameSelection.BoardType.Pool9Ball;
					break;
				case 2:
					GameSelection.boardType = GameSelection.BoardType.Pool8BallUK;
					break;
				case 3:
					GameSelection.boardType = GameSelection.BoardType.Pool10Ball;
					break;
				case 4:
					GameSelection.boardType = GameSelection.BoardType.Pool3Ball;
					break;
				case 5:
					GameSelection.boardType = GameSelection.BoardType.Pool7Ball;
					break;
				case 6:
					GameSelection.boardType = GameSelection.BoardType.Pool6Ball;
					break;
				case 7:
					GameSelection.boardType = GameSelection.BoardType.PoolStraight;
					break;
				case 8:
					GameSelection.boardType = GameSelection.BoardType.RotationPool;
					break;
				case 9:
					GameSelection.boardType = GameSelection.BoardType.OnePocket;
					break;
				case 10:
					GameSelection.boardType = GameSelection.BoardType.CaromBilliards;
					break;
				case 11:
					GameSelection.boardType = GameSelection.BoardType.CaromBilliardsOneCushion;
					break;
				case 12:
					GameSelection.boardType = GameSelection.BoardType.Billiard4Ball;
					break;
				case 13:
					soloOnly = true;
					noOpponent = true;
					GameSelection.boardType = GameSelection.BoardType.PoolDrill2;
					break;
				case 14:
					soloOnly = true;
					noOpponent = true;
					GameSelection.boardType = GameSelection.BoardType.PoolDrill;
					break;
			}

			if ( noOpponent )
			{
				StartAndCloseNoOpponent( TableShapeOption.Pool );
			}
			else
			{
				StartAndClose( soloOnly, TableShapeOption.Pool );
			}
		}
	};

	// =========================================================================
	protected OnItemClickListener listItemClickSnooker = new OnItemClickListener()
	{
		// =====================================================================
		@Override
		public void onItemClick(AdapterView<?> a, View iv, int ii, long l)
		{
			boolean soloOnly = false;
			boolean noOpponent = false;
			// Position 3 is the drill row; it is built with the poolDrill2 label but selects
			// SnookerDrill2.
			switch ( ii )
			{
				case 0:	GameSelection.boardType = GameSelection.BoardType.Snooker; break;
				case 1:	GameSelection.boardType = GameSelection.BoardType.Snooker6; break;
				case 2:	GameSelection.boardType = GameSelection.BoardType.Snooker10; break;
				case 3:
					soloOnly = true;
					noOpponent = true;
					GameSelection.boardType = GameSelection.BoardType.SnookerDrill2;
					break;
			}

			if ( noOpponent )
			{
				StartAndCloseNoOpponent( TableShapeOption.Snooker );
			}
			else
			{
				StartAndClose( soloOnly, TableShapeOption.Snooker );
			}
		}
	};

	// =========================================================================
	protected OnItemClickListener listItemClickCarrom = new OnItemClickListener()
	{
		// =====================================================================
		@Override
		public void onItemClick(AdapterView<?> a, View iv, int ii, long l)
		{
			// Positions follow CreateRowsCarrom: 0 square, 1 hex, 2 round.
			switch ( ii )
			{
				case 0:	GameSelection.boardType = GameSelection.BoardType.SquareCarrom; break;
				case 1:	GameSelection.boardType = GameSelection.BoardType.HexCarrom; break;
				case 2:	GameSelection.boardType = GameSelection.BoardType.RoundCarrom; break;
			}

			// Passing None routes to OpponentsActivity without the table-shape step, and SoloOnly
			// is false.
			StartAndClose( false, TableShapeOption.None );
		}
	};

	// =========================================================================
	protected OnItemClickListener listItemClickCrokinole = new OnItemClickListener()
	{
		// =====================================================================
		@Override
		public void onItemClick(AdapterView<?> a, View iv, int ii, long l)
		{
			switch ( ii )
			{
				case 0:	GameSelection.boardType = GameSelection.BoardType.Crokinole; break;
			}

			StartAndClose( false, TableShapeOption.None );
		}
	};

	// =========================================================================
	void CreateRowsCarrom()
	{
		icons = new IconRow[3];

		icons[0] = new IconRow(R.drawable.scrm, getString(R.string.scrm));
		icons[1] = new IconRow(R.drawable.hcrm, getString(R.string.hcrm));
		icons[2] = new IconRow(R.drawable.rcrm, getString(R.string.rcrm));
	}

	// =========================================================================
	void CreateRowsCrokinole()
	{
		icons = new IconRow[1];

		icons[0] = new IconRow(R.drawable.crok, getString(R.string.crok));
	}

	// =========================================================================
	void CreateRowsPool()
	{
		// The array is sized to exactly 15, matching cases 0 to 14 of listItemClickPool; adding a
		// row means growing this array and adding a listener case at the same position.
		this.icons = new IconRow[15];

		int index = 0;
		icons[index++] = new IconRow(R.drawable.pool8, getString(R.string.pool8));
		icons[index++] = new IconRow(R.drawable.pool9, getString(R.string.pool9));
		icons[index++] = new IconRow(R.drawable.pool8uk, getString(R.string.pool8uk));
		icons[index++] = new IconRow(R.drawable.pool10, getString(R.string.pool10));
		icons[index++] = new IconRow(R.drawable.pool3, getString(R.string.pool3));
		icons[index++] = new IconRow(R.drawable.pool7ball, getString(R.string.pool7));
		icons[index++] = new IconRow(R.drawable.pool6, getString(R.string.pool6));
		icons[index++] = new IconRow(R.drawable.pool14_1, getString(R.string.poolStraight));
		icons[index++] = new IconRow(R.drawable.rotnpool, getString(R.string.rotationPool));
		icons[index++] = new IconRow(R.drawable.onepocket, getString(R.string.onePocket));
		// The two carom billiards rows share a drawable and differ only in their label.
		icons[index++] = new IconRow(R.drawable.caromblrd, getString(R.string.caromBilliards));		
		icons[index++] = new IconRow(R.drawable.caromblrd, getString(R.string.caromBilliardsOneCushion));		
		icons[index++] = new IconRow(R.drawable.blrd4ball, getString(R.string.billiard4Ball));		
		icons[index++] = new IconRow(R.drawable.pooldrill, getString(R.string.poolDrill2));		
		icons[index++] = new IconRow(R.drawable.pooldrill, getString(R.string.poolDrill));		
	}

	// =========================================================================
	void CreateRowsSnooker()
	{
		// These four rows match cases 0 to 3 of listItemClickSnooker.
		this.icons = new IconRow[4];

		int index = 0;
		icons[index++] = new IconRow(R.drawable.snooker, getString(R.string.snooker15));		
		icons[index++] = new IconRow(R.drawable.snooker6, getString(R.string.snooker6));		
		icons[index++] = new IconRow(R.drawable.snooker10, getString(R.string.snooker10));		
		icons[index++] = new IconRow(R.drawable.pooldrill, getString(R.string.poolDrill2));		
	}

	// =========================================================================
	void StartAndClose( boolean soloOnly, TableShapeOption tsOption )
	{
		Intent intent = new Intent();
		// The SoloOnly extra is attached on both branches for the next screen to read.
		intent.putExtra("com.kb.Carrom3D.SoloOnly", soloOnly);

		if ( tsOption == TableShapeOption.None )
		{
			intent.setClassName( "com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.OpponentsActivity" );
		}
		else
		{
			// name() yields "Pool" or "Snooker" as the extra value.
			intent.putExtra("com.kb.Carrom3D.TableShapeOption", tsOption.name());
			intent.setClassName( "com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.TableShape" );
		}
		startActivity(intent);
	}

	// =========================================================================
	void StartAndCloseNoOpponent( TableShapeOption tsOption )
	{
		// Set before either branch so that whichever screen opens next already sees a self
		// opponent.
		GameSelection.opponent = GameSelection.Opponent.Self;
		if ( tsOption == TableShapeOption.None )
		{
			Intent intent = new Intent();
			// CLEAR_TOP with SINGLE_TOP reuses an existing ActivityMain and removes the activities
			// above it. The new intent is delivered with popAllAndStartGame set to true.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClassName( "com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.ActivityMain" );
			intent.putExtra( "com.kb.Carrom3D.popAllAndStartGame", true );
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent();
			// The NoOpponent flag tells the table-shape screen that opponent selection is skipped.
			intent.putExtra("com.kb.Carrom3D.NoOpponent", true);
			intent.putExtra("com.kb.Carrom3D.TableShapeOption", tsOption.name());
			intent.setClassName( "com.kb.Carrom3D", "com.kb.Carrom3D.GameSelection.TableShape" );
			startActivity(intent);
		}
	}
}
