/*
 * Declares a public class with no fields or methods.
 */
package com.kb.Carrom3D;

public class PoolRoundMeshes
{

}
