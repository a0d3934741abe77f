/*
 * Loads image resources into OpenGL textures, either a single 2D texture with optional mipmaps or
 * a six-sided cube map. CreateTextureES2 does the 2D work, and the two shorter CreateTexture
 * overloads delegate to it with clamping and blurring turned on. The eight-argument overload
 * repeats the same steps but sets parameters through the GL10 object. Each 2D call generates a
 * name, stores it in the caller's array, binds it and sets filtering and wrapping, then decodes
 * and uploads the bitmap.
 */
package com.kb.Carrom3D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Texture2D {
	Texture2D(){
		
	}
	
	/**
	 * Ignores its argument and returns false.
	 */
	public static boolean DUMMY(GL10 gl){return false;}
	
	public static boolean CreateTexture(GL10 gl, Context context, int texResource, int[] textureID, int fileIdx)
	{
		return CreateTextureES2(context, texResource, textureID, fileIdx, 0, true, true);
	}
	
	public static boolean CreateTexture(GL10 gl, Context context, int texResource, int[] textureID, int fileIdx, int createMipMaps)
	{
		return CreateTextureES2(context, texResource, textureID, fileIdx, createMipMaps, true, true);
	}	

	/**
	 * createMipMaps selects the upload: 0 or less uploads one level, 1 builds smaller levels by
	 * scaling, and any other positive value reads levels packed into one image. clamp picks edge
	 * clamping over repeat on both axes; blur picks linear over nearest filtering.
	 */
	public static boolean CreateTextureES2(Context context, int texResource, int[] textureID, int fileIdx, int createMipMaps, boolean clamp, boolean blur)
	{
		int tex[] = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		// The name is stored before decoding, so it stays in textureID[fileIdx] even when the
		// method later returns false.
		textureID[fileIdx] = tex[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		
		// A mipmapped texture needs a mipmap minification filter, otherwise levels above 0 are
		// never sampled.
		if(createMipMaps > 0)
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, blur ? GLES20.GL_LINEAR_MIPMAP_NEAREST : GLES20.GL_NEAREST_MIPMAP_LINEAR);
		else
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, blur ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, blur ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, clamp ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, clamp ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT);
	    
		InputStream is = context.getResources().openRawResource(texResource);
	    Bitmap bitmap = null;
	    boolean ret = true;
	    // Only an exception from decoding marks failure; the stream is closed either way.
	    try {
	        bitmap = BitmapFactory.decodeStream(is);
	    } catch(Exception e){	    	
	    	ret = false;
	    } finally {
	        try {
	            is.close();
	        } catch(IOException e) {
	        }
	    }
	    
	    if(ret == false)
	    {
	    	if(bitmap != null)
	    		try {
					bitmap.recycle();
				} catch (Exception e) {
				}
	    	return false;
	    }
	    
	    if(createMipMaps > 0)
	    {
	    	// Mode 1: every level is a filtered rescale of the full bitmap, not of the previous
	    	// level.
	    	if(createMipMaps == 1)
	    	{
	    		// level 0 is the bitmap itself, smaller levels are scaled from it
	    		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	    		int level = 1;
	    		int h = bitmap.getHeight();
	    		int w = bitmap.getWidth();
	    		// Halves each side independently down to 1; e.g. 256x64 gives 128x32, 64x16, 32x8,
	    		// 16x4, 8x2, 4x1, 2x1, 1x1 and then stops once both sides reach 1.
	    		while(h > 1 || w > 1)
	    		{
	    			if(h > 1)
	    				h /= 2;
	    			if(w > 1)
	    				w /= 2;
	    			Bitmap tmpBM = Bitmap.createScaledBitmap(bitmap, w, h, true);
	    			
	    			if(null == tmpBM)
	    				break;
	    			
	    			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, tmpBM, 0);
	    			tmpBM.recycle();
	    			
	    			if(h == 1 && w == 1)
	    				break;
	    			
	    			++level;
	    		}
	    		
	    		bitmap.recycle();
	    	}
	    	else
	    	{
	    		int h = bitmap.getHeight();
	    		int w = bitmap.getWidth();
	    		// Width must divide by 3, since level 0 takes two thirds of it; e.g. 700 fails
	    		// because 700/3*3 is 699, and then nothing is uploaded.
	    		if(w/3*3 != w)
	    			ret = false;
	    		else
	    		{
	    			// the left two thirds hold level 0, the right column stacks the smaller levels
	    			w = w*2/3;	    			
	    					    		
	    			Bitmap fillBM1 = Bitmap.createBitmap(bitmap, 0, 0, w, h);
	    			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, fillBM1, 0);
	    			fillBM1.recycle();
	    			
	    			int level = 1;
	    			// Smaller levels sit in the right third, starting at its top and stacked
	    			// downwards. With a 768x512 image, level 0 is 512x512, level 1 is 256x256 at
	    			// (512,0), level 2 is 128x128 at (512,256) and level 3 is 64x64 at (512,384).
	    			int x = w;
	    			int y = 0;
	    			while(h > 1 || w > 1)
	    			{
	    				if(h > 1)
	    					h = h/2;
	    				if(w > 1)
	    					w = w/2;
	    				fillBM1 = Bitmap.createBitmap(bitmap, x, y, w, h);	    				
	    				// y moves past the level just cut so the next one starts below it; once
	    				// the height reaches 1 it stops advancing.
	    				if(h > 1)
	    					y += h;
	    				    			
	    				if(null == fillBM1)
	    					break;
	    				
	    				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, fillBM1, 0);
	    				fillBM1.recycle();
	    				++level;
	    			}
	    			bitmap.recycle();
	    		}	    		
	    	}
	    }
	    else
	    {
		    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	        bitmap.recycle();
	    }
	    
	    // True unless decoding threw or a packed image's width failed the multiple-of-three check.
	    return ret;	    
	}

	/**
	 * Same steps and cases as CreateTextureES2, with generation, binding and parameters issued on
	 * gl while the image uploads still go through GLUtils.
	 */
	public static boolean CreateTexture(GL10 gl, Context context, int texResource, int[] textureID, int fileIdx, int createMipMaps, boolean clamp, boolean blur)
	{
		int tex[] = new int[1];
		gl.glGenTextures(1, tex, 0);
		textureID[fileIdx] = tex[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
		
		if(createMipMaps > 0)
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, blur ? GL10.GL_LINEAR_MIPMAP_NEAREST : GL10.GL_NEAREST_MIPMAP_LINEAR);
		else
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, blur ? GL10.GL_LINEAR : GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, blur ? GL10.GL_LINEAR : GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, clamp ? GL10.GL_CLAMP_TO_EDGE : GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, clamp ? GL10.GL_CLAMP_TO_EDGE : GL10.GL_REPEAT);
	    
		InputStream is = context.getResources().openRawResource(texResource);
	    Bitmap bitmap = null;
	    boolean ret = true;
	    try {
	        bitmap = BitmapFactory.decodeStream(is);
	    } catch(Exception e){	    	
	    	ret = false;
	    } finally {
	        try {
	            is.close();
	        } catch(IOException e) {
	        }
	    }
	    
	    if(ret == false)
	    {
	    	if(bitmap != null)
	    		try {
					bitmap.recycle();
				} catch (Exception e) {
				}
	    	return false;
	    }
	    
	    if(createMipMaps > 0)
	    {
	    	if(createMipMaps == 1)
	    	{
	    		// level 0 is the bitmap itself, smaller levels are scaled from it
	    		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	    		int level = 1;
	    		int h = bitmap.getHeight();
	    		int w = bitmap.getWidth();
	    		while(h > 1 || w > 1)
	    		{
	    			if(h > 1)
	    				h /= 2;
	    			if(w > 1)
	    				w /= 2;
	    			Bitmap tmpBM = Bitmap.createScaledBitmap(bitmap, w, h, true);
	    			
	    			if(null == tmpBM)
	    				break;
	    			
	    			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, tmpBM, 0);
	    			tmpBM.recycle();
	    			
	    			if(h == 1 && w == 1)
	    				break;
	    			
	    			++level;
	    		}
	    		
	    		bitmap.recycle();
	    	}
	    	else
	    	{
	    		int h = bitmap.getHeight();
	    		int w = bitmap.getWidth();
	    		if(w/3*3 != w)
	    			ret = false;
	    		else
	    		{
	    			// the left two thirds hold level 0, the right column stacks the smaller levels
	    			w = w*2/3;	    			
	    					    		
	    			Bitmap fillBM1 = Bitmap.createBitmap(bitmap, 0, 0, w, h);
	    			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, fillBM1, 0);
	    			fillBM1.recycle();
	    			
	    			int level = 1;
	    			int x = w;
	    			int y = 0;
	    			while(h > 1 || w > 1)
	    			{
	    				if(h > 1)
	    					h = h/2;
	    				if(w > 1)
	    					w = w/2;
	    				fillBM1 = Bitmap.createBitmap(bitmap, x, y, w, h);	    				
	    				if(h > 1)
	    					y += h;
	    				    			
	    				if(null == fillBM1)
	    					break;
	    				
	    				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, fillBM1, 0);
	    				fillBM1.recycle();
	    				++level;
	    			}
	    			bitmap.recycle();
	    		}	    		
	    	}
	    }
	    else
	    {
		    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	        bitmap.recycle();
	    }
	    
	    return ret;	    
	}	
	
	//generate a cube-map texture from the given images
	public static int generateCubeMapES2(Context context, int resourceIds[])
	{
		int ci[] = new int[1];
		GLES20.glGenTextures(1, ci, 0);
		int cubeMapTextureId = ci[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, cubeMapTextureId);

		// Both filters are linear and no mipmaps are made; wrap modes are left at their defaults.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP,
		        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP,
		        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// resourceIds needs at least six entries; face k goes to GL_TEXTURE_CUBE_MAP_POSITIVE_X +
		// k, which follows the standard face order +X, -X, +Y, -Y, +Z, -Z.
		for(int face = 0; face < 6; face++)
		{
			InputStream is = context.getResources().openRawResource(resourceIds[face]);
		    Bitmap bitmap;
		    try {
		        // Unlike the 2D path, a decode exception is not caught here and propagates after
		        // the stream is closed.
		        bitmap = BitmapFactory.decodeStream(is);
		    } finally {
		        try {
		            is.close();
		        } catch(IOException e) {
		        }
		    }
			
		    GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, bitmap, 0);
			bitmap.recycle();
		}

		return cubeMapTextureId;
	}	
	
	//generate a cube-map texture from the given images
	public static int generateCubeMap(GL10 gl, Context context, int resourceIds[])
	{
		// Ignores gl and uses the ES2 path, returning the new cube-map texture name.
		return generateCubeMapES2(context, resourceIds);
	}	
}
