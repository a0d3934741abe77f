/*
 * Maps the game's sound ids to raw resources, loads them into a SoundPool and plays them at a
 * clamped volume. init must run before playSound, because the pool and the id map are filled only
 * there. release empties both, so later calls to playSound do nothing until init runs again.
 */
package com.kb.Carrom3D;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays the game's sounds, res/raw files named after IPoolManager's ids, through a SoundPool.
 * init loads them all, since a SoundPool sound plays only once it has loaded.
 */
class SoundManager implements IPoolManager {
	private final Context context;
	private SoundPool soundPool = null;
	private final SparseIntArray soundIDs = new SparseIntArray();

	SoundManager(Context context) {
		this.context = context;
	}

	/**
	 * Sound ids outside the switch return 0.
	 */
	private static int Resource(int soundIndex) {
		switch (soundIndex) {
		case STRIKER_SOUND: return R.raw.striker;
		case COIN_SOUND: return R.raw.coin;
		case MULTICOIN_SOUND: return R.raw.multicoin;
		case COINCOIN_SOUND: return R.raw.coincoin;
		case POCKET_SOUND: return R.raw.pocket;
		case POOL_CUE_SOUND: return R.raw.pool_cue;
		case POOL_CUSHION_SOUND: return R.raw.pool_cushion;
		case POOL_BALL_BALL_SOUND: return R.raw.pool_ball_ball;
		case POOL_POCKET_SOUND: return R.raw.pool_pocket;
		case SNKR_POCKET_SOUND: return R.raw.snkr_pocket;
		case ONLINE_SOUND: return R.raw.alert1;
		case FOUL_SOUND: return R.raw.foul;
		case DEFAULT_UI_TAP: return R.raw.uitap2;
		default: return 0;
		}
	}

	public void init() {
		// At most 8 sounds play at once, on the music stream.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		int[] ids = { STRIKER_SOUND, COIN_SOUND, MULTICOIN_SOUND, COINCOIN_SOUND, POCKET_SOUND, POOL_CUE_SOUND,
				POOL_CUSHION_SOUND, POOL_BALL_BALL_SOUND, POOL_POCKET_SOUND, SNKR_POCKET_SOUND, ONLINE_SOUND,
				FOUL_SOUND, DEFAULT_UI_TAP };
		// Each pool sound id is stored under the game's id so that playSound can look it up.
		for (int id : ids)
			soundIDs.put(id, soundPool.load(context, Resource(id), 1));
	}

	public void release() {
		if (soundPool != null)
			soundPool.release();
		soundPool = null;
		soundIDs.clear();
	}

	/** volAdjust runs 0..100. */
	public void playSound(int soundIndex, int volAdjust) {
		int sid = soundIDs.get(soundIndex, 0);
		// For example, 150 clamps to 1.0 (full volume), while -5 gives 0 and plays nothing.
		float v = Math.max(0, Math.min(100, volAdjust)) / 100f;
		if (soundPool != null && sid != 0 && v > 0f)
			soundPool.play(sid, v, v, 1, 0, 1f);
	}
}
