package com.kb.Carrom3D;

// Hexagonal table setup for PoolRegular8Ball: places the walls, corner cushions and pockets,
// shifts them by the table scale, computes wall normals and spots, and builds the table,
// cushion, rail and cue meshes.
public class PoolRegular8Ball extends GameBoard
{

	static Mesh tableMesh = null;
	static Mesh cushionMesh = null;
	static Mesh railMesh = null;
	static Mesh cueMesh = null;

	Vector2f [] pockets = new Vector2f[6];

	Wall [] walls = new Wall[24];

	Vector2f [] pointerTiltAxis = new Vector2f[6];
	
	float fallOffPocketDist2 = 0.0f;
	
	Vector2f		headSpot = new Vector2f(0,0);
	Vector2f		footSpot = new Vector2f(0,0);

	float			tableScale = 1.0f;					// 1 = normal table size
	
// Walls
// The hexagonal table consists of 6 main walls, 12 angled corner transitions
// and 6 short corner segments closing each corner.
// The pockets are stored in the same order as the main walls.
protected void InitializeHexWalls()
{
	// walls 0..5 represent the main hexagon walls
	// walls 6..17 represent angled corner transitions
	// walls 18..23 close the corners between the transitions

	// p.Pt1 = wall start point, relative to the table center
	// p.Pt2 = wall end point
	// p.uNormal = unit normal of the wall direction
	// p.cornerCenter1 / p.cornerCenter2 = corner centers, with radius 0
	// p.collisionPattern = 16 bit pattern representing the sector boundaries for collision detection.
	//
	float addx = 0.0f, addy = 0.0f;

	// handle table scale
	if (tableScale != 1.0f)
	{
		// addx/addy split a 191.2 pocket-radius growth along 30 degrees; scale 1.1 gives addx
		// about 16.56 and addy 9.56, and at scale 1 both stay 0 so nothing moves.
		addx = (float) (191.2f * (tableScale - 1.0f) * Utils.cos30);
		addy = (float) (191.2f * (tableScale - 1.0f) * Utils.sin30);
	}

	// main walls - these must end up relative to the center of the table
	walls[0].Pt1 = new Vector2f( -10.595f, 173.883f );
	walls[0].Pt2 = new Vector2f( -145.29f, 96.117f );
	walls[1].Pt1 = new Vector2f( -155.885f, 77.766f );
	walls[1].Pt2 = new Vector2f( -155.885f, -77.766f );
	walls[2].Pt1 = new Vector2f( -145.29f, -96.117f );
	walls[2].Pt2 = new Vector2f( -10.595f, -173.883f );
	walls[3].Pt1 = new Vector2f( 10.595f, -173.883f );
	walls[3].Pt2 = new Vector2f( 145.29f, -96.117f );
	walls[4].Pt1 = new Vector2f( 155.885f, -77.766f );
	walls[4].Pt2 = new Vector2f( 155.885f, 77.766f );
	walls[5].Pt1 = new Vector2f( 145.29f, 96.117f );
	walls[5].Pt2 = new Vector2f( 10.595f, 173.883f );

	// These points end the corner transitions; with the main wall ends they meet the short corner
	// walls 18..23 that close each pocket mouth.
	float x1 = 5.811f, y1 = 200.774f, x2 = 170.970f, y2 = 105.419f, x3 = 176.781f, y3 = 95.355f;

	// corner walls
	walls[6].Pt1 = new Vector2f( -x1, y1 );
	// Copy constructors keep the transition ends as separate vectors from the main wall ends, so
	// scaling one does not move the other.
	walls[6].Pt2 = new Vector2f( (Vector2f)walls[0].Pt1 );
	walls[7].Pt1 = new Vector2f( (Vector2f)walls[0].Pt2 );
	walls[7].Pt2 = new Vector2f( -x2, y2 );
	walls[8].Pt1 = new Vector2f( -x3, y3 );
	walls[8].Pt2 = new Vector2f( (Vector2f)walls[1].Pt1 );
	walls[9].Pt1 = new Vector2f( (Vector2f)walls[1].Pt2 );
	walls[9].Pt2 = new Vector2f( -x3, -y3 );
	walls[10].Pt1 = new Vector2f( -x2, -y2 );
	walls[10].Pt2 = new Vector2f( (Vector2f)walls[2].Pt1 );
	walls[11].Pt1 = new Vector2f( (Vector2f)walls[2].Pt2 );
	walls[11].Pt2 = new Vector2f( -x1, -y1 );
	walls[12].Pt1 = new Vector2f( x1, -y1 );
	walls[12].Pt2 = new Vector2f( (Vector2f)walls[3].Pt1 );
	walls[13].Pt1 = new Vector2f( (Vector2f)walls[3].Pt2 );
 	walls[13].Pt2 = new Vector2f( x2, -y2 );
	walls[14].Pt1 = new Vector2f( x3, -y3 );
 	walls[14].Pt2 = new Vector2f( (Vector2f)walls[4].Pt1 );
	walls[15].Pt1 = new Vector2f( (Vector2f)walls[4].Pt2 );
 	walls[15].Pt2 = new Vector2f( x3, y3 );
	walls[16].Pt1 = new Vector2f( x2, y2 );
 	walls[16].Pt2 = new Vector2f( (Vector2f)walls[5].Pt1 );
	walls[17].Pt1 = new Vector2f( (Vector2f)walls[5].Pt2 );
 	walls[17].Pt2 = new Vector2f( x1, y1 );

	// corners
	walls[18].Pt1 = new Vector2f( x1, y1 );
	walls[18].Pt2 = new Vector2f( -x1, y1  );
	walls[19].Pt1 = new Vector2f( -x2, y2  );
	walls[19].Pt2 = new Vector2f( -x3, y3  );
	walls[20].Pt1 = new Vector2f( -x3, -y3  );
	walls[20].Pt2 = new Vector2f( -x2, -y2  );
	walls[21].Pt1 = new Vector2f( -x1, -y1  );
	walls[21].Pt2 = new Vector2f( x1, -y1  );
	walls[22].Pt1 = new Vector2f( x2, -y2  );
	walls[22].Pt2 = new Vector2f( x3, -y3  );
	walls[23].Pt1 = new Vector2f( x3,  y3  );
	walls[23].Pt2 = new Vector2f( x2, y2 );

	// Each wall keeps its own 16 bit sector pattern; a wall must be listed in every sector it can
	// touch, or collisions in that sector are missed.
	walls[0].collisionPattern = 0x5D04;
	walls[1].collisionPattern = 0x0505;
	walls[2].collisionPattern = 0x0157;
	walls[3].collisionPattern = 0x20BA;
	walls[4].collisionPattern = 0xA0A0;
	walls[5].collisionPattern = 0xEA80;

	walls[6].collisionPattern = 0x5F00;
	walls[7].collisionPattern = 0x0E00;
	walls[8].collisionPattern = 0x0700;
	walls[9].collisionPattern = 0x000D;
	walls[10].collisionPattern = 0x000B;
	walls[11].collisionPattern = 0x005F;
	walls[12].collisionPattern = 0x00FA;
	walls[13].collisionPattern = 0x0070;
	walls[14].collisionPattern = 0x00E0;
	walls[15].collisionPattern = 0xB000;
	walls[16].collisionPattern = 0xD000;
	walls[17].collisionPattern = 0xFA00;

	walls[18].collisionPattern = 0xCC00;
	walls[19].collisionPattern = 0x0D00;
	walls[20].collisionPattern = 0x0007;
	walls[21].collisionPattern = 0x0033;
	walls[22].collisionPattern = 0x00B0;
	walls[23].collisionPattern = 0xE000;

	walls[0].collisionPatternPt1 = 0x5D00;
	walls[0].collisionPatternPt2 = 0x0F00;
	walls[1].collisionPatternPt1 = 0x0704;
	walls[1].collisionPatternPt2 = 0x010D;
	walls[2].collisionPatternPt1 = 0x000F;
	walls[2].collisionPatternPt2 = 0x0057;
	walls[3].collisionPatternPt1 = 0x00BA;
	walls[3].collisionPatternPt2 = 0x00F0;
	walls[4].collisionPatternPt1 = 0x20E0;
	walls[4].collisionPatternPt2 = 0xB080;
	walls[5].collisionPatternPt1 = 0xF000;
	walls[5].collisionPatternPt2 = 0xEA00;

	// corner centers of the main walls sit on their end points
	for (int i = 0; i < 6; i++)
	{
		// Clone gives each corner center its own vector, because the scaling loop shifts the
		// centers in place and shared objects would move more than once.
		walls[i].cornerCenter1 = walls[i].Pt1.Clone();
		walls[i].cornerCenter2 = walls[i].Pt2.Clone();
		walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0.0f;
	}

	for (int i = 6; i < walls.length; i++)
	{
		walls[i].collisionPatternPt1 = 0;
		walls[i].collisionPatternPt2 = 0;
		// One vector is shared by both centers of each transition wall; it is never shifted, since
		// the scaling loop only touches centers of walls 0..5.
		walls[i].cornerCenter1 = walls[i].cornerCenter2 = new Vector2f();
		walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0.0f;
	}

	// Insert offsets to adapt for scaled table size
	for (int i = 0; i < walls.length; i++)
	{
		// table scaling
		if (walls[i].Pt1.x > -100 && walls[i].Pt1.x < 100)
			walls[i].Pt1.y += 2 * (walls[i].Pt1.y < 0 ? -addy : addy);
		else
		{
			walls[i].Pt1.x += ( walls[i].Pt1.x < -100 ? -addx : addx );
			walls[i].Pt1.y += ( walls[i].Pt1.y < 0 ? -addy : addy );
		}
		if (walls[i].Pt2.x > -100 && walls[i].Pt2.x < 100)
			walls[i].Pt2.y += 2 * (walls[i].Pt2.y < 0 ? -addy : addy);
		else
		{
			walls[i].Pt2.x += ( walls[i].Pt2.x < -100 ? -addx : addx );
			walls[i].Pt2.y += ( walls[i].Pt2.y < 0 ? -addy : addy );
		}
		if (i < 6)
		{
			if (walls[i].cornerCenter1.x > -100 && walls[i].cornerCenter1.x < 100)
				walls[i].cornerCenter1.y += 2 * (walls[i].cornerCenter1.y < 0 ? -addy : addy);
			else
			{
				walls[i].cornerCenter1.x += ( walls[i].cornerCenter1.x < -100 ? -addx : addx );
				walls[i].cornerCenter1.y += ( walls[i].cornerCenter1.y < 0 ? -addy : addy );
			}
			if (walls[i].cornerCenter2.x > -100 && walls[i].cornerCenter2.x < 100)
				walls[i].cornerCenter2.y += 2 * (walls[i].cornerCenter2.y < 0 ? -addy : addy);
			else
			{
				walls[i].cornerCenter2.x += ( walls[i].cornerCenter2.x < -100 ? -addx : addx );
				walls[i].cornerCenter2.y += ( walls[i].cornerCenter2.y < 0 ? -addy : addy );
			}
		}
	}
	
	// pockets
	pockets[0] = new Vector2f( 0.0f, 191.200f );
	pockets[1] = new Vector2f( -165.584f, 95.600f );
	pockets[2] = new Vector2f( -165.584f, -95.600f );
	pockets[3] = new Vector2f( 0.0f, -191.200f );
	pockets[4] = new Vector2f( 165.584f, -95.600f );
	pockets[5] = new Vector2f( 165.584f, 95.600f );

	for (int i = 0; i < 6; i++)
	{
		// table scaling
		if (pockets[i].x > -100 && pockets[i].x < 100)
			pockets[i].y += 2 * (pockets[i].y < 0 ? -addy : addy);
		else
		{
			pockets[i].x += ( pockets[i].x < -100 ? -addx : addx );
			pockets[i].y += ( pockets[i].y < 0 ? -addy : addy );
		}

		// The tilt axis is the unit normal of the pocket direction from the center, taken after
		// the pocket is shifted.
		Vector2f unitvec = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y);

		pointerTiltAxis[i] = new Vector2f();
		unitvec.UnitNormal(pointerTiltAxis[i]);

		// Releases the one vector fetched above, keeping fetch and release balanced in each pass.
		vector2fFactory.Release(1);
	}

	// Stored squared, 10.5*10.5 = 110.25, so it can be compared with squared distances without a
	// square root.
	fallOffPocketDist2 = 10.5f;
	fallOffPocketDist2 *= fallOffPocketDist2;
	
	for (int i = 0; i < walls.length; i++)
		walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();
	
	float coffset = addx; // horizontal offset from the table scale

	// initialize default head and foot spots
	footSpot.x = +65 + 65 * coffset/walls[4].Pt1.x;
	headSpot.x = -100 - 100*coffset/walls[4].Pt1.x;
	
	// The meshes take the same addx and addy, so the geometry lines up with the shifted walls and
	// pockets.
	tableMesh = PoolHexTableHiresGeometry.CreateMesh(addx, addy);
	cushionMesh = PoolHexSharpCushionGeometry.CreateMesh(addx, addy);
	railMesh = PoolHexRailHiresGeometry.CreateMesh(addx, addy);
	cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
}; // InitializeHexWalls

}
