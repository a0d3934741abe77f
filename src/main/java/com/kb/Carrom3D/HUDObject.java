/*
 * Holds the screen quad and texture coordinates for one heads-up display element, as arrays of
 * four x,y pairs. The position setters fill verts, and vertsBkgnd when fitting to a square, in
 * corner order bottom-left, bottom-right, top-left, top-right. The texture setters fill texCoords
 * in that same order, so the chosen region lands flipped or rotated on the quad.
 */
package com.kb.Carrom3D;

public class HUDObject {

	public HUDObject() {
		verts = new float[8];
		vertsBkgnd = new float[8];
		texCoords = new float[8];
	}

	public float[] verts;
	public float[] vertsBkgnd;
	public float[] texCoords;
	public float xpos;
	public float ypos;
	public float width;
	public float height;

	public void SetBarPosBottomUp(float x, float y, float w, float h) {
		xpos = x;
		ypos = y;
		width = w;
		height = h;

		verts[0] = xpos;
		verts[1] = ypos;

		// Corners 1 and 3 share the right edge, and corners 2 and 3 share the top edge. texCoords
		// and vertsBkgnd are left untouched here.
		verts[2] = verts[6] = xpos + width;
		verts[3] = ypos;

		verts[4] = xpos;
		verts[5] = verts[7] = ypos + height;
	}

	public void SetPosBottomUp(float x, float y, float w, float h, float offset,
			boolean aspectFit) {
		xpos = x;
		ypos = y;
		width = w;
		height = h;

		float calcx = xpos + 0.5f * w;
		float calcy = ypos + 0.5f * h;

		if (aspectFit) {
			// Half the shorter side gives a centred square. For example, x=0, y=0, w=100, h=60
			// gives a background of x 20..80 and y 0..60, and an offset of 5 shrinks verts to x
			// 25..75 and y 5..55.
			float flag = (width > height) ? height : width;
			flag *= 0.5f;
			vertsBkgnd[0] = vertsBkgnd[4] = calcx - flag;
			vertsBkgnd[1] = vertsBkgnd[3] = calcy - flag;
			vertsBkgnd[2] = vertsBkgnd[6] = calcx + flag;
			vertsBkgnd[5] = vertsBkgnd[7] = calcy + flag;

			flag -= offset;
			verts[0] = verts[4] = calcx - flag;
			verts[1] = verts[3] = calcy - flag;
			verts[2] = verts[6] = calcx + flag;
			verts[5] = verts[7] = calcy + flag;
		} else {
			// In this branch vertsBkgnd keeps whatever it last held.
			verts[0] = verts[4] = xpos + offset;
			verts[1] = verts[3] = ypos + offset;

			verts[2] = verts[6] = xpos + width - offset;
			verts[5] = verts[7] = ypos + height - offset;
		}
	}

	// Based on original texture being drawn bottom up
	public void SetTexCoordsTopDown(float x, float y, float width, float height) {

		// Corner 0 takes the region's upper v value (y + height), so the image is flipped
		// vertically on the quad.
		texCoords[0] = texCoords[4] = x;
		texCoords[1] = texCoords[3] = y + height;

		texCoords[2] = texCoords[6] = x + width;
		texCoords[5] = texCoords[7] = y;
	}

	// Based on original texture being drawn rotated clockwise by 90 degrees
	public void SetTexCoordsRightLeft(float x, float y, float width, float height) {
		// Corners map to (x+w,y+h), (x+w,y), (x,y+h), (x,y), turning the region a quarter turn
		// onto the quad.
		texCoords[0] = texCoords[2] = x + width;
		texCoords[1] = texCoords[5] = y + height;

		texCoords[3] = texCoords[7] = y;
		texCoords[4] = texCoords[6] = x;
	}
}
