package com.kb.Carrom3D;

public class PoolRegular8Ball extends GameBoard {

	static Mesh tableMesh = null;
	static Mesh cushionMesh = null;
	static Mesh railMesh = null;
	static Mesh cueMesh = null;

	Vector2f[] pockets = new Vector2f[6];
	Wall walls[] = new Wall[24];

	Vector2f pointerTiltAxis[] = new Vector2f[6];

	float fallOffPocketDist2 = 0;
	Vector2f headSpot = new Vector2f(0, 0);
	Vector2f footSpot = new Vector2f(0, 0);
	float tableScale = 1;
	protected int cueBallIdx = 0;

	@Override
	protected void ClearPocketedCoins() {
		if (aCoins[cueBallIdx].eActive == Coin.Status.InPocket) {
			aCoins[cueBallIdx].SetActive(Coin.Status.RePosition);
		}
		// Object balls are only cleared when at least one was counted as pocketed. The loop skips
		// index 0, which is the default cueBallIdx.
		if (nCoinsPocketed > 0) {
			for (int i = 1; i < MAXCOINS; i++) {
				if (aCoins[i].eActive == Coin.Status.InPocket) {
					aCoins[i].SetActive(Coin.Status.Inactive);
				}
			}

			// The count is reset so the next call does not clear again until more balls drop.
			nCoinsPocketed = 0;
		}
	}

	/**
	 * Builds the 24 collision walls, the six pockets, the tilt axes, the spots and the meshes for
	 * the current tableScale. Walls 0–5 are the cushions, and walls 6–23 are the pocket jaw
	 * segments.
	 */
	protected void InitializeRoundedHexWalls() {
		float expHex = 0; // x offset of the corner pockets and cushions when the table is scaled
		float expHex2 = 0; // y offset of the corner pockets and cushions (doubled for the middle ones)
		// At scale 1 both offsets stay 0 and every point below keeps its listed value. 191.2 is
		// the distance of the middle pockets from the centre. For example, scale 1.1 gives expHex
		// ≈ 191.2·0.1·0.866 ≈ 16.56 and expHex2 ≈ 9.56.
		if (tableScale != 1) {
			expHex = 191.2f * (tableScale - 1) * Utils.cos30;
			expHex2 = 191.2f * (tableScale - 1) * Utils.sin30;
		}
		walls[0].Pt1 = new Vector2f(-16.801f, 170.3f);
		walls[0].Pt2 = new Vector2f(-139.084f, 99.7f);
		walls[1].Pt1 = new Vector2f(-155.885f, 70.6f);
		walls[1].Pt2 = new Vector2f(-155.885f, -70.6f);
		walls[2].Pt1 = new Vector2f(-139.084f, -99.7f);
		walls[2].Pt2 = new Vector2f(-16.801f, -170.3f);
		walls[3].Pt1 = new Vector2f(16.801f, -170.3f);
		walls[3].Pt2 = new Vector2f(139.084f, -99.7f);
		walls[4].Pt1 = new Vector2f(155.885f, -70.6f);
		walls[4].Pt2 = new Vector2f(155.885f, 70.6f);
		walls[5].Pt1 = new Vector2f(139.084f, 99.7f);
		walls[5].Pt2 = new Vector2f(16.801f, 170.3f);
		float Xref = 5.811f, Yref = 200.774f;
		float Xref1 = 170.970f, Yref1 = 105.419f;
		float Xref2 = 176.781f, Yref2 = 95.355f;
		walls[6].Pt1 = new Vector2f(-Xref, Yref);
		walls[6].Pt2 = new Vector2f(-10.199f, 178.188f);

		walls[7].Pt1 = new Vector2f(-149.216f, 97.927f);
		walls[7].Pt2 = new Vector2f(-Xref1, Yref1);
		walls[8].Pt1 = new Vector2f(-Xref2, Yref2);
		walls[8].Pt2 = new Vector2f(-159.415f, +80.261f);

		walls[9].Pt1 = new Vector2f(-159.415f, -80.261f);
		walls[9].Pt2 = new Vector2f(-Xref2, -Yref2);
		walls[10].Pt1 = new Vector2f(-Xref1, -Yref1);
		walls[10].Pt2 = new Vector2f(-149.216f, -97.927f);

		walls[11].Pt1 = new Vector2f(-10.199f, -178.188f);
		walls[11].Pt2 = new Vector2f(-Xref, -Yref);

		walls[12].Pt1 = new Vector2f(Xref, -Yref);
		walls[12].Pt2 = new Vector2f(10.199f, -178.188f);

		walls[13].Pt1 = new Vector2f(149.216f, -97.927f);
		walls[13].Pt2 = new Vector2f(Xref1, -Yref1);

		walls[14].Pt1 = new Vector2f(Xref2, -Yref2);
		walls[14].Pt2 = new Vector2f(159.415f, -80.261f);

		walls[15].Pt1 = new Vector2f(159.415f, 80.261f);
		walls[15].Pt2 = new Vector2f(Xref2, Yref2);

		walls[16].Pt1 = new Vector2f(Xref1, Yref1);
		walls[16].Pt2 = new Vector2f(149.216f, 97.927f);

		walls[17].Pt1 = new Vector2f(10.199f, 178.188f);
		walls[17].Pt2 = new Vector2f(Xref, Yref);
		walls[18].Pt1 = new Vector2f(Xref, Yref);
		walls[18].Pt2 = new Vector2f(-Xref, Yref);

		walls[19].Pt1 = new Vector2f(-Xref1, Yref1);
		walls[19].Pt2 = new Vector2f(-Xref2, Yref2);
		walls[20].Pt1 = new Vector2f(-Xref2, -Yref2);
		walls[20].Pt2 = new Vector2f(-Xref1, -Yref1);
		walls[21].Pt1 = new Vector2f(-Xref, -Yref);
		walls[21].Pt2 = new Vector2f(Xref, -Yref);

		walls[22].Pt1 = new Vector2f(Xref1, -Yref1);
		walls[22].Pt2 = new Vector2f(Xref2, -Yref2);
		walls[23].Pt1 = new Vector2f(Xref2, Yref2);
		walls[23].Pt2 = new Vector2f(Xref1, Yref1);

		// Each value is a bitmask. The binary notes list set bit positions, e.g. 269 → bits 0, 2,
		// 3, 8.
		walls[0].collisionPattern = 23812;
		walls[1].collisionPattern = 1285;// binary:000010100000101;
		walls[2].collisionPattern = 343;// binary: 101010111;
		walls[3].collisionPattern = 8378;
		walls[4].collisionPattern = 41120;// binary: 1010000010100000;
		walls[5].collisionPattern = 60032;// binary:1110101010000000;
		walls[6].collisionPattern = 24320;// binary:101111100000000;
		walls[7].collisionPattern = 3584;// binary:000111000000000;
		walls[8].collisionPattern = 1792;// binary:000011100000000;
		walls[9].collisionPattern = 13;// binary:  1101; 
		walls[10].collisionPattern = 11;// binary: 1011;
		walls[11].collisionPattern = 95;// binary: 1011111;
		walls[12].collisionPattern = 250;// binary: 11111010;
		walls[13].collisionPattern = 112;// binary: 1110000;
		walls[14].collisionPattern = 224;// binary: 11100000;
		walls[15].collisionPattern = 45056;// binary:1011000000000000;
		walls[16].collisionPattern = 53248;// binary:1101000000000000;
		walls[17].collisionPattern = 64000;// binary:1111101000000000;
		walls[18].collisionPattern = 52224;// binary:1100110000000000;
		walls[19].collisionPattern = 3328;// binary:110100000000;
		walls[20].collisionPattern = 7;// binary:111;
		walls[21].collisionPattern = 51;// binary:110011; 
		walls[22].collisionPattern = 176;// binary:10110000;
		walls[23].collisionPattern = 57344;// 0b1110000000000000; 

		walls[0].collisionPatternPt1 = 23808;
		walls[0].collisionPatternPt2 = 3840;// binary:000111100000000;
		walls[1].collisionPatternPt1 = 1796;
		walls[1].collisionPatternPt2 = 269;// binary: 100001101;    0,2,3,8
		walls[2].collisionPatternPt1 = 15;// binary:    1111;
		walls[2].collisionPatternPt2 = 87;// binary: 1010111;
		walls[3].collisionPatternPt1 = 186;// binary:  10111010;  1,3-5,7
		walls[3].collisionPatternPt2 = 240;// binary:  11110000;  4-7
		walls[4].collisionPatternPt1 = 8416;// binary: 0010000011100000; 5,6,7, 13
		walls[4].collisionPatternPt2 = 45184;
		walls[5].collisionPatternPt1 = 61440;// binary: 1111 0000 0000 0000 
		walls[5].collisionPatternPt2 = 59904;

		walls[0].cornerCenter1 = new Vector2f(-24.301f, 183.291f);
		walls[0].cornerCenter2 = new Vector2f(-146.584f, 112.691f);
		walls[0].cornerRadius2 = walls[0].cornerRadius1 = 15;
		walls[1].cornerCenter1 = new Vector2f(-170.885f, 70.6f);
		walls[1].cornerCenter2 = new Vector2f(-170.885f, -70.6f);
		walls[1].cornerRadius2 = walls[1].cornerRadius1 = 15;
		walls[2].cornerCenter1 = new Vector2f(-146.584f, -112.691f);
		walls[2].cornerCenter2 = new Vector2f(-24.301f, -183.291f);
		walls[2].cornerRadius2 = walls[2].cornerRadius1 = 15;
		walls[3].cornerCenter1 = new Vector2f(24.301f, -183.291f);
		walls[3].cornerCenter2 = new Vector2f(146.584f, -112.691f);
		walls[3].cornerRadius2 = walls[3].cornerRadius1 = 15;
		walls[4].cornerCenter1 = new Vector2f(170.885f, -70.6f);
		walls[4].cornerCenter2 = new Vector2f(170.885f, 70.6f);
		walls[4].cornerRadius2 = walls[4].cornerRadius1 = 15;
		walls[5].cornerCenter1 = new Vector2f(146.584f, 112.691f);
		walls[5].cornerCenter2 = new Vector2f(24.301f, 183.291f);
		walls[5].cornerRadius2 = walls[5].cornerRadius1 = 15;

		// These walls have no rounded ends. A zero radius and empty point patterns keep corner
		// tests from matching them.
		for (int i = 6; i < walls.length; i++) {
			walls[i].collisionPatternPt1 = 0;
			walls[i].collisionPatternPt2 = 0;
			walls[i].cornerCenter1 = walls[i].cornerCenter2 = new Vector2f();
			walls[i].cornerRadius2 = walls[i].cornerRadius1 = 0;
		}

		// Points near the middle pockets move along y only (twice as far); the others move outward in x and y.
		for (int i = 0; i < walls.length; i++) {
			if (walls[i].Pt1.x > -100 && walls[i].Pt1.x < 100)
				walls[i].Pt1.y += walls[i].Pt1.y < 0 ? -expHex2 * 2 : expHex2 * 2;
			else {
				walls[i].Pt1.x += walls[i].Pt1.x < -100 ? -expHex : expHex;
				walls[i].Pt1.y += walls[i].Pt1.y < 0 ? -expHex2 : expHex2;
			}
			if (walls[i].Pt2.x > -100 && walls[i].Pt2.x < 100)
				walls[i].Pt2.y += walls[i].Pt2.y < 0 ? -expHex2 * 2 : expHex2 * 2;
			else {
				walls[i].Pt2.x += walls[i].Pt2.x < -100 ? -expHex : expHex;
				walls[i].Pt2.y += walls[i].Pt2.y < 0 ? -expHex2 : expHex2;
			}

			// Only walls 0–5 own corner arcs. For walls 6 and up, cornerCenter1 and cornerCenter2
			// are one shared zero vector, so shifting them would also move it twice.
			if (i < 6) {
				if (walls[i].cornerCenter1.x > -100 && walls[i].cornerCenter1.x < 100)
					walls[i].cornerCenter1.y += walls[i].cornerCenter1.y < 0 ? -expHex2 * 2 : expHex2 * 2;
				else {
					walls[i].cornerCenter1.x += walls[i].cornerCenter1.x < -100 ? -expHex : expHex;
					walls[i].cornerCenter1.y += walls[i].cornerCenter1.y < 0 ? -expHex2 : expHex2;
				}

				if (walls[i].cornerCenter2.x > -100 && walls[i].cornerCenter2.x < 100)
					walls[i].cornerCenter2.y += walls[i].cornerCenter2.y < 0 ? -expHex2 * 2 : expHex2 * 2;
				else {
					walls[i].cornerCenter2.x += walls[i].cornerCenter2.x < -100 ? -expHex : expHex;
					walls[i].cornerCenter2.y += walls[i].cornerCenter2.y < 0 ? -expHex2 : expHex2;
				}
			}

		}

		pockets[0] = new Vector2f(0, 191.2f);
		pockets[1] = new Vector2f(-165.584f, 95.6f);
		pockets[2] = new Vector2f(-165.584f, -95.6f);
		pockets[3] = new Vector2f(0, -191.2f);
		pockets[4] = new Vector2f(165.584f, -95.6f);
		pockets[5] = new Vector2f(165.584f, 95.6f);

		for (int i = 0; i < 6; i++) {
			if (pockets[i].x > -100 && pockets[i].x < 100)
				pockets[i].y += pockets[i].y < 0 ? -expHex2 * 2 : expHex2 * 2;
			else {
				pockets[i].x += pockets[i].x < -100 ? -expHex : expHex;
				pockets[i].y += pockets[i].y < 0 ? -expHex2 : expHex2;
			}

			// Each FetchInit is paired with Release(1) in the same iteration so the factory's pool
			// does not grow per pocket.
			Vector2f pocketVec = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y); // direction towards pockets[i]
			pointerTiltAxis[i] = new Vector2f();// perpendicular to the direction above
			// The tilt axis is the unit normal of the centre-to-pocket direction, taken after the
			// pocket has been moved.
			pocketVec.UnitNormal(pointerTiltAxis[i]);
			vector2fFactory.Release(1);
		}

		// The value is stored squared (10.5² = 110.25) so it can be compared against squared
		// distances without a square root.
		fallOffPocketDist2 = 10.5f;
		fallOffPocketDist2 *= fallOffPocketDist2;

		// Normals must be computed after the scaling loop so they match the moved endpoints.
		for (int i = 0; i < walls.length; i++) {
			walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();
		}

		// This runs after the scaling loop, so walls[4].Pt1.x already includes expHex. At scale 1
		// the spots are at x = 65 and x = −100.
		footSpot.x = 65 + (65 * expHex) / walls[4].Pt1.x;
		headSpot.x = -100 - (100 * expHex) / walls[4].Pt1.x;

		// The meshes are static, so rebuilding them here replaces them for every instance. They
		// receive the same offsets as the collision geometry so the visuals line up.
		tableMesh = PoolHexTableHiresGeometry.CreateMesh(expHex, expHex2);
		cushionMesh = PoolHexRoundedCushionGeometry.CreateMesh(expHex, expHex2);
		railMesh = PoolHexRailHiresGeometry.CreateMesh(expHex, expHex2);
		cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
	}

}
