package com.kb.Carrom3D;

import android.opengl.GLES20;

import com.kb.Carrom3D.Settings.Settings;

import java.util.Arrays;

/**
 * Square carrom board: four cushions, a pocket in every corner and a baseline in front of each
 * seat. The board is a regular polygon of NumPockets() sides round the origin, one side facing
 * player 0 (at -y), with the pockets in its corners; CarromBoardHex and CarromBoardRound change
 * the shape through NumPockets(), GetFrameSegments(), GetPocketDistance() and the sizes below.
 * The meshes are plain placeholders built here.
 */
public class CarromBoardSquare extends CarromBoard
{
	static final float BOARD_Y = 4f;			// playing surface (Coin.boardBaseY)
	static final float FRAME_TOP = 11f;			// top of the frame PoolRegularRailHiresGeometry.SetRailArrays builds
	static final float POCKET_DEPTH = 6f;		// the holes' walls, down from the surface
	static final int POCKET_SEGMENTS = 24;		// quads round each hole

	float wallDist = 129f;			// centre to the cushions
	float frameWidth = 16f;
	float pocketRadius = 7.8f;
	float baselineDist = 88f;		// centre to the middle of a baseline
	float baselineHalfLen = 80f;	// centre of the baseline to the centre of its end circle

	Mesh boardMesh = null;
	Mesh borderMesh = null;
	float shadowScaleW = 200f;
	float shadowScaleL = 200f;

	@Override
	String GetGameSvrBoardType()
	{
		return "SquareCarromV18";
	}

	int GetBoardTexResID(int colorIdx)
	{
		return (colorIdx == 1) ? R.drawable.carrom_sqr_mm2 : R.drawable.carrom_sqr_mm;
	}

	/**
	 * Number of sides of the frame; a multiple of NumPockets().
	 */
	int GetFrameSegments()
	{
		// The square has one frame side per pocket; a subclass that overrides this must keep it a
		// multiple of NumPockets().
		return NumPockets();
	}

	/**
	 * Centre to the pockets' centres: each hole touches both cushions of its corner.
	 */
	float GetPocketDistance()
	{
		// For example, square (n = 4): (129 - 7.8) / cos 45° ≈ 171.4. Hex (n = 6): 121.2 / cos 30°
		// ≈ 140.0.
		return (wallDist - pocketRadius) / Utils.cosf(Utils.PI / NumPockets());
	}

	/**
	 * Rotation (degrees, counter-clockwise) of a player's seat from player 0's at -y: two players
	 * face each other; of four, player 1 sits on the left of player 0 and partners face each other.
	 */
	float GetSeatRotation(int playerID)
	{
		if (nNumPlayers <= 2)
			return (playerID == 0) ? 0f : 180f;
		switch (playerID)
		{
		case 1: return -90f;
		case 2: return 180f;
		case 3: return 90f;
		default: return 0f;
		}
	}

	/**
	 * CarromBoard's base angle (15 degrees), turned with the seat of the opening player so that
	 * every breaker faces the same rack.
	 */
	@Override
	protected float GetOpeningShotArrangementAngle()
	{
		// For example, player 1 of four opening: 15 - 90 = -75 degrees.
		return 15f + GetSeatRotation(nCurPlayer);
	}

	@Override
	boolean InitializeBoardDetails()
	{
		boardTexResID = GetBoardTexResID(Settings.carromTableColor);
		borderTexResID = (Settings.carromTableBorder == 1) ? R.drawable.carrom_border2 : R.drawable.carrom_border;
		return true;
	}

	@Override
	void RotateTableColors()
	{
		int idx = Settings.carromTableColor + 1;
		// Two colours, wrapping from 1 to 0. An out-of-range saved value restarts at 0.
		if (idx < 0 || idx >= 2)
			idx = 0;
		Settings.carromTableColor = idx;
		boardTexResID = GetBoardTexResID(idx);
		ApplyBoardSkin();
	}

	@Override
	void RotateTableBorders()
	{
		int idx = Settings.carromTableBorder + 1;
		if (idx < 0 || idx >= 2)
			idx = 0;
		Settings.carromTableBorder = idx;
		borderTexResID = (idx == 1) ? R.drawable.carrom_border2 : R.drawable.carrom_border;
		ApplyBoardSkin();
	}

	@Override
	void UpdateBoardSkin()
	{
		InitializeBoardDetails();
		ApplyBoardSkin();
	}

	/**
	 * x, z corners of a regular polygon of GetFrameSegments() sides with the given apothem, one side
	 * facing -y, counter-clockwise from the corner right of that side.
	 */
	float[] GetFramePolygon(float apothem)
	{
		int segs = GetFrameSegments();
		// Circumradius from apothem; for example, 129 / cos 45° ≈ 182.4 for the square.
		float r = apothem / Utils.cosf(Utils.PI / segs);
		float[] p = new float[segs * 2];
		for (int i = 0; i < segs; i++)
		{
			// The first corner lies at -90° + 180°/segs; for the square that is -45°, right of the
			// -y side.
			float a = -Utils.PI_by_2 + Utils.PI / segs + Utils.PI_2 * i / segs;
			p[i * 2] = r * Utils.cosf(a);
			p[i * 2 + 1] = r * Utils.sinf(a);
		}
		return p;
	}

	/**
	 * Wall i runs between corners i and i+1 of the NumPockets()-sided polygon, and pocket i sits in
	 * corner i. Also places coin net 0 under pocket 0 (the others are drawn turned about the
	 * centre) and builds the meshes.
	 */
	@Override
	public void InitializeWalls()
	{
		int n = NumPockets();
		float rc = wallDist / Utils.cosf(Utils.PI / n), rp = GetPocketDistance();
		for (int i = 0; i < n; i++)
		{
			float a0 = -Utils.PI_by_2 + Utils.PI / n + Utils.PI_2 * i / n, a1 = a0 + Utils.PI_2 / n;
			walls[i].Pt1 = new Vector2f(rc * Utils.cosf(a0), rc * Utils.sinf(a0));
			walls[i].Pt2 = new Vector2f(rc * Utils.cosf(a1), rc * Utils.sinf(a1));
			// The negated midpoint direction is the wall's normal pointing at the centre, because
			// the polygon is regular about the origin.
			walls[i].uNormal = walls[i].Pt1.add(walls[i].Pt2).mul(-0.5f).UnitVector();
			// Pocket i lies on the same ray from the centre as corner i.
			pockets[i] = new Vector2f(rp * Utils.cosf(a0), rp * Utils.sinf(a0));
		}
		// A coin falls once its centre passes over the hole, or just beside its rounded edge
		fallOffPocketDist = 1f;

		// The net's rim (its top, 10 above its bottom) hangs at the surface
		if (coinNet != null)
			coinNet.Translate(pockets[0].x, BOARD_Y - 10f, pockets[0].y);

		boardMesh = CreateBoardMesh();
		float[] outer = GetFramePolygon(wallDist + frameWidth);
		// The rails run from the cushion polygon out to the frame's outer edge, frameWidth further
		// out.
		PoolRegularRailHiresGeometry.SetRailArrays(GetFramePolygon(wallDist), outer);
		borderMesh = PoolRegularRailHiresGeometry.CreatePlainMesh();

		// The floor shadow spreads 1.4 times the frame's extent
		float mx = 0f, mz = 0f;
		for (int i = 0; i < outer.length; i += 2)
		{
			mx = Math.max(mx, Math.abs(outer[i]));
			mz = Math.max(mz, Math.abs(outer[i + 1]));
		}
		// L comes from the x extent, W from the z extent. For example, the square's outer corners
		// are at ±145, giving 203.
		shadowScaleL = 1.4f * mx;
		shadowScaleW = 1.4f * mz;
	}

	/**
	 * The playing surface with a hole at every pocket. The board is cut into one sector per pocket
	 * (the centre, the cushion's middle before the pocket, the frame corners round it, the
	 * cushion's middle after it); a ring of quads fills each sector from the hole's edge out to the
	 * sector's boundary, with a ray through every corner of the sector, and the hole's wall goes
	 * down POCKET_DEPTH. Texture coordinates map the board's extent onto the whole texture.
	 */
	Mesh CreateBoardMesh()
	{
		// perSector relies on GetFrameSegments() being a multiple of NumPockets(); for example,
		// the round board has 64 / 4 = 16.
		final int n = NumPockets(), segs = GetFrameSegments(), perSector = segs / n;
		final float[] frame = GetFramePolygon(wallDist);
		// The centre, the two cushion middles and perSector frame corners; 4 points for the
		// square.
		final Vector2f[] sector = new Vector2f[perSector + 3];
		// 24 even angles plus one towards each sector vertex, so the rings' outer edges follow the
		// sector's outline exactly.
		final float[] angles = new float[POCKET_SEGMENTS + sector.length];
		final float y0 = BOARD_Y, y1 = BOARD_Y - POCKET_DEPTH;

		// Two quads, surface and hole wall, per angle per pocket.
		PoolRegularRailHiresGeometry.BeginQuads(n * angles.length * 2);
		for (int k = 0; k < n; k++)
		{
			// The local e is this sector's end angle; inside this loop it hides the restitution
			// field.
			float s = -Utils.PI_by_2 + Utils.PI_2 * k / n, e = s + Utils.PI_2 / n;
			sector[0] = new Vector2f(0f, 0f);
			sector[1] = new Vector2f(wallDist * Utils.cosf(s), wallDist * Utils.sinf(s));
			for (int j = 0; j < perSector; j++)
			{
				int c = k * perSector + j;
				sector[j + 2] = new Vector2f(frame[c * 2], frame[c * 2 + 1]);
			}
			sector[perSector + 2] = new Vector2f(wallDist * Utils.cosf(e), wallDist * Utils.sinf(e));

			Vector2f C = pockets[k];
			for (int i = 0; i < POCKET_SEGMENTS; i++)
				angles[i] = Utils.PI_2 * i / POCKET_SEGMENTS;
			for (int j = 0; j < sector.length; j++)
			{
				float a = (float) Math.atan2(sector[j].y - C.y, sector[j].x - C.x);
				// atan2 gives -π..π; mapping to 0..2π lets the sort order the angles round the
				// pocket.
				angles[POCKET_SEGMENTS + j] = (a < 0f) ? a + Utils.PI_2 : a;
			}
			Arrays.sort(angles);

			Vector2f out0 = RayExit(sector, C, angles[0]), out1;
			for (int i = 0; i < angles.length; i++)
			{
				// The last quad closes the ring back to the first angle plus 2π.
				float a0 = angles[i], a1 = (i + 1 < angles.length) ? angles[i + 1] : angles[0] + Utils.PI_2;
				float c0 = Utils.cosf(a0), s0 = Utils.sinf(a0), c1 = Utils.cosf(a1), s1 = Utils.sinf(a1);
				float ix0 = C.x + pocketRadius * c0, iz0 = C.y + pocketRadius * s0;
				float ix1 = C.x + pocketRadius * c1, iz1 = C.y + pocketRadius * s1;
				out1 = RayExit(sector, C, a1);

				PoolRegularRailHiresGeometry.AddQuad(ix0, y0, iz0, ix1, y0, iz1, out1.x, y0, out1.y, out0.x, y0, out0.y,
						0f, 1f, 0f, 0f, 0f, 1f, 1f);
				PoolRegularRailHiresGeometry.AddQuad(ix0, y0, iz0, ix1, y0, iz1, ix1, y1, iz1, ix0, y1, iz0,
						-(c0 + c1), 0f, -(s0 + s1), 0f, 0f, 1f, 1f);
				out0 = out1;
			}
		}
		PoolRegularRailHiresGeometry.EndQuads();

		// ext is the frame corners' largest coordinate, and [-ext, ext] maps onto 0..1. For
		// example, the square's ext is 129, so x = 0 gives u = 0.5.
		float ext = 0f;
		for (int i = 0; i < frame.length; i++)
			ext = Math.max(ext, Math.abs(frame[i]));
		// The geometry arrays hold float bits in ints, hence the bit conversions.
		int[] v = Geometry.meshVertices, t = Geometry.meshTexCoords;
		for (int i = 0; i < v.length / 3; i++)
		{
			t[i * 2] = Float.floatToIntBits(0.5f + Float.intBitsToFloat(v[i * 3]) / (2f * ext));
			t[i * 2 + 1] = Float.floatToIntBits(0.5f + Float.intBitsToFloat(v[i * 3 + 2]) / (2f * ext));
		}
		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}

	/**
	 * Where the ray from C (inside the convex polygon poly) at angle ang leaves the polygon.
	 */
	private static Vector2f RayExit(Vector2f[] poly, Vector2f C, float ang)
	{
		float dx = Utils.cosf(ang), dy = Utils.sinf(ang), best = Float.MAX_VALUE;
		for (int i = 0; i < poly.length; i++)
		{
			Vector2f P = poly[i], Q = poly[(i + 1) % poly.length];
			float ex = Q.x - P.x, ey = Q.y - P.y;
			float den = dx * ey - dy * ex;
			// Edges parallel to the ray are skipped.
			if (Math.abs(den) < 1e-6f)
				continue;
			float wx = P.x - C.x, wy = P.y - C.y;
			float t = (wx * ey - wy * ex) / den;
			float u = (wx * dy - wy * dx) / den;
			// The small tolerance on u keeps a ray through a vertex from missing both edges that
			// meet there.
			if (t > 0f && u >= -1e-4f && u <= 1f + 1e-4f && t < best)
				best = t;
		}
		// If no edge is hit, C itself is returned.
		if (best == Float.MAX_VALUE)
			best = 0f;
		return new Vector2f(C.x + dx * best, C.y + dy * best);
	}

	/**
	 * Each player's baseline lies in front of the seat, between the centres of its end circles;
	 * players alternate between the two teams.
	 */
	@Override
	boolean InitializePlayers()
	{
		for (int i = 0; i < nNumPlayers; i++)
		{
			float rad = Utils.DegToRad(GetSeatRotation(i));
			arrPlayers[i].StrikerPt1 = new Vector2f(-baselineHalfLen, -baselineDist).Rotate2D(rad);
			arrPlayers[i].StrikerPt2 = new Vector2f(baselineHalfLen, -baselineDist).Rotate2D(rad);
			// Teams alternate; with 4 players and 2 teams that gives 0, 1, 0, 1, so facing seats 0
			// and 2 are partners.
			arrPlayers[i].nTeamIdx = i % nNumTeams;
		}
		AssignNextPlayer();
		return true;
	}

	/**
	 * The view from the player's seat, and the player indicator on the frame in front of it.
	 */
	@Override
	void initOptimumView(int playerID)
	{
		super.initOptimumView(playerID);
		float rot = GetSeatRotation(playerID);
		// The view faces the centre from the seat. 540 keeps the sum positive; for example, rot =
		// -90 gives 90 and rot = 0 gives 180.
		optimumView.rotY = (540f + rot) % 360f;

		playerIndicator = new Quad(5f, 5f, 5f);
		playerIndicator.RotateMesh(-90f - rot, new Vector3f(0f, 1f, 0f));
		// The indicator sits mid-frame in front of the seat, just above the frame's top.
		Vector2f p = new Vector2f(0f, -(wallDist + frameWidth / 2f)).Rotate2D(Utils.DegToRad(rot));
		playerIndicator.TranslateMesh(p.x, FRAME_TOP + 0.1f, p.y);
	}

	@Override
	void InitVBOs()
	{
		InitVBOs(boardMesh, borderMesh);
	}

	@Override
	protected void RenderBoard()
	{
		RenderBoard(boardMesh);
		if (coinNet != null)
			coinNet.Render(gl, NumPockets(), 360f / NumPockets(), textureIDs[1]);
	}

	@Override
	protected void RenderBorder(boolean renderShadow)
	{
		RenderBorder(borderMesh);
	}

	@Override
	float getShadowScaleW()
	{
		return shadowScaleW;
	}

	@Override
	float getShadowScaleL()
	{
		return shadowScaleL;
	}

	@Override
	void setShadowTextureTransform()
	{
		GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 0.12109375f, 0.12109375f, 0.7519531f, 0.6269531f);
	}

	/**
	 * Earliest forward contact of the moving men and striker (all when coinIdx < 0) with the
	 * cushions, each offset inwards by the piece's radius; lowers tc0 and records o1 = piece,
	 * o2 = MAXCOINS + wall. A piece already touching a cushion and moving into it collides at once.
	 */
	@Override
	void CheckCoinWallCollision(int coinIdx)
	{
		int from = (coinIdx < 0) ? 0 : coinIdx, to = (coinIdx < 0) ? MAXCOINS : coinIdx + 1;
		for (int a = from; a < to; a++)
		{
			Coin c = aCoins[a];
			if (c.eActive != Coin.Status.Active || !c.isMoving)
				continue;
			float r = c.GetRadius();
			for (int b = 0; b < NumPockets(); b++)
			{
				Wall w = walls[b];
				float vnorm = c.vel.Dot(w.uNormal);
				// A piece moving away from or along this cushion cannot hit it.
				if (vnorm >= 0f)
					continue;
				// Minus the gap between the piece's edge and the cushion
				float pnorm = (w.Pt1.x - c.pos.x) * w.uNormal.x + (w.Pt1.y - c.pos.y) * w.uNormal.y + r;
				// Both values are negative while the piece is short of the cushion, so t is the
				// positive time to contact.
				float t = pnorm / vnorm;
				if (t < 0f)
				{
					// A negative t means overlap; a centre beyond the cushion line is ignored, and
					// only an overlap within the radius collides at once.
					if (pnorm > r)
						continue;
					t = 0f;
				}
				if (t < tc0)
				{
					tc0 = t;
					o1 = a;
					// Walls are told apart from pieces by o2 >= MAXCOINS.
					o2 = MAXCOINS + b;
				}
			}
		}
	}

	/**
	 * Reverses the normal part of the velocity of piece o1 against wall o2 - MAXCOINS, scaled by e.
	 */
	@Override
	void ResolveCoinWallCollision()
	{
		Vector2f n = walls[o2 - MAXCOINS].uNormal;
		Vector2f v = aCoins[o1].vel;
		float f = v.Dot(n);
		// Already moving off the cushion: no second reversal.
		if (f >= 0f)
			return;
		v.x -= (1f + e) * f * n.x;
		v.y -= (1f + e) * f * n.y;
	}

	/**
	 * Moves the moving pieces to the end of the sub-step. A piece whose centre passes within a
	 * pocket's radius (plus fallOffPocketDist) of its centre on the way drops into it: InPocket,
	 * at the pocket's centre so that it sinks through the hole, and recorded in aPocketedOrder.
	 * Sounds only when all pieces move (coinIdx < 0).
	 */
	@Override
	public void UpdateCoinPositions(int coinIdx)
	{
		int from = (coinIdx < 0) ? 0 : coinIdx, to = (coinIdx < 0) ? MAXCOINS : coinIdx + 1;
		// Squared distances avoid a square root; for example, (7.8 + 1)² = 77.44.
		float capture = pocketRadius + fallOffPocketDist;
		capture *= capture;
		for (int a = from; a < to; a++)
		{
			Coin c = aCoins[a];
			if (c.eActive != Coin.Status.Active || !c.isMoving)
				continue;
			float x0 = c.pos.x, y0 = c.pos.y;
			float dx = c.vel.x * tc0, dy = c.vel.y * tc0;
			c.pos.x += dx;
			c.pos.y += dy;

			float l2 = dx * dx + dy * dy;
			for (int k = 0; k < NumPockets(); k++)
			{
				// Nearest point of this sub-step's path to the pocket's centre
				float px = pockets[k].x - x0, py = pockets[k].y - y0;
				// The path is clamped to this sub-step's segment; a piece that did not move is
				// tested at its end point.
				float t = (l2 > 0f) ? Math.max(0f, Math.min(1f, (px * dx + py * dy) / l2)) : 1f;
				float ex = px - dx * t, ey = py - dy * t;
				if (ex * ex + ey * ey >= capture)
					continue;

				c.SetActive(Coin.Status.InPocket);
				c.ClearVel();
				c.pocketCenter.CopyOf(pockets[k]);
				c.pos.CopyOf(pockets[k]);
				// The order is recorded only while aPocketedOrder has room; the piece is pocketed
				// either way.
				if (nCoinsPocketed < aPocketedOrder.length)
					aPocketedOrder[nCoinsPocketed++] = a;
				if (coinIdx < 0)
					PlaySound(IPoolManager.POCKET_SOUND, 100);
				// A piece drops into one pocket at most.
				break;
			}
		}
	}
}
