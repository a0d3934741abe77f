package com.kb.Carrom3D;

/**
 * Placeholder shape: a plain ditch and octagonal rim, not authored art.
 * Ditch and rim around CrokinoleBoardGeometry's playing disc (radius 113 at y = 4): the disc's
 * edge down to the ditch floor (y = -1.5, the coins' wellBaseY), the floor out to the octagonal
 * rail whose inner faces are CrokBoard's walls (apothem 128.77, faces centred on the axes), and
 * the rail itself (top at y = 10, outer apothem 142, down to y = -8). Drawn with the border
 * texture and texTransform (0.745, 1, 0, 0), so texture coordinates are 0..1.
 */
final class CrokinoleBorderGeometry extends Geometry {

	public static Mesh CreateMesh() {
		final int segs = 32;						// multiple of 8, so the octagon corners are sample points
		final float boardR = 113f, ditchY = -1.5f, boardY = 4f;
		final float railIn = 128.77f, railOut = 142f, railTop = 10f, railBottom = -8f;
		// 32 segments give 2π / 32 ≈ 0.196 rad, or 11.25 degrees, per step.
		final float step = Utils.PI_2 / segs;

		// Quad count: 32 segments × 2 quads (disc edge and ditch floor) plus 8 faces × 3 quads =
		// 88, which is every AddQuad below.
		PoolRegularRailHiresGeometry.BeginQuads(segs * 2 + 8 * 3);
		for (int i = 0; i < segs; i++)
		{
			float a0 = i * step, a1 = (i + 1) * step;
			float c0 = Utils.cosf(a0), s0 = Utils.sinf(a0), c1 = Utils.cosf(a1), s1 = Utils.sinf(a1);
			// Distance to the octagon along each direction: apothem over the cosine of the angle
			// to the nearest face centre (faces centred every 45 degrees, starting on the x axis)
			float r0 = railIn / Utils.cosf(a0 - Math.round(a0 / (Utils.PI / 4)) * (Utils.PI / 4));
			float r1 = railIn / Utils.cosf(a1 - Math.round(a1 / (Utils.PI / 4)) * (Utils.PI / 4));
			float u0 = (float) i / segs, u1 = (float) (i + 1) / segs;

			// Edge of the playing disc, facing out into the ditch
			PoolRegularRailHiresGeometry.AddQuad(boardR * c0, boardY, boardR * s0, boardR * c1, boardY, boardR * s1,
					boardR * c1, ditchY, boardR * s1, boardR * c0, ditchY, boardR * s0,
					c0 + c1, 0, s0 + s1, u0, 0.9f, u1, 1);
			// Ditch floor
			PoolRegularRailHiresGeometry.AddQuad(boardR * c0, ditchY, boardR * s0, boardR * c1, ditchY, boardR * s1,
					r1 * c1, ditchY, r1 * s1, r0 * c0, ditchY, r0 * s0,
					0, 1, 0, u0, 0.7f, u1, 0.9f);
		}

		// Octagonal rail: corners at 22.5 + 45k degrees
		final float kIn = railIn / Utils.cosf(Utils.PI / 8), kOut = railOut / Utils.cosf(Utils.PI / 8);
		for (int i = 0; i < 8; i++)
		{
			// Face i spans (i ± 0.5) × 45 degrees, so it is centred on i × 45 degrees, the same
			// faces the ditch floor is cut to.
			float a0 = (i - 0.5f) * Utils.PI / 4, a1 = (i + 0.5f) * Utils.PI / 4;
			float c0 = Utils.cosf(a0), s0 = Utils.sinf(a0), c1 = Utils.cosf(a1), s1 = Utils.sinf(a1);
			float mx = c0 + c1, mz = s0 + s1;

			// The inner face stops at the ditch floor and faces the centre (-mx, -mz). Only the
			// outer face goes down to railBottom.
			PoolRegularRailHiresGeometry.AddQuad(kIn * c0, railTop, kIn * s0, kIn * c1, railTop, kIn * s1,
					kIn * c1, ditchY, kIn * s1, kIn * c0, ditchY, kIn * s0,
					-mx, 0, -mz, 0, 0.5f, 1, 0.7f);
			PoolRegularRailHiresGeometry.AddQuad(kIn * c0, railTop, kIn * s0, kIn * c1, railTop, kIn * s1,
					kOut * c1, railTop, kOut * s1, kOut * c0, railTop, kOut * s0,
					0, 1, 0, 0, 0, 1, 0.5f);
			PoolRegularRailHiresGeometry.AddQuad(kOut * c0, railTop, kOut * s0, kOut * c1, railTop, kOut * s1,
					kOut * c1, railBottom, kOut * s1, kOut * c0, railBottom, kOut * s0,
					mx, 0, mz, 0, 0.5f, 1, 0.7f);
		}
		PoolRegularRailHiresGeometry.EndQuads();

		return PoolRegularRailHiresGeometry.CreatePlainMesh();
	}
}
