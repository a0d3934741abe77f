package com.kb.Carrom3D;

import android.opengl.GLES20;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.nio.ByteBuffer;

/**
 * Pool table with six pockets and 24 wall segments; the meshes are static, so every instance
 * shares the set built by the last InitializeWalls call.
 */
public class PoolRegular8Ball extends GameBoard
{
	static Mesh tableMesh = null;
	static Mesh cushionMesh = null;
	static Mesh railMesh = null;
	static Mesh cueMesh = null;
	
    Vector2f[] pockets = new Vector2f[6];
    Wall[] walls = new Wall[24];
    
    boolean useRoundedCushions = false;
    
    Vector2f[] pointerTiltAxis = new Vector2f[6];
    /**
     * Holds the squared fall-off distance, so it is compared against squared distances with no
     * square root.
     */
    float fallOffPocketDist2 = 0;

    Vector2f headSpot = new Vector2f(0,0);
    Vector2f footSpot = new Vector2f(0,0);
    
    float tableScale = 1.0f;

    int nextBall = -1;
	int tableOpen = 0;					//	For determining whether the balls are open, and if not which ones are his
    boolean breakingShot = true;
    
    protected int calledPocket = -1;
    protected int calledBall = -1;
    protected boolean canCallPushOut = false;
    protected boolean canForceOpponentToShoot = false;

    /**
     * Picks the hexagonal or the rectangular layout, each with sharp or rounded cushions; only
     * rectangular sharp cushions are built here.
     */
    public void InitializeWalls() 
    {
    	if (tableShape == GameSelection.PoolTableShapes.Hexagonal) {
    		if (useRoundedCushions)
    			InitializeRoundedHexWalls();
    		else
    			InitializeHexWalls();
    	} else {
    		if (!useRoundedCushions) {
    			//	Extra length and width when the table is scaled
    			float dx = 0, dy = 0;
    			// Cushions stretch by 200 units per unit of scale, and half that across. Scale 1.1
    			// gives dx = 20 and dy = 10.
    			if (tableScale != 1) {
    				dx = 200 * (tableScale - 1);
    				dy = dx / 2;
    			}
    			// Walls 0-5 are the straight cushions, laid out for an unscaled 400 x 200 table;
    			// scaling comes later.
    			walls[0].Pt1 = new Vector2f(-12.3f, 100);
    			walls[0].Pt2 = new Vector2f(-184.934f, 100);

    			walls[1].Pt1 = new Vector2f(-200, 84.934f);
    			walls[1].Pt2 = new Vector2f(-200, -84.934f);

    			walls[2].Pt1 = new Vector2f(-184.934f, -100);
    			walls[2].Pt2 = new Vector2f(-12.3f, -100);

    			walls[3].Pt1 = new Vector2f(12.3f, -100);
    			walls[3].Pt2 = new Vector2f(184.934f, -100.0f);

    			walls[4].Pt1 = new Vector2f(200, -84.934f);
    			walls[4].Pt2 = new Vector2f(200, 84.934f);

    			walls[5].Pt1 = new Vector2f(184.934f, 100);
    			walls[5].Pt2 = new Vector2f(12.3f, 100);

    			//	Pocket mouth points (side pocket, then the two sides of a corner pocket)
    			float cnr0X = 0;
    			float cnr0Y = 146.244f;
    			float cnr1X = 206.182f;
    			float cnr1Y = 117.156f;
    			float cnr2X = 217.006f;
    			float cnr2Y = 106.245f;

    			// Walls 6-17 are the pocket jaws. They take copies of cushion endpoints, not
    			// shared references, so the scaling loop moves each point exactly once.
    			walls[6].Pt1 = new Vector2f(cnr0X, cnr0Y);
    			walls[6].Pt2 = new Vector2f(walls[0].Pt1);

    			walls[7].Pt1 = new Vector2f(walls[0].Pt2);
    			walls[7].Pt2 = new Vector2f(-cnr1X, cnr1Y);

    			walls[8].Pt1 = new Vector2f(-cnr2X, cnr2Y);
    			walls[8].Pt2 = new Vector2f(walls[1].Pt1);

    			walls[9].Pt1 = new Vector2f(walls[1].Pt2);
    			walls[9].Pt2 = new Vector2f(-cnr2X, -cnr2Y);

    			walls[10].Pt1 = new Vector2f(-cnr1X, -cnr1Y);
    			walls[10].Pt2 = new Vector2f(walls[2].Pt1);

    			walls[11].Pt1 = new Vector2f(walls[2].Pt2);
    			walls[11].Pt2 = new Vector2f(cnr0X, -cnr0Y);

    			walls[12].Pt1 = new Vector2f(cnr0X, -cnr0Y);
    			walls[12].Pt2 = new Vector2f(walls[3].Pt1);

    			walls[13].Pt1 = new Vector2f(walls[3].Pt2);
    			walls[13].Pt2 = new Vector2f(cnr1X, -cnr1Y);

    			walls[14].Pt1 = new Vector2f(cnr2X, -cnr2Y);
    			walls[14].Pt2 = new Vector2f(walls[4].Pt1);

    			walls[15].Pt1 = new Vector2f(walls[4].Pt2);
    			walls[15].Pt2 = new Vector2f(cnr2X, cnr2Y);

    			walls[16].Pt1 = new Vector2f(cnr1X, cnr1Y);
    			walls[16].Pt2 = new Vector2f(walls[5].Pt1);

    			walls[17].Pt1 = new Vector2f(walls[5].Pt2);
    			walls[17].Pt2 = new Vector2f(cnr0X, cnr0Y);

    			// Walls 18-21 close the back of the corner pockets between the two jaw mouth
    			// points.
    			walls[18].Pt1 = new Vector2f(-cnr1X, cnr1Y);
    			walls[18].Pt2 = new Vector2f(-cnr2X, cnr2Y);

    			walls[19].Pt1 = new Vector2f(-cnr2X, -cnr2Y);
    			walls[19].Pt2 = new Vector2f(-cnr1X, -cnr1Y);

    			walls[20].Pt1 = new Vector2f(cnr1X, -cnr1Y);
    			walls[20].Pt2 = new Vector2f(cnr2X, -cnr2Y);

    			walls[21].Pt1 = new Vector2f(cnr2X, cnr2Y);
    			walls[21].Pt2 = new Vector2f(cnr1X, cnr1Y);

    			// Walls 22 and 23 are zero length with a zero collision pattern, which keeps the
    			// 24-entry array filled.
    			walls[22].Pt1 = new Vector2f();
    			walls[22].Pt2 = new Vector2f();

    			walls[23].Pt1 = new Vector2f();
    			walls[23].Pt2 = new Vector2f();

    			walls[0].collisionPattern = 0x4C4C;
    			walls[0].collisionPatternPt1 = 0x5D5D;
    			walls[0].collisionPatternPt2 = 0x0E0C;

    			walls[1].collisionPattern = 0x0505;
    			walls[1].collisionPatternPt1 = 0x0704;
    			walls[1].collisionPatternPt2 = 0x010D;

    			walls[2].collisionPattern = 0x1313;
    			walls[2].collisionPatternPt1 = 0x030B;
    			walls[2].collisionPatternPt2 = 0x5757;

    			walls[3].collisionPattern = 0x3232;
    			walls[3].collisionPatternPt1 = 0xBABA;
    			walls[3].collisionPatternPt2 = 0x3070;

    			walls[4].collisionPattern = 0xA0A0;
    			walls[4].collisionPatternPt1 = 0x20E0;
    			walls[4].collisionPatternPt2 = 0xB080;

    			walls[5].collisionPattern = 0xC8C8;
    			walls[5].collisionPatternPt1 = 0xD0C0;
    			walls[5].collisionPatternPt2 = 0xEAEA;
    			
    			walls[6].collisionPattern = 0x5F4C;
    			walls[7].collisionPattern = 0x0E0C;
    			walls[8].collisionPattern = 0x0704;
    			walls[9].collisionPattern = 0x010D;
    			walls[10].collisionPattern = 0x030B;
    			walls[11].collisionPattern = 0x135F;
    			walls[12].collisionPattern = 0x32FA;
    			walls[13].collisionPattern = 0x3070;
    			walls[14].collisionPattern = 0x20E0;
    			walls[15].collisionPattern = 0xB080;
    			walls[16].collisionPattern = 0xD0C0;
    			walls[17].collisionPattern = 0xFAC8;

    			walls[18].collisionPattern = 0x0D00;
    			walls[19].collisionPattern = 0x0007;
    			walls[20].collisionPattern = 0x00B0;
    			walls[21].collisionPattern = 0xE000;

    			walls[22].collisionPattern = 0x0000;
    			walls[23].collisionPattern = 0x0000;

    			for (int i = 0; i < 6; i++) {
    				// Clones keep the corner centres apart from Pt1 and Pt2, so scaling does not
    				// shift one object twice.
    				walls[i].cornerCenter1 = walls[i].Pt1.Clone();						//	Hack
    				walls[i].cornerCenter2 = walls[i].Pt2.Clone();						//	Hack

    				walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0;
    			}

    			//	The remaining walls have no corner collision
    			for (int i = 6; i < walls.length; i++) {
    				walls[i].collisionPatternPt1 = walls[i].collisionPatternPt2 = 0;

    				// Both corner centres share one zero vector. At zero the scaling rules leave
    				// it in place, so sharing does no harm.
    				walls[i].cornerCenter2 = 
    						walls[i].cornerCenter1 = new Vector2f();						//	Hack

    				walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0;
    			}

    			// Points with |x| > 100 move outward by dx; side pocket points near x = 0 keep
    			// their x. Every point moves away from the long axis by dy. With dx = 20, the
    			// corner x of 184.934 becomes 204.934.
    			for (int i = 0; i < walls.length; i++) {
    				
    				if (walls[i].Pt1.x < -100.0f) walls[i].Pt1.x -= dx; else
    				if (walls[i].Pt1.x > 100.0f) walls[i].Pt1.x += dx;
    				if (walls[i].Pt1.y < 0) walls[i].Pt1.y -= dy; else
    					walls[i].Pt1.y += dy;
    				
    				if (walls[i].cornerCenter1.x < -100.0f) walls[i].cornerCenter1.x -= dx; else
    				if (walls[i].cornerCenter1.x > 100.0f) walls[i].cornerCenter1.x += dx;
    				// Corner centres at exactly y = 0 stay on the axis. Endpoints at y = 0 are
    				// pushed up by dy.
    				if (walls[i].cornerCenter1.y < 0) walls[i].cornerCenter1.y -= dy; else
    				if (walls[i].cornerCenter1.y > 0) walls[i].cornerCenter1.y += dy;

    				if (walls[i].Pt2.x < -100.0f) walls[i].Pt2.x -= dx; else
    				if (walls[i].Pt2.x > 100.0f) walls[i].Pt2.x += dx;

    				if (walls[i].Pt2.y < 0) walls[i].Pt2.y -= dy; else
    					walls[i].Pt2.y += dy;

    				if (walls[i].cornerCenter2.x < -100.0f) walls[i].cornerCenter2.x -= dx; else
    				if (walls[i].cornerCenter2.x > 100.0f) walls[i].cornerCenter2.x += dx;
    				
    				if (walls[i].cornerCenter2.y < 0) walls[i].cornerCenter2.y -= dy; else
    				if (walls[i].cornerCenter2.y > 0) walls[i].cornerCenter2.y += dy;
    			}

    			pockets[0] = new Vector2f(0, 100 + 12.7f);
    			pockets[1] = new Vector2f(-206.5f, 100 + 6.5f);
    			pockets[2] = new Vector2f(-206.5f, -100 - 6.5f);

    			pockets[3] = new Vector2f(0, -100 - 12.7f);
    			pockets[4] = new Vector2f(+206.5f, -100 - 6.5f);
    			pockets[5] = new Vector2f(+206.5f, 100 + 6.5f);
    			
				for (int i = 0; i < 6; i++) 
				{
					// Pockets scale by the same rule as the walls, so they stay at the cushion
					// mouths. With dx = 20, corner pocket x -206.5 becomes -226.5.
					if (pockets[i].x < -100.0f) pockets[i].x -= dx; else
					if (pockets[i].x > 100.0f) pockets[i].x += dx;
					if (pockets[i].y < 0) pockets[i].y -= dy; else
						pockets[i].y += dy;
					
					// Each FetchInit needs a matching Release(1), or the factory pool leaks a
					// vector on every pocket.
					Vector2f tmp1 = vector2fFactory.FetchInit(pockets[i].x, pockets[i].y);
					
					pointerTiltAxis[i] = new Vector2f();
					// The tilt axis is perpendicular to the direction from the table centre to the
					// pocket.
					tmp1.UnitNormal(pointerTiltAxis[i]);

					vector2fFactory.Release(1);
				}
				
				// Squared here: 10.5 * 10.5 = 110.25.
				fallOffPocketDist2 = 10.5f;
				fallOffPocketDist2 *= fallOffPocketDist2;

				
				// Normals are computed after scaling, so they match the final wall directions.
				for (int i=0; i < walls.length; i++)
					walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();

				footSpot.x = +100.0f + dx / 2.0f;
				// The head spot mirrors the foot spot with 5 units of extra offset. At scale 1 the
				// foot is at 100 and the head at -105.
				headSpot.x = -footSpot.x - 5;
				
				// Meshes are built from the same dx and dy, so the drawn table matches the
				// collision walls.
				tableMesh = PoolRegularTableHiresGeometry.CreateMesh(dx, dy);
				cushionMesh = PoolRegularSharpCushionGeometry.CreateMesh(dx, dy);
				railMesh = PoolRegularRailHiresGeometry.CreateMesh(dx, dy);
				cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
				
    		} else
    			InitializeRoundedWalls();
    	}
    }
		
    Mesh tableMarkers = null;

    protected void InitializeTableMarkers()
    {
    	float headCircleRadius = 2.0f;		    
    	
    	// The first 10 vertices (30 floats) are marker shapes. The head spot quad starts at vertex
    	// 10 and the foot spot quad at vertex 14, and RenderTableMarkers depends on this order.
    	float markerVerts[] = new float[] {
        		0, 0, 0,
        		0, 0, -1,
        		-1, 0, -1,
        		-1, 0, 0,
        		-1, 0, 1,
        		0, 0, 1,

        		-0.3f, 0, -3,
        		-0.3f, 0, 3,
        		 0.3f, 0, 3,
        		 0.3f, 0, -3,
        		
        		//	Head and foot spot quads
        		headSpot.x - headCircleRadius, 4, headSpot.y - headCircleRadius, 
        		headSpot.x - headCircleRadius, 4, headSpot.y + headCircleRadius, 
        		headSpot.x + headCircleRadius, 4, headSpot.y + headCircleRadius,
        		headSpot.x + headCircleRadius, 4, headSpot.y - headCircleRadius, 
        		
        		footSpot.x - headCircleRadius, 4, footSpot.y - headCircleRadius, 
        		footSpot.x - headCircleRadius, 4, footSpot.y + headCircleRadius, 
        		footSpot.x + headCircleRadius, 4, footSpot.y + headCircleRadius,
        		footSpot.x + headCircleRadius, 4, footSpot.y - headCircleRadius,        		
    	};

        float markerTexCoords[] = new float[] {       
        		0, 0.5f,
        		0, 0,
        		1, 0,
        		1, 0.5f,
        		1, 0,
        		0, 0,
        		
        		0, 0.95f,
        		1, 0.95f,
        		1, 0.55f,
        		0, 0.55f,
        		
        		0.774414062f, 0.646484375f, 0.81542968f, 0.646484375f,
        		0.81542968f, 0.728515625f, 0.774414062f, 0.728515625f,
        		
        		0.6455078125f, 0.6464843f, 0.6865234375f, 0.6464843f, 0.6865234375f, 0.7285156f, 0.6455078125f, 0.7285156f
        };

        tableMarkers = Mesh.Construct(markerVerts, null, markerTexCoords, null, null);	    
    }

    protected boolean CanShowTableMarkers() {
 	   return Settings.tableSpots;
    }
    
    protected void RenderTableMarkers()
    {
   	   	// The start index is 30 floats / 3 components = vertex 10, the head spot quad. The next
   	   	// call draws the foot spot quad at 14.
   	   	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, (30 / 3), 4);	// 10
   	   	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, (30 / 3) + 4, 4);	//14
    }
    
    protected void SaveGameExtra(ByteBuffer bb) 
    {
    	// The field order here must match LoadGameExtra exactly. The rack is written as a length
    	// followed by raw bytes.
    	bb.putInt(nextBall);
    	bb.putInt(tableOpen);
    	bb.putInt(calledBall);
    	bb.putInt(calledPocket);
    	bb.putInt(breakingShot ? 1 : 0);
    	byte[] rack = rackConfig.getBytes();
    	
    	bb.putInt(rack.length);
    	bb.put(rack);
    }
    
    protected void LoadGameExtra(ByteBuffer bb) throws Exception 
    {
    	try {
    		nextBall = bb.getInt();
    		tableOpen = bb.getInt();
    		calledBall = bb.getInt();
    		calledPocket = bb.getInt();
    		// Only an exact 1 restores a breaking shot.
    		breakingShot = 1 == (int) bb.getInt();
    		
    		int rackLen = bb.getInt();    		
    		// A rack length outside 1..29 leaves rackConfig unchanged, and those bytes are not
    		// consumed.
    		if (rackLen > 0 && rackLen < 30) {
    			byte[] tmp = new byte[rackLen];
    			char[] rack = new char[rackLen];
    			bb.get(tmp, 0, rackLen);
    			
    			for (int i =0; i < rackLen; i++)
    				rack[i] = (char) tmp[i];
    			
    			rackConfig = String.copyValueOf(rack);
    		}
    		
    	} catch (Exception x) {
    		// Any read failure, such as a buffer underflow, reaches the caller as a plain
    		// Exception.
    		throw new Exception();
    	}

    }
    
    protected boolean CanShowActionButton() {
    	// Push-out is offered only while calledBall is not -2. Forcing the opponent to shoot is
    	// offered regardless, but only to the local player.
    	return selfPlayer && (canCallPushOut && calledBall != -2 || canForceOpponentToShoot);
    }
    
       
}
