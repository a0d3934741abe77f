package com.kb.Carrom3D;

/**
 * Hexagonal carrom board: six cushions with a pocket in every corner, sides facing -y and +y. The
 * seats are in front of the sides: two players face each other; of four, partners face each
 * other across the -y/+y sides and the other two sides opposite each other. Walls, pockets,
 * collisions, pocketing and meshes come from CarromBoardSquare, for six sides.
 */
public class CarromBoardHex extends CarromBoardSquare
{
	public CarromBoardHex()
	{
		// The sides are shorter than the square's: a baseline ending 80 from its middle would
		// come within 16 of the neighbouring cushions
		baselineHalfLen = 70f;
	}

	@Override
	String GetGameSvrBoardType()
	{
		return "HexCarromV18";
	}

	@Override
	int GetBoardTexResID(int colorIdx)
	{
		return (colorIdx == 1) ? R.drawable.carrom_hex_mm2 : R.drawable.carrom_hex_mm;
	}

	@Override
	int NumPockets()
	{
		return 6;
	}

	@Override
	float GetSeatRotation(int playerID)
	{
		// Two players sit on the -y and +y sides.
		if (nNumPlayers <= 2)
			return (playerID == 0) ? 0f : 180f;
		// Four players: 0 and 2 are partners on -y and +y; 1 and 3 face each other across the
		// remaining sides, at -60 and 120 degrees.
		switch (playerID)
		{
		case 1: return -60f;
		case 2: return 180f;
		case 3: return 120f;
		default: return 0f;
		}
	}
}
