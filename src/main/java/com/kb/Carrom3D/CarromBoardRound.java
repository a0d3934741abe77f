package com.kb.Carrom3D;

/**
 * Round carrom board: a circular rim of radius wallDist with four pockets touching it on the
 * diagonals, and the square board's seats and baselines. The pieces bounce off the circle itself;
 * walls[] keep the square CarromBoardSquare builds round the rim, which nothing here uses. The
 * frame and the board's outline are a 64-sided polygon round the rim.
 */
public class CarromBoardRound extends CarromBoardSquare
{
	public CarromBoardRound()
	{
		// Wide enough that the baselines' end circles keep clear of the pockets
		wallDist = 150f;
	}

	@Override
	String GetGameSvrBoardType()
	{
		return "RoundCarromV18";
	}

	@Override
	int GetBoardTexResID(int colorIdx)
	{
		return (colorIdx == 1) ? R.drawable.carrom_rnd_mm2 : R.drawable.carrom_rnd_mm;
	}

	@Override
	int GetFrameSegments()
	{
		return 64;
	}

	@Override
	float GetPocketDistance()
	{
		// The hole touches the rim from inside; for example, 150 - 7.8 = 142.2 from the centre.
		return wallDist - pocketRadius;
	}

	/**
	 * Earliest time a moving piece's edge reaches the rim: |pos + vel t| = wallDist - radius. A
	 * piece already at the rim and moving outwards collides at once. o2 = MAXCOINS.
	 */
	@Override
	void CheckCoinWallCollision(int coinIdx)
	{
		// A negative coinIdx means every piece; otherwise only that one.
		int from = (coinIdx < 0) ? 0 : coinIdx, to = (coinIdx < 0) ? MAXCOINS : coinIdx + 1;
		for (int a = from; a < to; a++)
		{
			Coin c = aCoins[a];
			if (c.eActive != Coin.Status.Active || !c.isMoving)
				continue;
			// The radius at which the piece's edge meets the rim.
			float rho = wallDist - c.GetRadius();
			float aa = c.vel.Length2();
			// A still piece never reaches the rim, and aa is the divisor below.
			if (aa == 0f)
				continue;
			float bb = c.pos.Dot(c.vel);
			float cc = c.pos.Length2() - rho * rho;
			float t;
			// cc >= 0 means the piece is at or past the rim. It collides only if it is moving
			// outwards (bb > 0).
			if (cc >= 0f)
			{
				if (bb <= 0f)
					continue;
				t = 0f;
			}
			else
				t = (-bb + Utils.sqrtf(bb * bb - aa * cc)) / aa;
			// Only an earlier contact than the best found so far replaces it.
			if (t < tc0)
			{
				tc0 = t;
				o1 = a;
				o2 = MAXCOINS;
			}
		}
	}

	/**
	 * Reverses the radial part of piece o1's velocity, scaled by e; the piece is at the rim.
	 */
	@Override
	void ResolveCoinWallCollision()
	{
		Coin c = aCoins[o1];
		float len = c.pos.Length();
		// A piece at the very centre has no rim normal.
		if (len == 0f)
			return;
		float nx = -c.pos.x / len, ny = -c.pos.y / len;
		float f = c.vel.x * nx + c.vel.y * ny;
		// Already moving inwards: the velocity is not reversed a second time.
		if (f >= 0f)
			return;
		// For example, an outward radial speed of 2 with e = 0.8 gives f = -2, adds 3.6 inwards,
		// and leaves 1.6 inwards.
		c.vel.x -= (1f + e) * f * nx;
		c.vel.y -= (1f + e) * f * ny;
	}

	/**
	 * Points R on the rim (offset inwards by the piece's radius) where piece coinIdx sent from C
	 * bounces towards P, the rim reversing the radial part of the velocity scaled by e; with the
	 * rim's inward normals there. The angle round the rim is searched in steps, and each change of
	 * side is refined by bisection.
	 */
	@Override
	int GetReboundPoints(Vector2f P, Vector2f C, Vector2f[] pReboundPoints, Vector2f[] pReboundNormals, int coinIdx)
	{
		// 180 steps of 2 degrees each. The 20 bisections below narrow a root to 2 degrees divided
		// by 2^20.
		final int steps = 180;
		float rho = wallDist - aCoins[coinIdx].GetRadius();
		int cnt = 0;
		float prev = ReboundMiss(P, C, rho, 0f);
		// Stops once the caller's array is full.
		for (int i = 1; i <= steps && cnt < pReboundPoints.length; i++)
		{
			float a1 = Utils.PI_2 * i / steps, f1 = ReboundMiss(P, C, rho, a1);
			if (prev * f1 < 0f)
			{
				float lo = Utils.PI_2 * (i - 1) / steps, hi = a1, flo = prev;
				for (int k = 0; k < 20; k++)
				{
					float mid = (lo + hi) / 2f, fm = ReboundMiss(P, C, rho, mid);
					if (flo * fm <= 0f)
						hi = mid;
					else
					{
						lo = mid;
						flo = fm;
					}
				}
				float a = (lo + hi) / 2f;
				float cx = Utils.cosf(a), cy = Utils.sinf(a);
				Vector2f R = new Vector2f(rho * cx, rho * cy);
				Vector2f n = new Vector2f(-cx, -cy);
				Vector2f in = R.sub(C);
				Vector2f out = in.sub(n.mul((1f + e) * in.Dot(n)));
				// Keep the bounces heading for P, not away from it, off the far side of the rim
				if (in.Dot(n) < 0f && out.Dot(P.sub(R)) > 0f)
				{
					pReboundPoints[cnt] = R;
					pReboundNormals[cnt] = n;
					cnt++;
				}
			}
			prev = f1;
		}
		return cnt;
	}

	/**
	 * How far the bounce at rim angle a misses P: the cross product of the outgoing direction with
	 * the direction to P.
	 */
	private float ReboundMiss(Vector2f P, Vector2f C, float rho, float a)
	{
		float cx = Utils.cosf(a), cy = Utils.sinf(a);
		float rx = rho * cx, ry = rho * cy;
		float ix = rx - C.x, iy = ry - C.y;
		// The local e below is the restitution field, as in ResolveCoinWallCollision.
		float f = -(ix * cx + iy * cy) * (1f + e);
		// out = in - (1 + e)(in.n) n with n = -(cx, cy)
		float ox = ix + f * cx, oy = iy + f * cy;
		return ox * (P.y - ry) - oy * (P.x - rx);
	}
}
