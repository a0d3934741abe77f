package com.kb.Carrom3D;

public class PoolRegular8Ball extends GameBoard {
	static Mesh tableMesh = null;
	static Mesh cushionMesh = null;
	static Mesh railMesh = null;
	static Mesh cueMesh = null;
	Vector2f []pockets = new Vector2f[6]; // Center of the holes
	Wall []walls = new Wall[6*4]; // The actual positions of the walls
	Vector2f[]pointerTiltAxis = new Vector2f[6];
	float fallOffPocketDist2 = 0.0f;
	Vector2f headSpot = new Vector2f(0.0f, 0.0f);
	Vector2f footSpot = new Vector2f(0.0f, 0.0f);

	float tableScale = 1.0f;

	/**
	 * Lays out the snooker-style rounded table: wall endpoints, corner arcs,
	 * pocket positions, and builds the table, cushion, rail and cue meshes.
	 * The layout is stretched outward when tableScale differs from 1.
	 */
	protected void InitializeRoundedWallsSnooker() {
		// Every slot of walls must already hold a Wall before this runs; the array starts with
		// null entries and is only read here.
		float shiftTableX = 0.0f;
		float shiftTableY = 0.0f;

		// With tableScale 1.2 the shift is 200 * 0.2 = 40 along x and 20 along y, so each long
		// rail moves out by 40 and each short rail by 20.
		if (tableScale != 1.0f) {
			shiftTableX = 200.0f * (tableScale-1.0f);
			shiftTableY = shiftTableX / 2.0f;
		}

		// Walls 0 to 5 are the six straight cushions; their ends stop short of the pockets so a
		// ball can reach them.
		walls[0].Pt1 = new Vector2f(-17.5f,    100.0f);
		walls[0].Pt2 = new Vector2f(-180.5f,   100.0f);
	 	
		walls[1].Pt1 = new Vector2f(-200.0f,   80.5f);
		walls[1].Pt2 = new Vector2f(-200.0f,   -80.5f);

		walls[2].Pt1 = new Vector2f(-180.5f,   -100.0f);
		walls[2].Pt2 = new Vector2f(-17.5f,    -100.0f);
	 	
		walls[3].Pt1 = new Vector2f(17.5f,     -100.0f);
		walls[3].Pt2 = new Vector2f(180.5f,    -100.0f);

		walls[4].Pt1 = new Vector2f(200.0f,    -80.5f);
		walls[4].Pt2 = new Vector2f(200.0f,    80.5f);

		walls[5].Pt1 = new Vector2f(180.5f,    100.0f);
		walls[5].Pt2 = new Vector2f(17.5f,     100.0f);

		// Pocket jaw points, mirrored into each quadrant
		float cnr0X = 0.0f;
		float cnr0Y = 146.244f;
		float cnr1X = 206.182f;
		float cnr1Y = 117.156f;
		float cnr2X = 217.006f;
		float cnr2Y = 106.245f;

		// Walls 6 to 21 are the short jaw segments leading into the pockets, mirrored across both
		// axes.
		walls[6].Pt1 = new Vector2f(cnr0X, cnr0Y);
		walls[6].Pt2 = new Vector2f(-9.786f, 105.875f);

		walls[7].Pt1 = new Vector2f(-192.093f, 104.236f);
		walls[7].Pt2 = new Vector2f(-cnr1X, cnr1Y);

		walls[8].Pt1 = new Vector2f(-cnr2X, cnr2Y);
		walls[8].Pt2 = new Vector2f(-204.236f, 92.093f);

		walls[9].Pt1 = new Vector2f(-204.236f, -92.093f);
		walls[9].Pt2 = new Vector2f(-cnr2X, -cnr2Y);

		walls[10].Pt1 = new Vector2f(-cnr1X, -cnr1Y);
		walls[10].Pt2 = new Vector2f(-192.093f, -104.236f);

		walls[11].Pt1 = new Vector2f(-9.786f, -105.875f);
		walls[11].Pt2 = new Vector2f(cnr0X, -cnr0Y);

		walls[12].Pt1 = new Vector2f(cnr0X, -cnr0Y);
		walls[12].Pt2 = new Vector2f(9.786f, -105.875f);
		
		walls[13].Pt1 = new Vector2f(192.093f, -104.236f);
		walls[13].Pt2 = new Vector2f(cnr1X, -cnr1Y);
		
		walls[14].Pt1 = new Vector2f(cnr2X, -cnr2Y);
		walls[14].Pt2 = new Vector2f(204.236f, -92.093f);

		walls[15].Pt1 = new Vector2f(204.236f,                92.093f);
		walls[15].Pt2 = new Vector2f(cnr2X,                   cnr2Y);

		walls[16].Pt1 = new Vector2f(cnr1X, cnr1Y);
		walls[16].Pt2 = new Vector2f(192.093f, 104.236f);

		walls[17].Pt1 = new Vector2f(9.786f, 105.875f);
		walls[17].Pt2 = new Vector2f(cnr0X, cnr0Y);

		walls[18].Pt1 = new Vector2f(-cnr1X, cnr1Y);
		walls[18].Pt2 = new Vector2f(-cnr2X, cnr2Y);

		walls[19].Pt1 = new Vector2f(-cnr2X, -cnr2Y);
		walls[19].Pt2 = new Vector2f(-cnr1X, -cnr1Y);

		walls[20].Pt1 = new Vector2f(cnr1X, -cnr1Y);
		walls[20].Pt2 = new Vector2f(cnr2X, -cnr2Y);
		
		walls[21].Pt1 = new Vector2f(cnr2X, cnr2Y);
		walls[21].Pt2 = new Vector2f(cnr1X, cnr1Y);
		
		// Walls 22 and 23 are zero-length and have a zero pattern.
		walls[22].Pt1 = new Vector2f();
		walls[22].Pt2 = new Vector2f(); 

		walls[23].Pt1 = new Vector2f();
		walls[23].Pt2 = new Vector2f(); 

		walls[0].collisionPattern = 0x4c4c;
		walls[1].collisionPattern = 0x0505;
		walls[2].collisionPattern = 0x1313;
		walls[3].collisionPattern = 0x3232;
		walls[4].collisionPattern = 0xa0a0;
		walls[5].collisionPattern = 0xc8c8;
		walls[6].collisionPattern = 0x5f4c;
		walls[7].collisionPattern = 0x0e0c;
		walls[8].collisionPattern = 0x0704;
		walls[9].collisionPattern = 0x010d;
		walls[10].collisionPattern =0x030b;
		walls[11].collisionPattern =0x135f;
		walls[12].collisionPattern =0x32fa;
		walls[13].collisionPattern =0x3070;
		walls[14].collisionPattern =0x20e0;
		walls[15].collisionPattern =0xb080;
		walls[16].collisionPattern =0xd0c0;
		walls[17].collisionPattern =0xfac8;
		walls[18].collisionPattern =0x0d00;
		walls[19].collisionPattern =0x0007;
		walls[20].collisionPattern =0x00b0;
		walls[21].collisionPattern =0xe000;
		walls[22].collisionPattern =0x0000;
		walls[23].collisionPattern =0x0000;

		walls[0].collisionPatternPt1 = 0x5d5d;
		walls[0].collisionPatternPt2 = 0x0e0c;

		walls[1].collisionPatternPt1 = 0x0704;
		walls[1].collisionPatternPt2 = 0x010d;

		walls[2].collisionPatternPt1 = 0x030b;
		walls[2].collisionPatternPt2 = 0x5757;

		walls[3].collisionPatternPt1 = 0xbaba;
		walls[3].collisionPatternPt2 = 0x3070;

		walls[4].collisionPatternPt1 = 0x20e0;
		walls[4].collisionPatternPt2 = 0xb080;

		walls[5].collisionPatternPt1 = 0xd0c0;
		walls[5].collisionPatternPt2 = 0xeaea;

		walls[0].cornerCenter1 = new Vector2f(-17.5f, 108.0f);
		walls[0].cornerRadius1 = 8.0f;
		walls[0].cornerCenter2 = new Vector2f(-180.5f, 118.0f);
		walls[0].cornerRadius2 = 18.0f;

		walls[1].cornerCenter1 = new Vector2f(-218.0f, 80.5f);
		walls[1].cornerRadius1 = 18.0f;
		walls[1].cornerCenter2 = new Vector2f(-218.0f, -80.5f);
		walls[1].cornerRadius2 = 18.0f;

		walls[2].cornerCenter1 = new Vector2f(-180.5f, -118.0f);
		walls[2].cornerRadius1 = 18.0f;
		walls[2].cornerCenter2 = new Vector2f(-17.5f, -108.0f);
		walls[2].cornerRadius2 = 8.0f;

		walls[3].cornerCenter1 = new Vector2f(17.5f, -108.0f);
		walls[3].cornerRadius1 = 8.0f;
		walls[3].cornerCenter2 = new Vector2f(180.5f, -118.0f);
		walls[3].cornerRadius2 = 18.0f;

		walls[4].cornerCenter1 = new Vector2f(218.0f, -80.5f);
		walls[4].cornerRadius1 = 18.0f;
		walls[4].cornerCenter2 = new Vector2f(218.0f, 80.5f);
		walls[4].cornerRadius2 = 18.0f;

		walls[5].cornerCenter1 = new Vector2f(180.5f, 118.0f);
		walls[5].cornerRadius1 = 18.0f;
		walls[5].cornerCenter2 = new Vector2f(17.5f, 108.0f);
		walls[5].cornerRadius2 = 8.0f;

		// Walls 6 and above get no end patterns and no corner arcs, only the straight segment.
		for (int i = 6; i < walls.length; ++ i) {
			walls[i].collisionPatternPt1 = 0;
			walls[i].collisionPatternPt2 = 0;
			// Both corner fields point to the same zero vector, so a change to one shows up in the
			// other.
			walls[i].cornerCenter2 = walls[i].cornerCenter1 = new Vector2f();
			walls[i].cornerRadius2 = 0.0f;
			walls[i].cornerRadius1 = 0.0f;
		}

		// Points within 100 of the centre line keep their x, so the middle pockets and their jaws
		// stay at x = 0 while the corner regions move out. Stretching works by this translation,
		// not by multiplying by tableScale.
		for (int i = 0; i < walls.length; ++ i) {
			if (walls[i].Pt1.x < -100.0f) {
				walls[i].Pt1.x = walls[i].Pt1.x - shiftTableX;
			} else if (walls[i].Pt1.x > 100.0f) {
				walls[i].Pt1.x = walls[i].Pt1.x + shiftTableX;
			}
			// A y of exactly 0 takes the else branch and is pushed up, so the zero-length walls 22
			// and 23 move to (0, shiftTableY).
			if (walls[i].Pt1.y < 0.0f) {
				walls[i].Pt1.y = walls[i].Pt1.y - shiftTableY;
			} else {
				walls[i].Pt1.y = walls[i].Pt1.y + shiftTableY;
			}

			if (walls[i].cornerCenter1.x < -100.0f) {
				walls[i].cornerCenter1.x = walls[i].cornerCenter1.x - shiftTableX;
			} else if (walls[i].cornerCenter1.x > 100.0f) {
				walls[i].cornerCenter1.x = walls[i].cornerCenter1.x + shiftTableX;
			}
			// Corner centres use a strict test, so a centre at y = 0, like the shared zero vector
			// of walls 6 and above, stays put.
			if (walls[i].cornerCenter1.y < 0.0f) {
				walls[i].cornerCenter1.y = walls[i].cornerCenter1.y - shiftTableY;
			} else if (walls[i].cornerCenter1.y > 0.0f) {
				walls[i].cornerCenter1.y = walls[i].cornerCenter1.y + shiftTableY;
			}


			if (walls[i].Pt2.x < -100.0f) {
				walls[i].Pt2.x = walls[i].Pt2.x - shiftTableX;
			} else if (walls[i].Pt2.x > 100.0f) {
				walls[i].Pt2.x = walls[i].Pt2.x + shiftTableX;
			}
			if (walls[i].Pt2.y < 0.0f) {
				walls[i].Pt2.y = walls[i].Pt2.y - shiftTableY;
			} else {
				walls[i].Pt2.y = walls[i].Pt2.y + shiftTableY;
			}

			if (walls[i].cornerCenter2.x < -100.0f) {
				walls[i].cornerCenter2.x = walls[i].cornerCenter2.x - shiftTableX;
			} else if (walls[i].cornerCenter2.x > 100.0f) {
				walls[i].cornerCenter2.x = walls[i].cornerCenter2.x + shiftTableX;
			}
			if (walls[i].cornerCenter2.y < 0.0f) {
				walls[i].cornerCenter2.y = walls[i].cornerCenter2.y - shiftTableY;
			} else if (walls[i].cornerCenter2.y > 0.0f) {
				walls[i].cornerCenter2.y = walls[i].cornerCenter2.y + shiftTableY;
			}
		}

		pockets[0] = new Vector2f(0.0f, 112.7f);
		pockets[1] = new Vector2f(-206.5f, 106.5f);
		pockets[2] = new Vector2f(-206.5f, -106.5f);
	
		pockets[3] = new Vector2f(0.0f, -112.7f);
		pockets[4] = new Vector2f(206.5f, -106.5f);
		pockets[5] = new Vector2f(206.5f, 106.5f);

		// Pockets are shifted by the same rules as the walls so they stay aligned with the jaws.
		for (int i = 0; i < 6; ++i) {
			if (pockets[i].x < -100.0f) {
				pockets[i].x = pockets[i].x - shiftTableX;
			} else if (pockets[i].x > 100.0f) {
				pockets[i].x = pockets[i].x + shiftTableX;
			}
			if (pockets[i].y < 0.0f) {
				pockets[i].y = pockets[i].y - shiftTableY;
			} else {
				pockets[i].y = pockets[i].y + shiftTableY;
			}

			// The tilt axis is the unit normal of the direction from the table centre to the
			// pocket, taken after the shift. FetchInit and Release(1) must stay paired.
			Vector2f normal = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y);
			pointerTiltAxis[i] = new Vector2f();
			normal.UnitNormal(pointerTiltAxis[i]);
			vector2fFactory.Release(1);
		}
		
		// Stored squared, 10.5 * 10.5 = 110.25, so it can be compared with squared distances
		// without a square root.
		fallOffPocketDist2 = 10.5f;
		fallOffPocketDist2 = fallOffPocketDist2*fallOffPocketDist2;

		// Normals are computed after the shift so they match the moved segments. For walls 22 and
		// 23 Pt2 minus Pt1 is zero length.
		for (int i = 0; i < walls.length; ++i) {
			walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();
		}

		// At scale 1 the foot spot is at x = 100 and the head spot at x = -105. The head spot is
		// not placed symmetrically.
		footSpot.x = 100.0f + shiftTableX/2.0f;
		headSpot.x = -footSpot.x-5.0f;

		// The meshes take the same shifts as the walls, so the drawn cushions match the collision
		// geometry.
		tableMesh = SnookerRegularTableHiresGeometry.CreateMesh(shiftTableX, shiftTableY);
		cushionMesh = SnookerRegularRoundedCushionGeometry.CreateMesh(shiftTableX, shiftTableY);
		railMesh = SnookerRegularRailHiresGeometry.CreateMesh(shiftTableX, shiftTableY);
		cueMesh = PoolRegularCueHiresGeometry.CreateMesh();

	}


}
