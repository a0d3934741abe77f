package com.kb.Carrom3D;

import com.kb.Carrom3D.GameSelection.GameSelection;

public class PoolRegular8Ball extends GameBoard
{
    // Game elements
	static Mesh tableMesh = null;
	static Mesh cushionMesh = null;
	static Mesh railMesh = null;
	static Mesh cueMesh = null;

	Vector2f[] pockets = new Vector2f[6];	
	Wall[] walls = new Wall[24];
	Vector2f[] pointerTiltAxis = new Vector2f[6];
	float fallOffPocketDist2 = 0.0f;
	Vector2f headSpot = new Vector2f(0.0f,0.0f);
	Vector2f footSpot = new Vector2f(0.0f,0.0f);
	float tableScale = 1.0f;
	float dMrkrScale = 40.0f;

	protected void InitializeRoundedWalls(){
        float dx = 0.0f;
        float dy = 0.0f;
        if(tableScale != 1.0f)
        {
            // Offset that pushes the outer geometry outward, as twice the 100-unit half-width
            // times the extra scale. For n = 9, tableScale = 1.2, so dx = 40 and dy = 20. For n =
            // 7, both are negative (dx ≈ -13.3), so the table shrinks.
            dx = (2.0f * 100.0f) * (tableScale - 1);
            // The half-width grows by half as much as the length, so the table keeps its
            // proportions.
            dy = dx/2.0f;
        }

        walls[0].Pt1 = new Vector2f(-18.5f,100.0f);
        walls[0].Pt2 = new Vector2f(-179.5f,100.0f);
        walls[1].Pt1 = new Vector2f(-200.0f,79.5f);
        walls[1].Pt2 = new Vector2f(-200.0f,-79.5f);
        walls[2].Pt1 = new Vector2f(-179.5f,-100.0f);
        walls[2].Pt2 = new Vector2f(-18.5f,-100.0f);
        walls[3].Pt1 = new Vector2f(18.5f,-100.0f);
        walls[3].Pt2 = new Vector2f(179.5f,-100.0f);
        walls[4].Pt1 = new Vector2f(200.0f,-79.5f);
        walls[4].Pt2 = new Vector2f(200.0f,79.5f);
        walls[5].Pt1 = new Vector2f(179.5f,100.0f);
        walls[5].Pt2 = new Vector2f(18.5f,100.0f);

        float cnr0X = 0.0f;
        float cnr0Y = 146.244f;
        float cnr1X = 206.182f;
        float cnr1Y = 117.156f;
        float cnr2X = 217.006f;
        float cnr2Y = 106.245f;
        walls[6].Pt1 = new Vector2f(cnr0X,cnr0Y);
        walls[6].Pt2 = new Vector2f(-10.786f,105.875f);
        walls[7].Pt1 = new Vector2f(-191.093f,104.236f);
        walls[7].Pt2 = new Vector2f(-cnr1X,cnr1Y);
        walls[8].Pt1 = new Vector2f(-cnr2X,cnr2Y);
        walls[8].Pt2 = new Vector2f(-204.236f,91.093f);
        walls[9].Pt1 = new Vector2f(-204.236f,-91.093f);
        walls[9].Pt2 = new Vector2f(-cnr2X,-cnr2Y);
        walls[10].Pt1 = new Vector2f(-cnr1X,-cnr1Y);
        walls[10].Pt2 = new Vector2f(-191.093f,-104.236f);
        walls[11].Pt1 = new Vector2f(-10.786f,-105.875f);
        walls[11].Pt2 = new Vector2f(cnr0X,-cnr0Y);
        walls[12].Pt1 = new Vector2f(cnr0X,-cnr0Y);
        walls[12].Pt2 = new Vector2f(10.786f,-105.875f);
        walls[13].Pt1 = new Vector2f(191.093f,-104.236f);
        walls[13].Pt2 = new Vector2f(cnr1X,-cnr1Y);
        walls[14].Pt1 = new Vector2f(cnr2X,-cnr2Y);
        walls[14].Pt2 = new Vector2f(204.236f,-91.093f);
        walls[15].Pt1 = new Vector2f(204.236f,91.093f);
        walls[15].Pt2 = new Vector2f(cnr2X,cnr2Y);
        walls[16].Pt1 = new Vector2f(cnr1X,cnr1Y);
        walls[16].Pt2 = new Vector2f(191.093f,104.236f);
        walls[17].Pt1 = new Vector2f(10.786f,105.875f);
        walls[17].Pt2 = new Vector2f(cnr0X,cnr0Y);

        // Walls 18–21 are the short joins between the cnr1 and cnr2 points at each corner pocket.
        walls[18].Pt1 = new Vector2f(-cnr1X,cnr1Y);
        walls[18].Pt2 = new Vector2f(-cnr2X,cnr2Y);
        walls[19].Pt1 = new Vector2f(-cnr2X,-cnr2Y);
        walls[19].Pt2 = new Vector2f(-cnr1X,-cnr1Y);
        walls[20].Pt1 = new Vector2f(cnr1X,-cnr1Y);
        walls[20].Pt2 = new Vector2f(cnr2X,-cnr2Y);
        walls[21].Pt1 = new Vector2f(cnr2X,cnr2Y);
        walls[21].Pt2 = new Vector2f(cnr1X,cnr1Y);

        walls[22].Pt1 = new Vector2f();
        walls[22].Pt2 = new Vector2f();
        walls[23].Pt1 = new Vector2f();
        walls[23].Pt2 = new Vector2f();

         // Do the collision patterns, these are the bits to look at when a ball
		// bounces off a wall.
		//------------------------------------------------------------------------
        walls[0].collisionPattern = (1<<2) | (1<<3) | (1<<6) | (1<<10) | (1<<11) | (1<<14);
        walls[1].collisionPattern = (1<<0) | (1<<2) | (1<<8) | (1<<10);
        walls[2].collisionPattern = (1<<0) | (1<<1) | (1<<4) | (1<<8) | (1<<9) | (1<<12);
        walls[3].collisionPattern = (1<<1) | (1<<4) | (1<<5) | (1<<9) | (1<<12) | (1<<13);
        walls[4].collisionPattern = (1<<5) | (1<<7) | (1<<13) | (1<<15);
        walls[5].collisionPattern = (1<<3) | (1<<6) | (1<<7) | (1<<11) | (1<<14) | (1<<15);
        walls[6].collisionPattern = (1<<2) | (1<<3) | (1<<6) | (1<<8) | (1<<9) | (1<<10) | (1<<11) | (1<<12) | (1<<14);
        walls[7].collisionPattern = (1<<2) | (1<<3) | (1<<9) | (1<<10) | (1<<11);
        walls[8].collisionPattern = (1<<2) | (1<<8) | (1<<9) | (1<<10);
        walls[9].collisionPattern = (1<<0) | (1<<2) | (1<<3) | (1<<8);
        walls[10].collisionPattern = (1<<0) | (1<<1) | (1<<3) | (1<<8) | (1<<9);
        walls[11].collisionPattern = (1<<0) | (1<<1) | (1<<2) | (1<<3) | (1<<4) | (1<<6) | (1<<8) | (1<<9) | (1<<12);
        walls[12].collisionPattern = (1<<1) | (1<<3) | (1<<4) | (1<<5) | (1<<6) | (1<<7) | (1<<9) | (1<<12) | (1<<13);
        walls[13].collisionPattern = (1<<4) | (1<<5) | (1<<6) | (1<<12) | (1<<13);
        walls[14].collisionPattern = (1<<5) | (1<<6) | (1<<7) | (1<<13);
        walls[15].collisionPattern = (1<<7) | (1<<12) | (1<<13) | (1<<15);
        walls[16].collisionPattern = (1<<6) | (1<<7) | (1<<12) | (1<<14) | (1<<15);
        walls[17].collisionPattern = (1<<3) | (1<<6) | (1<<7) | (1<<9) | (1<<11) | (1<<12) | (1<<13) | (1<<14) | (1<<15);
        walls[18].collisionPattern = (1<<8) | (1<<10) | (1<<11);
        walls[19].collisionPattern = (1<<0) | (1<<1) | (1<<2);
        walls[20].collisionPattern = (1<<4) | (1<<5) | (1<<7);
        walls[21].collisionPattern = (1<<13) | (1<<14) | (1<<15);
        walls[22].collisionPattern = 0;
        walls[23].collisionPattern = 0;

        // These ones are the collision patterns for rounded corners
        walls[0].collisionPatternPt1 = (1<<0) | (1<<2) | (1<<3) | (1<<4) | (1<<6) | (1<<8) | (1<<10) | (1<<11) | (1<<12) | (1<<14);
        walls[0].collisionPatternPt2 = (1<<2) | (1<<3) | (1<<9) | (1<<10) | (1<<11);
        walls[1].collisionPatternPt1 = (1<<2) | (1<<8) | (1<<9) | (1<<10);
        walls[1].collisionPatternPt2 = (1<<0) | (1<<2) | (1<<3) | (1<<8);
        walls[2].collisionPatternPt1 = (1<<0) | (1<<1) | (1<<3) | (1<<8) | (1<<9);
        walls[2].collisionPatternPt2 = (1<<0) | (1<<1) | (1<<2) | (1<<4) | (1<<6) | (1<<8) | (1<<9) | (1<<10) | (1<<12) | (1<<14);
        walls[3].collisionPatternPt1 = (1<<1) | (1<<3) | (1<<4) | (1<<5) | (1<<7) | (1<<9) | (1<<11) | (1<<12) | (1<<13) | (1<<15);
        walls[3].collisionPatternPt2 = (1<<4) | (1<<5) | (1<<6) | (1<<12) | (1<<13);
        walls[4].collisionPatternPt1 = (1<<5) | (1<<6) | (1<<7) | (1<<13);
        walls[4].collisionPatternPt2 = (1<<7) | (1<<12) | (1<<13) | (1<<15);
        walls[5].collisionPatternPt1 = (1<<6) | (1<<7) | (1<<12) | (1<<14) | (1<<15);
        walls[5].collisionPatternPt2 = (1<<1) | (1<<3) | (1<<5) | (1<<6) | (1<<7) | (1<<9) | (1<<11) | (1<<13) | (1<<14) | (1<<15);

        // Put the corner circles in for the corners
        walls[0].cornerCenter1 = new Vector2f(-18.5f, 108.0f);
        walls[0].cornerRadius1 = 8.0f;
        walls[0].cornerCenter2 = new Vector2f(-179.5f, 100.0f + 18.0f);
        walls[0].cornerRadius2 = 18.0f;
        walls[1].cornerCenter1 = new Vector2f(-218.0f, 79.5f);
        walls[1].cornerRadius1 = 18.0f;
        walls[1].cornerCenter2 = new Vector2f(-218.0f, -79.5f);
        walls[1].cornerRadius2 = 18.0f;
        walls[2].cornerCenter1 = new Vector2f(-179.5f, -100.0f - 18.0f);
        walls[2].cornerRadius1 = 18.0f;
        walls[2].cornerCenter2 = new Vector2f(-18.5f, -100.0f - 8.0f);
        walls[2].cornerRadius2 = 8.0f;
        walls[3].cornerCenter1 = new Vector2f(18.5f, -100.0f - 8.0f);
        walls[3].cornerRadius1 = 8.0f;
        walls[3].cornerCenter2 = new Vector2f(179.5f, -100.0f - 18.0f);
        walls[3].cornerRadius2 = 18.0f;
        walls[4].cornerCenter1 = new Vector2f(200.0f + 18.0f, -79.5f);
        walls[4].cornerRadius1 = 18.0f;
        walls[4].cornerCenter2 = new Vector2f(200.0f + 18.0f, 79.5f);
        walls[4].cornerRadius2 = 18.0f;
        walls[5].cornerCenter1 = new Vector2f(179.5f, 100.0f + 18.0f);
        walls[5].cornerRadius1 = 18.0f;
        walls[5].cornerCenter2 = new Vector2f(18.5f, 108.0f);
        walls[5].cornerRadius2 = 8.0f;


        for(int i = 6;i < walls.length;++i)
        {
            walls[i].collisionPatternPt1 = 0;
            walls[i].collisionPatternPt2 = 0;
            // Walls 6 and up share one zero vector for both corner centres. The shift loop leaves
            // a zero centre untouched, because x is within ±100 and y is neither below nor above
            // 0. Giving one of these walls a real corner centre would also move the other, unless
            // a separate vector is made.
            walls[i].cornerCenter1 = walls[i].cornerCenter2 = new Vector2f();
            walls[i].cornerRadius1 = walls[i].cornerRadius2 = 0.0f;
        }

        // Push the outer parts of the table outwards for larger table sizes
        for(int i = 0;i < walls.length;++i)
        {
            // Only points beyond ±100 in x move sideways. The middle pockets and the cushion ends
            // around x = 0 stay put, so extra length goes to the two table ends.
            if(walls[i].Pt1.x < -100.0f)
            {
                walls[i].Pt1.x -= dx;
            }
            else if(walls[i].Pt1.x > 100.0f)
            {
                walls[i].Pt1.x += dx;
            }

            // y is pushed away from the centre line on both sides. A y of exactly 0 falls into the
            // else branch and is moved up by dy.
            if(walls[i].Pt1.y < 0)
            {
                walls[i].Pt1.y -= dy;
            }
            else
            {
                walls[i].Pt1.y += dy;
            }


            // Corner centres use a strict test on y, unlike Pt1 and Pt2. A zero centre therefore
            // stays at the origin.
            if(walls[i].cornerCenter1.x < -100.0f)
            {
                walls[i].cornerCenter1.x -= dx;
            }
            else if(walls[i].cornerCenter1.x > 100.0f)
            {
                walls[i].cornerCenter1.x += dx;
            }

            if(walls[i].cornerCenter1.y < 0)
            {
                walls[i].cornerCenter1.y -= dy;
            }
            else if(walls[i].cornerCenter1.y > 0)
            {
                walls[i].cornerCenter1.y += dy;
            }

            if(walls[i].Pt2.x < -100.0f)
            {
                walls[i].Pt2.x -= dx;
            }
            else if(walls[i].Pt2.x > 100.0f)
            {
                walls[i].Pt2.x += dx;
            }

            if(walls[i].Pt2.y < 0)
            {
                walls[i].Pt2.y -= dy;
            }
            else
            {
                walls[i].Pt2.y += dy;
            }


            if(walls[i].cornerCenter2.x < -100.0f)
            {
                walls[i].cornerCenter2.x -= dx;
            }
            else if(walls[i].cornerCenter2.x > 100.0f)
            {
                walls[i].cornerCenter2.x += dx;
            }
            if(walls[i].cornerCenter2.y < 0)
            {
                walls[i].cornerCenter2.y -= dy;
            }
            else if(walls[i].cornerCenter2.y > 0)
            {
                walls[i].cornerCenter2.y += dy;
            }
        }

        // Now let's create the pockets on the game board.
        pockets[0] = new Vector2f(0.0f,112.7f);
        pockets[1] = new Vector2f(-206.5f,106.5f);
        pockets[2] = new Vector2f(-206.5f,-106.5f);
        pockets[3] = new Vector2f(0.0f,-112.7f);
        pockets[4] = new Vector2f(206.5f,-106.5f);
        pockets[5] = new Vector2f(206.5f,106.5f);

        for(int i = 0;i < 6;++i)
        {
            if(pockets[i].x < -100.0f)
            {
                pockets[i].x -= dx;
            }
            else if(pockets[i].x > 100.0f)
            {
                pockets[i].x += dx;
            }

            if(pockets[i].y < 0)
            {
                pockets[i].y -= dy;
            }
            else
            {
                pockets[i].y += dy;
            }

            // The pooled temporary must be handed back with Release(1) in the same iteration, or
            // the pool drifts by one per pocket.
            Vector2f tmp1 = vector2fFactory.FetchInit(pockets[i].x,pockets[i].y);
            pointerTiltAxis[i] = new Vector2f();

            // The tilt axis is perpendicular to the line from the table centre to the pocket. It
            // is computed after the pocket has been shifted, so it follows the resized table.
            tmp1.UnitNormal(pointerTiltAxis[i]);
            vector2fFactory.Release(1);
        }

        fallOffPocketDist2 = 10.5f;
        // Stored squared (10.5² = 110.25), so distance checks can compare against squared lengths
        // without a square root.
        fallOffPocketDist2 *= fallOffPocketDist2;

        for(int i = 0;i < walls.length;++i)
        {
            // The normals must be computed after the size shift. Changing this order would leave
            // normals for the old wall positions.
            walls[i].uNormal = walls[i].Pt2.sub(walls[i].Pt1).UnitNormal();
        }
        
       
        // The foot spot tracks the shifted table end. For dx = 40 it sits at x = 120, and the head
        // spot sits at -125.
        footSpot.x = 100.0f + dx/2.0f;
        headSpot.x = -footSpot.x - 5.0f; 
               
        // The meshes are static and shared by every instance. Each call replaces them with meshes
        // built for the current dx and dy.
        tableMesh = PoolRegularTableHiresGeometry.CreateMesh(dx, dy);
        cushionMesh = PoolRegularRoundedCushionGeometry.CreateMesh(dx, dy);
        railMesh = PoolRegularRailHiresGeometry.CreateMesh(dx, dy);
        cueMesh = PoolRegularCueHiresGeometry.CreateMesh();
    }


    @Override
    void ChangeTableSize(int n)
    {
        // Hexagonal tables have no size options, so the shape, scale and geometry are left as they
        // are.
        if(tableShape == GameSelection.PoolTableShapes.Hexagonal)
        {
            return;
        }

        // Any n other than 7, 8 or 9 keeps the current shape but is still used for the scale
        // below.
        switch (n)
        {
            case 7:
                 tableShape = GameSelection.PoolTableShapes.Regular;
                 break;
            case 8:
                 tableShape = GameSelection.PoolTableShapes.Regular8;
                 break;
            case 9:
                 tableShape = GameSelection.PoolTableShapes.Regular9;
                 break;
        }
        GameSelection.tableShape = tableShape;
        // With n = 7, 8 or 9, this gives 0.933, 1.067 or 1.2. It never gives exactly 1.0.
        tableScale = n / 7.5f;
        dMrkrScale = 40.0f * tableScale;
        // Walls come before markers, and both come before the GPU buffers are rebuilt. The buffers
        // are freed and then recreated so they pick up the new meshes. Balls are laid out last, so
        // they are placed on the resized table.
        InitializeWalls();
        InitializeTableMarkers();

        this.UninitVBOs();
        this.InitVBOs();
        this.ArrangeForOpeningShot();
    }
}
