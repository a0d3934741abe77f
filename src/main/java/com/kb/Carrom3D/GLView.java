/*
 * A GL surface view with one static renderer shared by every view instance. Each constructor
 * either reuses that renderer, giving it the new context and an ActivityResumed command, or
 * creates it. The constructor then requests an ES 2.0 context when the device reports support and
 * picks a surface configuration. Only after that does it attach the renderer. Touch, trackball and
 * key input is passed to the renderer, after a few keys and double-tap gestures are handled here.
 * The score-panel widget fields are public for other code to set.
 */
package com.kb.Carrom3D;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kb.Carrom3D.Settings.Settings;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLView extends GLSurfaceView
{
	/**
	 * Static, so a view created after the activity resumes takes over the same renderer and its
	 * game state.
	 */
	public  static Carrom3DRenderer renderer = null;

	private MyGestureListener    myGestureListener = new MyGestureListener();
    private GestureDetector      gestureDetector;
    
	public  FrameLayout scoreBkgnd = null;
	public  LinearLayout leftPnl   = null, rightPnl = null;
	public  TextView textView1 = null, textView2 = null;
	public  ImageView imgPlayer1 = null, imgPlayer2 = null;

	GLView(Context context) {
        super(context);
		// An existing renderer means the view is being rebuilt. Only its context is swapped, and
		// it is told the activity resumed.
		if (renderer != null) // this may happen if activity is suspended and then resumed
		{
			renderer.SetContext(context);
			renderer.AddUserCommand(UserCommandType.ActivityResumed);
		}
		else
			renderer = new Carrom3DRenderer(context);

		// GLSurfaceView requires the client version and config chooser to be set before
		// setRenderer, hence this order.
		if (detectOpenGLES20(context))
        {
    		// Create an OpenGL ES 2.0 context.
        	setEGLContextClientVersion(2);
        }
        
        EnumerateEGLConfigs();
        
        // Set the renderer responsible for frame rendering
        setRenderer(renderer);
		gestureDetector = new GestureDetector(context, myGestureListener);
    }

	public GLView(Context context, AttributeSet attrs)  {
        super(context, attrs);
		if (renderer != null) // this may happen if activity is suspended and then resumed
		{
			renderer.SetContext(context);
			renderer.AddUserCommand(UserCommandType.ActivityResumed);
		}
		else
			renderer = new Carrom3DRenderer(context);
			
		if (detectOpenGLES20(context))
        {
    		// Create an OpenGL ES 2.0 context.
        	setEGLContextClientVersion(2);
        }
        
        EnumerateEGLConfigs();
        
        // Set the renderer responsible for frame rendering
        setRenderer(renderer);
		gestureDetector = new GestureDetector(context, myGestureListener);
     }

	private void EnumerateEGLConfigs()
	{
		// On that device model, or when true-colour rendering is off, the default surface
		// configuration is kept.
		if (Build.MODEL.compareToIgnoreCase("HTC DESIRE") == 0 || Settings.trueColorRendering == false)
			return;
			
        // EGL
        boolean supports_8880_16 = false;
        boolean supports_8880_24 = false;
        boolean supports_8888_16 = false;
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(dpy, version);
        // Only the first 100 configs the display reports are examined.
        EGLConfig[] conf = new EGLConfig[100];
        int[] num_conf = new int[1];
        egl.eglGetConfigs(dpy, conf, 100, num_conf);
        for(int i=0;i<num_conf[0];i++)
        {
                int[] value = new int[1];
                int[] valueR = new int[1];
                int[] valueG = new int[1];
                int[] valueB = new int[1];
                int[] valueA = new int[1];
                int[] valueD = new int[1];

                if( conf[i]==null ) continue;
                // only consider configs without caveats
                egl.eglGetConfigAttrib(dpy, conf[i], EGL10.EGL_CONFIG_CAVEAT, value);
                // Configs with any caveat, such as slow or non-conformant ones, are skipped.
                if( value[0] != EGL10.EGL_NONE ) continue;

                egl.eglGetConfigAttrib(dpy, conf[i], EGL10.EGL_RED_SIZE, valueR);
                egl.eglGetConfigAttrib(dpy, conf[i], EGL10.EGL_GREEN_SIZE, valueG);
                egl.eglGetConfigAttrib(dpy, conf[i], EGL10.EGL_BLUE_SIZE, valueB);
                egl.eglGetConfigAttrib(dpy, conf[i], EGL10.EGL_ALPHA_SIZE, valueA);
                egl.eglGetConfigAttrib(dpy, conf[i], EGL10.EGL_DEPTH_SIZE, valueD);
                if( valueR[0]==8 && valueG[0]==8 && valueB[0]==8 && valueA[0]==8 && valueD[0]>=16 )
                        supports_8888_16 = true;
                else if( valueR[0]==8 && valueG[0]==8 && valueB[0]==8 && valueA[0]==0 && valueD[0]>=16 )
                        supports_8880_16 = true;
                else if( valueR[0]==8 && valueG[0]==8 && valueB[0]==8 && valueA[0]==0 && valueD[0]>=24 )
                        supports_8880_24 = true;
        }
        // Preferences are tried in the order written. If none matched, both the chooser and the
        // surface format stay at their defaults.
        if( supports_8880_24 ) {
                setEGLConfigChooser(8,8,8,  0,24, 0);
                getHolder().setFormat(PixelFormat.RGB_888);
        }
        else if( supports_8880_16 ) {
                setEGLConfigChooser(8,8,8,  0,16, 0);
                getHolder().setFormat(PixelFormat.RGB_888);
        }
        else if( supports_8888_16 ) {
                setEGLConfigChooser(8,8,8,8,16, 0);
                getHolder().setFormat(PixelFormat.RGBA_8888);
        }
	}
	
    private boolean detectOpenGLES20(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version in the high 16 bits, so 0x20000 is ES 2.0.
        return (info.reqGlEsVersion >= 0x20000);
    }

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (renderer == null)
			return false;
		
		// Every event reaches the gesture detector only in pan mode. Because of short-circuiting,
		// the renderer's OnDoubleTap is asked only when the detector reports a handled gesture.
		if (Settings.enablePanMode && gestureDetector.onTouchEvent(event) && renderer.OnDoubleTap(event))
        {
			return true;
        } 
     
		return renderer.onTouchEvent(event);
    }
	
	public boolean HandleTrackballEvent(MotionEvent ev)
	{
		return (renderer == null) ? false : renderer.HandleTrackballEvent(ev);
	}

	public boolean HandleKeyDown(int keyCode, KeyEvent event)
	{
		if (renderer != null)
		{
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// F is consumed here and never reaches the renderer.
				if (keyCode == KeyEvent.KEYCODE_F)
					return true;

				// Alt+/ shows the current pool index of each UI and board object factory in the
				// first score text view.
				if (keyCode == KeyEvent.KEYCODE_SLASH && event.isAltPressed())
				{
					String info = String.format("%d, %d, %d, %d\n%d, %d, %d, %d",
												 renderer.vector2fFactoryUI.getIdx(),
												 renderer.vector3fFactoryUI.getIdx(),
												 renderer.matrixFFactoryUI.getIdx(),
												 renderer.float4FactoryUI.getIdx(),
											   
												 renderer.board.vector2fFactory.getIdx(),
												 renderer.board.vector3fFactory.getIdx(),
												 renderer.board.matrixFFactory.getIdx(),
												 renderer.board.float4Factory.getIdx());
					textView1.setText(info);
					return true;
				}
			}			
			// Key-up events and all other keys go on to the renderer.
			return renderer.HandleKeyDown(keyCode, event);
		}
		return false;
	}
 
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true makes the detector report double taps as handled. Other gestures keep
            // the default false.
            return true;
        }
    }
   
	public void setAlertHandler(final Handler handler)
	{
		// queueEvent runs the call on the GL thread, where the renderer runs.
		queueEvent(new Runnable()
		{
			public void run()
			{
				renderer.setAlertHandler(handler);
			}
		});
	}

}
