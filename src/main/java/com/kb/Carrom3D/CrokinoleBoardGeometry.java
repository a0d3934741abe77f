/*
 * Builds a flat, textured mesh of 44 vertices from fixed tables whose floats are stored as raw int
 * bit patterns. It fills the inherited static staging arrays and then calls the base-class
 * builder, so the arrays must be set before that call. Normals are not supplied. Texture
 * coordinates are set per vertex, two per vertex, and two slots are left at zero.
 */
package com.kb.Carrom3D;

final class CrokinoleBoardGeometry extends Geometry {

	/**
	 * Takes no input and gives the same mesh on every call. It works through shared static fields,
	 * so the order of its assignments matters.
	 */
	public static Mesh CreateMesh() {
		// Float bit patterns, x/y/z per vertex
		int vertices[] = {
			-1025675373, 1082088488, -1045418142,
			-1025391067, 1082088488, 940984248,
			-1025675375, 1082088488, 1102065542,
			894305720, 1082088488, 1085893141,
			-1069979115, 1082088488, 1084265172,
			1077504539, 1082088488, 1084265174,
			-1026517373, 1082088488, 1110232278,
			-1026517370, 1082088488, -1037251388,
			-1063218476, 1082088488, 1077504531,
			-1027884702, 1082088488, 1115348457,
			-1029724817, 1082088488, 1117758844,
			-1032135222, 1082088488, 1119598956,
			-1037251405, 1082088488, 1120966282,
			-1029724810, 1082088488, -1029724810,
			-1027884697, 1082088488, -1032135207,
			-1045418180, 1082088488, 1121808277,
			1084265176, 1082088488, 1077504531,
			-1037251387, 1082088488, -1026517370,
			-1032135206, 1082088488, -1027884697,
			-1061590507, 1082088488, -1272271620,
			-1045418136, 1082088488, -1025675373,
			1102065522, 1082088488, -1025675374,
			924777690, 1082088488, -1025391067,
			-1063218474, 1082088488, -1069979114,
			-1069979109, 1082088488, -1063218474,
			-1243309572, 1082088488, -1061590503,
			1077504527, 1082088488, -1063218468,
			1085893145, 1082088488, -1249902592,
			1084265172, 1082088488, -1069979095,
			954636509, 1082088488, 1122092581,
			1102065580, 1082088488, 1121808271,
			1110232265, 1082088488, -1026517371,
			1119598962, 1082088488, 1115348410,
			1120966286, 1082088488, 1110232225,
			1121808279, 1082088488, 1102065430,
			1119598950, 1082088488, -1032135204,
			1115348473, 1082088488, 1119598941,
			1117758851, 1082088488, 1117758824,
			1122092581, 1082088488, -1249902592,
			1121808274, 1082088488, -1045418128,
			1120966277, 1082088488, -1037251383,
			1117758837, 1082088488, -1029724810,
			1115348443, 1082088488, -1027884697,
			1110232296, 1082088488, 1120966271
		};
		// These are static fields, because a static method assigns them without a qualifier. Two
		// meshes built at once would share them.
		meshVertices = vertices;
		// No normals are given for this mesh.
		meshNormals = null;
		// Two 16-bit vertex indices packed per int
		int faces[] = {
			65536, 196610, 4, 3, 327682, 393219, 131075, 458758, 262144, 524292, 393223, 655369,
			393221, 327690, 720906, 720901, 524300, 917517, 917512, 786439, 1048591, 327696, 1114124, 851986,
			1114120, 524301, 1114131, 1310739, 1376273, 1310742, 1376275, 1245204, 1376279, 1572887, 1572885,
			1376281, 1703961, 1769493, 1835029, 1048603, 1703951, 1376284, 1900559, 1769502, 1966095, 2031643,
			2097173, 2228257, 2228256, 1769507, 2293792, 2424868, 1966112, 2097188, 1966107, 2228256, 2555942,
			2555938, 2555939, 2293800, 2687011, 1769514, 2752547, 2752539, 1966111, 2359339
		};
		meshFaces = faces;

		// 132 floats make 44 vertices, so the array has 88 slots, 0 to 87. Every slot below is
		// assigned except 3 and 44. Those keep Java's default of 0, whose bit pattern is 0.0f.
		meshTexCoords = new int[vertices.length / 3 * 2];
		meshTexCoords[0] = 1053691540;
		meshTexCoords[1] = 1008560160;
		meshTexCoords[2] = 1056964611;
		meshTexCoords[4] = 1058601148;
		meshTexCoords[5] = 1008560224;
		meshTexCoords[6] = 1057395173;
		meshTexCoords[7] = 1056964608;
		meshTexCoords[8] = 1057337488;
		meshTexCoords[9] = 1056534043;
		meshTexCoords[10] = 1057337488;
		meshTexCoords[11] = 1057179891;
		meshTexCoords[12] = 1060174793;
		meshTexCoords[13] = 1025238304;
		meshTexCoords[14] = 1050544248;
		meshTexCoords[15] = 1025238280;
		meshTexCoords[16] = 1057179890;
		meshTexCoords[17] = 1056218847;
		meshTexCoords[18] = 1061625073;
		meshTexCoords[19] = 1034720080;
		meshTexCoords[20] = 1062896254;
		meshTexCoords[21] = 1041626666;
		meshTexCoords[22] = 1063939484;
		meshTexCoords[23] = 1046711394;
		meshTexCoords[24] = 1064714674;
		meshTexCoords[25] = 1050544258;
		meshTexCoords[26] = 1041626652;
		meshTexCoords[27] = 1041626648;
		meshTexCoords[28] = 1046711378;
		meshTexCoords[29] = 1034720056;
		meshTexCoords[30] = 1065192033;
		meshTexCoords[31] = 1053691551;
		meshTexCoords[32] = 1057179890;
		meshTexCoords[33] = 1057337489;
		meshTexCoords[34] = 1025238280;
		meshTexCoords[35] = 1050544247;
		meshTexCoords[36] = 1034720056;
		meshTexCoords[37] = 1046711372;
		meshTexCoords[38] = 1056964606;
		meshTexCoords[39] = 1056103477;
		meshTexCoords[40] = 1008560160;
		meshTexCoords[41] = 1053691537;
		meshTexCoords[42] = 1008560192;
		meshTexCoords[43] = 1058601144;
		meshTexCoords[45] = 1056964608;
		meshTexCoords[46] = 1056534040;
		meshTexCoords[47] = 1056218847;
		meshTexCoords[48] = 1056218844;
		meshTexCoords[49] = 1056534043;
		meshTexCoords[50] = 1056103475;
		meshTexCoords[51] = 1056964608;
		meshTexCoords[52] = 1056218844;
		meshTexCoords[53] = 1057179891;
		meshTexCoords[54] = 1056964607;
		meshTexCoords[55] = 1057395174;
		meshTexCoords[56] = 1056534040;
		meshTexCoords[57] = 1057337489;
		meshTexCoords[58] = 1065353216;
		meshTexCoords[59] = 1056964616;
		meshTexCoords[60] = 1065192030;
		meshTexCoords[61] = 1058601153;
		meshTexCoords[62] = 1025238288;
		meshTexCoords[63] = 1060174789;
		meshTexCoords[64] = 1061625059;
		meshTexCoords[65] = 1063939487;
		meshTexCoords[66] = 1060174778;
		meshTexCoords[67] = 1064714676;
		meshTexCoords[68] = 1058601131;
		meshTexCoords[69] = 1065192034;
		meshTexCoords[70] = 1046711370;
		meshTexCoords[71] = 1063939480;
		meshTexCoords[72] = 1063939475;
		meshTexCoords[73] = 1061625078;
		meshTexCoords[74] = 1062896242;
		meshTexCoords[75] = 1062896258;
		meshTexCoords[76] = 1056964607;
		meshTexCoords[77] = 1065353216;
		meshTexCoords[78] = 1053691535;
		meshTexCoords[79] = 1065192031;
		meshTexCoords[80] = 1050544245;
		meshTexCoords[81] = 1064714671;
		meshTexCoords[82] = 1041626648;
		meshTexCoords[83] = 1062896248;
		meshTexCoords[84] = 1034720056;
		meshTexCoords[85] = 1061625068;
		meshTexCoords[86] = 1064714668;
		meshTexCoords[87] = 1060174798;

		// The qualifier is needed: an unqualified CreateMesh() would call this same method again
		// and recurse without end.
		return Geometry.CreateMesh();
	}
}
