package com.kb.Carrom3D;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.opengles.GL11;

/**
 * Carrom man or queen; the radius, friction and mesh are static, so every instance shares the
 * values set by InitStatics. All three types draw the same coin texture, tinted by meshColor.
 */
public class CarromCoin extends Coin {

	/**
	 * Only the draw offsets and the material are set per instance; radius, friction and mesh are
	 * the shared statics below.
	 */
	public CarromCoin(Type type) {
		this.type = type;
		verticalOffset = 0.0f;
		shadowOffset = 3.0f;
		centerOffset = 1.5f;
		textureIdx = 0;

		// Any type other than Queen and White falls through to the black material and colour.
		switch(type) {
		case Queen:
			pMatProp = redCoin;
			meshColor = new float[] {0.95f, 0.3f, 0.3f, 1.0f};
			break;

		case White:
			pMatProp = whiteCoin;
			meshColor = new float[] {0.95f, 0.92f, 0.85f, 1.0f};
			break;

		default:
		case Black:
			pMatProp = blackCoin;
			meshColor = new float[] {0.3f, 0.3f, 0.3f, 1.0f};
			break;
		}
	}
	@Override
	public float GetRadius() {
		return radius;
	}
	@Override
	public float GetDee2() {
		return dee2;
	}
	@Override
	public float GetFriction() {
		return friction;
	}

	/**
	 * InitStatics sets the same value again, so changing the coin size means changing it in both
	 * places.
	 */
	public static float radius = 5.4f;
	/**
	 * Contact distance squared of two men: (2 × 5.4)² = 116.64. It is not updated by itself when
	 * radius changes; InitStatics recomputes it.
	 */
	public static float dee2 = radius * radius * 4;
	public static Mesh mesh;
	/**
	 * Holds the default until InitStatics picks the setting.
	 */
	public static float friction = Settings.DEF_coinFric;

	public static VBOInfo vboInfo = null;

	/**
	 * Must run before InitVBOs, since the VBO is built from the mesh chosen here. With useDefaults
	 * true (network play) the friction is the default instead of the setting.
	 */
	static void InitStatics(boolean useDefaults) {
		switch (Settings.eMeshComplexity)
		{
		case VeryLow:
			mesh = coinCylinderMeshVeryLow;
			break;
		case Low:
			mesh = coinCylinderMeshLow;
			break;
		case Medium:
			mesh = coinCylinderMeshMed;
			break;
		case VeryHigh:
			mesh = coinCylinderMeshVeryHigh;
			break;
		case UltraHigh:
			mesh = coinCylinderMeshUltraHigh;
			break;
		case High:
		default:
			mesh = coinCylinderMeshHigh;
			break;
		}
		// The radius matches the (5.4, 3, 5.4) scale of the coin cylinders.
		radius = 5.4f;
		friction = useDefaults ? Settings.DEF_coinFric : Settings.coinFric;
		// Square of the diameter, for comparing squared centre distances.
		dee2 = radius * radius * 4;
	}

	static void InitVBOs(GL11 gl) {
		// Built from whatever mesh InitStatics chose last, so a complexity change needs
		// InitStatics before this is called again.
		vboInfo = VBOInfo.CreateVBOInfo(gl, mesh);
	}

	/**
	 * Nulls the handle even when it was already null, so a second call does nothing.
	 */
	static void UninitVBOs(GL11 gl) {
		if (vboInfo != null)
			vboInfo.UninitVBOs(gl);
		vboInfo = null;
	}
	@Override
	public VBOInfo getVBOInfo() { return vboInfo; }
	@Override
	public Mesh getMesh() { return mesh; }
}
