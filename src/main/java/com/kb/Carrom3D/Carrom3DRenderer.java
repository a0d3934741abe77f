/*
 * Drives the OpenGL ES 2.0 rendering and input handling of a table game whose rules and drawing
 * live in a GameBoard subclass. Other threads queue UserCommand objects through AddUserCommand;
 * onDrawFrame drains that queue at the start of each frame, so board creation and board calls made
 * through commands run on the render thread. Touch, trackball and key input do not move the camera
 * directly: they add to the pending increments fCameraRotXIncr, fCameraRotYIncr, fCameraPosIncr
 * and panVectorIncr. updateViewMatrix then eases these into the camera each frame and rebuilds the
 * model-view matrix. Coin picking, moving and panning cast a ray from the touch point through the
 * same camera state, using separate scratch-object pools from the ones used while drawing.
 */
package com.kb.Carrom3D;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.kb.Carrom3D.GameSelection.GameSelection;
import com.kb.Carrom3D.Settings.Settings;

import java.lang.reflect.Method;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Holds the camera state (eye, at, yaw, pitch, pan) that is shared by input handling, the
 * per-frame view update and ray picking, and owns the current board.
 */
public class Carrom3DRenderer implements GLSurfaceView.Renderer {

	private long prevTS;
	private boolean restartCurrentGame = false;

	/**
	 * Millisecond timestamp from elapsedRealtime; refreshed every frame and passed to the board's
	 * render calls as the animation clock.
	 */
	long ticks = SystemClock.elapsedRealtime();

	private final int MAX_SAMPLES = 20;

	/**
	 * Keeps the last MAX_SAMPLES velocity samples on one axis in a ring buffer, with a running
	 * average in aveVel that smooths single-finger drags.
	 */
	class VelocityBuffer
	{
		float instVel[] = new float[MAX_SAMPLES];
		int sampleIdx;
		int samples;
		float aveVel;

		VelocityBuffer()
		{
			ClearVel();
		}

		/**
		 * sampleIdx of -1 marks an empty buffer, so the next AddSample stores its sample in slot 0
		 * and is treated as the first one.
		 */
		void ClearVel()
		{
			aveVel = 0.0f;
			sampleIdx = -1;
			samples = 0;
		}

		/**
		 * Scales the sample by the touch sensitivity, then updates the average incrementally
		 * instead of summing the whole array. For example, with the stored samples 0 and 10
		 * (average 5), adding 20 gives (5*2+20)/3 = 10.
		 */
		void AddSample(float f)
		{
			f *= Settings.touchSensitivity;

			// The first sample after a clear is forced to zero, so the first move event after a
			// finger lands adds no velocity.
			if( sampleIdx<0 )
			{
				f = 0;
			}
			else if( instVel[sampleIdx]*f<0 )
			{
				ClearVel();
			}

			if( samples<MAX_SAMPLES )
			{
				sampleIdx++;
				instVel[sampleIdx] = f;
				aveVel = (aveVel*samples + f)/(samples+1);
				samples++;
			}
			else // samples==MAX_SAMPLES
			{
				// Once the buffer is full, the incremented index points at the oldest sample. Its
				// value is taken out of the average before the new sample overwrites it, so the
				// average stays over exactly MAX_SAMPLES values.
				sampleIdx++;
				if( sampleIdx>=MAX_SAMPLES ) sampleIdx = 0;

				aveVel = (aveVel*samples - instVel[sampleIdx] + f)/samples; 
				instVel[sampleIdx] = f;
			}
		}
	}

	/**
	 * One buffer per screen axis; both are cleared on every finger down and finger up.
	 */
	private VelocityBuffer velBufX = new VelocityBuffer();
	private VelocityBuffer velBufY = new VelocityBuffer();
	private PointF prevLoc = new PointF();

	// General multi-touch support
	float lastTouchDistance = 0.0f;
	/**
	 * Midpoints from the previous two- and three-finger move events; the drag delta of each event
	 * is measured against them.
	 */
	Vector2f lastMultiTouchMidPoint = new Vector2f();
	Vector2f lastThreeTouchMidPoint = new Vector2f();
	/**
	 * Found by reflection in CheckMultiTouchSupport. Each one stays null if the lookup fails, and
	 * in that case supportsMultiTouch is false.
	 */
	Method method_getPointerCount = null;
	Method method_getX = null;
	Method method_getY = null; 
	boolean supportsMultiTouch = false;
	/**
	 * Placeholder until CheckMultiTouchSupport reads the platform constant by reflection.
	 */
	int ACTION_POINTER_DOWN = -999; 
	boolean twoPointerTouch = false;
	boolean threePointerTouch = false;

	/**
	 * Argument array for the zero-argument reflective getPointerCount call.
	 */
	Object[] emptyArgs = new Object[] {};

	/**
	 * Angle in degrees between the view direction and the -Z axis, signed by the side of lookAt.x
	 * in UpdateCubeMapPitchAxis; maintained only when reflection mapping is on and piece quality
	 * is not Low.
	 */
	float lookAtAng = 0.0f;
	float[] cubeMapPitchAxis = new float[4];

	public Thread myThread = null;

	boolean supportsCubeMap = false;
	boolean supportsReflectionMapGen = false;
	boolean supportsVBOs = false;
	int maxTexUnits = 0;

	/**
	 * Multi-touch detection and the first board are set up here, before any GL surface exists. The
	 * board's GL resources are created later, in onSurfaceCreated.
	 */
	public Carrom3DRenderer(Context context)
	{
		mContext = context;

		CheckMultiTouchSupport();

		if (board == null)
		{
			CreateGameBoard(GameSelection.boardType);
		}
	}

	/**
	 * Looks up a string resource, returning an empty string when no context has been set.
	 */
	String _S(int id)
	{
		return mContext==null ? "" : mContext.getResources().getString(id);
	}

	private LinkedList<UserCommand> listCommands = new LinkedList<UserCommand>();

	/**
	 * Runs on the render thread from onDrawFrame. The queue lock is held for the whole drain, so
	 * commands added meanwhile wait and are handled in FIFO order. Board commands are skipped
	 * while board is null, and a board swapped in by an earlier command in the same drain receives
	 * the later commands.
	 */
	public void HandleUserCommands()
	{
		synchronized (listCommands)
		{
			while (!listCommands.isEmpty())
			{
				UserCommand uc = listCommands.remove();
				switch (uc.type)
				{
				case NewGameSquareCarrom: CreateGameBoard(GameSelection.BoardType.SquareCarrom); break;
				case NewGameHexCarrom: CreateGameBoard(GameSelection.BoardType.HexCarrom); break;
				case NewGameRoundCarrom: CreateGameBoard(GameSelection.BoardType.RoundCarrom); break;
				case NewGameCrokinole: CreateGameBoard(GameSelection.BoardType.Crokinole); break;
				case NewGamePool8: CreateGameBoard(GameSelection.BoardType.Pool8Ball); break;
				case NewGamePool9: CreateGameBoard(GameSelection.BoardType.Pool9Ball); break;
				case NewGamePool6: CreateGameBoard(GameSelection.BoardType.Pool6Ball); break;
				case NewGamePool10: CreateGameBoard(GameSelection.BoardType.Pool10Ball); break;
				case NewGamePool3: CreateGameBoard(GameSelection.BoardType.Pool3Ball); break;
				case NewGamePool7: CreateGameBoard(GameSelection.BoardType.Pool7Ball); break;
				case NewGamePool8UK: CreateGameBoard(GameSelection.BoardType.Pool8BallUK); break;
				case NewGamePoolStraight: CreateGameBoard(GameSelection.BoardType.PoolStraight); break;
				case NewGameRotationPool: CreateGameBoard(GameSelection.BoardType.RotationPool); break;
				case NewGamePoolDrill: CreateGameBoard(GameSelection.BoardType.PoolDrill); break;
				case NewGamePoolDrill2: CreateGameBoard(GameSelection.BoardType.PoolDrill2); break;
				case NewGameOnePocket: CreateGameBoard(GameSelection.BoardType.OnePocket); break;
				case NewGameCaromBilliards: CreateGameBoard(GameSelection.BoardType.CaromBilliards); break;
				case NewGameCaromBilliardsOneCushion: CreateGameBoard(GameSelection.BoardType.CaromBilliardsOneCushion); break;
				case NewGameBilliard4Ball: CreateGameBoard(GameSelection.BoardType.Billiard4Ball); break;
				case NewGameBankPool: CreateGameBoard(GameSelection.BoardType.BankPool); break;
				case NewGameSnooker: CreateGameBoard(GameSelection.BoardType.Snooker); break;
				case NewGameSnooker6: CreateGameBoard(GameSelection.BoardType.Snooker6); break;
				case NewGameSnooker10: CreateGameBoard(GameSelection.BoardType.Snooker10); break;
				case NewGameSnookerDrill2: CreateGameBoard(GameSelection.BoardType.SnookerDrill2); break;

				case RotateTableColors: if (board != null) board.RotateTableColors(); break;
				case RotateTableBorders: if (board != null) board.RotateTableBorders(); break;
				case ToggleVBOs: if (board != null) board.ToggleVBOs(); break;
				case SwitchScenery: if (board != null) board.SwitchScenery(); break;
				case ResumeGame: if (board != null) board.ResumeGame(); break;
				case ActivityResumed: if (board != null) board.OnResume(); break;
				case DisplayCueSpinTilt: if (board != null) board.DisplayCueSpinTilt(); break;
				case ShowHideShootBtn: if (board != null) board.ShowHideShootBtn(); break;
				case JoinNetworkPlayer: if (board != null) board.JoinNetworkPlayer(); break;
				case ConfirmJoinNetworkPlayer: if (board != null) board.ShowJoinNetworkAlert(); break;
				case ToggleToolsPnl: if (board != null) board.ToggleToolsPnl(); break;
				case ToggleSound: if (board != null) board.SetStatusMsg(Settings.enableSounds ? _S(R.string.sound_on) : _S(R.string.sound_off), 0, true); break;
				// Network play is ended before GL resources are released. cleanUp runs even when
				// board is null, and in that case it does nothing.
				case CleanUp: if (board != null) board.EndNetworkPlay(); cleanUp(); break;
				// Touch events can also be queued here, so that they are processed on the render
				// thread with the other commands.
				case HandleTouchEvent: HandleTouchEvent((MotionEvent)uc.param1); break;
				case RevertToReposition: if (board != null) board.RevertCueToReposition(); break;
				case ToggleBirdsEyeView: if (board != null) board.ToggleBirdsEyeView(); break;
				case OpenChatWindow: if (board != null) board.OpenChatWindow(); break;

				// The flag tells CreateGameBoard to start a fresh game of the current type instead
				// of resuming the saved session.
				case RestartGame:
					restartCurrentGame = true;
					CreateGameBoard(GameSelection.boardType);
					break;

				case ShowJoinNetworkAlert:
					if( board!=null ) board.ShowJoinNetworkAlert();
					break;

				case ToggleSlowMotion:
					if( board!=null ) board.ToggleSlowMotion();
					break;

				case TogglePanMode: TogglePanMode(); break;

				case ShowDebugText:
					if (board != null)
					{
						board.SetScorePanelText((String)uc.param1, "", -1, -1);
					}
					break;

				case ConcedeGame:
					if( board!=null )
					{
						board.ConcedeGame();
					}
					break;

				case JoinFacebookGame:
					if( board!=null )
					{
						board.JoinOnlineGameWithFacebookFriend();
					}
					break;

				case RotateCoinTextures:
					if( board!=null )
					{
						board.RotateCoinTextures();
					}
					break;

				case HideTableColorPicker:
					if( board!=null )
					{
						board.HideTableColorPicker();
					}
					break;

				case ReplayStroke:
					if( board!=null )
					{
						board.ReplayStroke();
					}
					break;

				case UndoStroke:
					if( board!=null )
					{
						board.UndoStroke();
					}
					break;

				case RedoStroke:
					if( board!=null )
					{
						board.RedoStroke();
					}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Replaces the current board with a new one of the given type and resets the camera to its
	 * default position 1000 units down +Z, looking at the origin. When network play is active with
	 * a server client, it refuses and only shows a status message.
	 */
	private void CreateGameBoard(GameSelection.BoardType boardType)
	{
		if (board != null)
		{
			if (GameBoard.networkPlay == true && GameBoard.gsvrClient != null)
			{
				board.SetStatusMsg(_S(R.string.cannot_switch_boards), 0);
				return;
			}

			// The old board releases its resources before the reference is dropped, so at most one
			// board holds GL objects.
			board.CleanUp();
			board = null;
		}
		eye.set(0, 0, 1000.0f);
		targetAt.set(0, 0, 0);
		at.set(0, 0, 0);
		fCameraRotX = 0;
		fCameraRotY = 0;
		// Stored globally first, because RestartGame rebuilds from this same field.
		GameSelection.boardType = boardType;
		switch (GameSelection.boardType)
		{
		case SquareCarrom:
			board = new CarromBoardSquare();
			break;
		case HexCarrom:
			board = new CarromBoardHex();
			break;
		case RoundCarrom:
			board = new CarromBoardRound();
			break;
		case Crokinole:
			board = new CrokBoard();
			break;
		case Pool8Ball:
			board = new PoolRegular8Ball();
			break;
		case Pool9Ball:
			board = new PoolRegular9Ball();
			break;
		case Pool6Ball:
			board = new PoolRegular6Ball();
			break;
		case Pool10Ball:
			board = new PoolRegular10Ball();
			break;
		case Pool3Ball:
			board = new PoolRegular3Ball();
			break;
		case Pool7Ball:
			board = new PoolRegular7Ball();
			break;
		case Pool8BallUK:
			board = new PoolUK8Ball();
			break;
		case Snooker:
			board = new Snooker();
			break;
		case Snooker6:
			board = new Snooker6();
			break;
		case Snooker10:
			board = new Snooker10();
			break;
		case SnookerDrill2:
			board = new SnookerDrill2();
			break;
		case PoolDrill:
			board = new PoolDrill();
			break;
		case PoolStraight:
			board = new PoolStraight();
			break;
		case PoolDrill2:
			board = new PoolDrill2();
			break;
		case OnePocket:
			board = new OnePocketPool();
			break;
		case CaromBilliards:
			board = new CaromBilliards();
			break;
		case CaromBilliardsOneCushion:
			board = new CaromBilliardsOneCushion();
			break;
		case Billiard4Ball:
			board = new Billiard4Ball();
			break;
		case BankPool:
			board = new BankPool();
			break;
		case RotationPool:
			board = new RotationPool();
			break;
		// A type with no case leaves board null. Callers that dereference board, such as
		// onDrawFrame and the touch handler, need every queued type to map to a class.
		default:
			board = null;
		}

		if (board != null)
		{
			board.tableShape = GameSelection.tableShape;
			board.renderer = this;
			// Network mode is static and decided per new board: only when the selection allows it
			// and the opponent is a network or Facebook player.
			GameBoard.networkPlay = GameSelection.AllowNetworkPlay() && (GameSelection.opponent == GameSelection.Opponent.Network || GameSelection.opponent == GameSelection.Opponent.Facebook);
			board.context = mContext;
			board.Initialize(GameSelection.numPlayers);
			board.InitHUDs();

			// A restart consumes the flag and never resumes. Otherwise the saved session is
			// resumed only if the setting is on and the game is local.
			if (restartCurrentGame)
			{
				restartCurrentGame = false;
			}
			else if (!restartCurrentGame && Settings.resumeLastSession && !GameBoard.networkPlay)
			{
				board.ResumeGame();
			}

			GameSelection.GameParameters.AddGame(null, mContext);
		}
	}

	/**
	 * Called when the surface changed size.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// GL calls only if the size is positive; a zero-size surface keeps the previous
		// projection.
		ticks = SystemClock.elapsedRealtime();
		if (w > 0 && h > 0)
		{
			clientWidth = w;
			clientHeight = h;

			// DPI has a floor of 60. The content scale grows by 10% on high-density screens and
			// then by the UI size setting: for example, density 2 with Large gives 2*1.1*1.4 =
			// 3.08.
			fScreenDPI = (float)Math.max(60, mContext.getResources().getDisplayMetrics().xdpi);
			fContentScaleFactor = mContext.getResources().getDisplayMetrics().density;

			if( fContentScaleFactor>1 ) fContentScaleFactor *= 1.1f;

			switch (Settings.eUIControlsSize)
			{
				case Small: fContentScaleFactor *= 0.8f; break;
				case Large: fContentScaleFactor *= 1.4f; break;
				case ExtraLarge: fContentScaleFactor *= 2.0f; break;
				default: break;
			}
			// A stored field of view outside 6..30 degrees falls back to 15.
			if (Settings.fieldOfView < 6.0f || Settings.fieldOfView > 30.0f)
			{
				Settings.fieldOfView = 15.0f;
			}
			// Near-plane extent used by the picking maths: with fov 15 and zNear 5 it is
			// 5*tan(15°), about 1.34. GeneratePickingRay and GetDistance2FromTouchInPixels both
			// read it, so both follow any change to this formula.
			size = zNear * Utils.tanf(Settings.fieldOfView * 3.141592653589793f / 180.0f) / 1.0f;

			ratio = (float) w / h;

			GLES20.glViewport(0, 0, w, h);

			// Pixel-space orthographic projection with the origin at the bottom left, used for 2D
			// overlays.
			MatrixF.ortho(0.0f,clientWidth, 0.0f, clientHeight, -5.0f, 1.0f , MatrixF.orthoMatrix);

			// Two perspectives share the field of view: one with range 5..4000 for the table, and
			// one with range 150..5000 for the skybox when SkyBox.useScenePerspective is set.
			MatrixF.perspective(Settings.fieldOfView, ratio, zNear, zFar, MatrixF.perspectiveMatrix);
			MatrixF.perspective(Settings.fieldOfView, ratio, zNearScene, zFarScene, MatrixF.perspectiveMatrixScene);

			// The table perspective is the default projection in the shader; onDrawFrame swaps the
			// others in and restores this one.
			System.arraycopy(MatrixF.perspectiveMatrix.f, 0, Shaders.pMatrix.f, 0, 16);

			UpdateLookAt();
			updateViewMatrix(gl);

			if (board != null)
			{
				board.InitHUDs();
				// Landscape means the width is greater than the height; the board picks its
				// display view from this.
				GameBoard.isLandscape = (ratio > 1);
				board.ChooseDisplayView();
				board.RefreshScorePanel();
			}

		}
	}

	/**
	 * Called when the surface is created or recreated.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Records the render thread so other code can tell whether it is running on it.
		myThread = Thread.currentThread();

		int[] i = new int[1];
		GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, i, 0);
		maxTexUnits = i[0];

		// Shaders are loaded only after the VBO probe, because the probe makes its own GL calls.
		supportsVBOs = checkVBOSupport(gl);
		Shaders.loadShaders();

		supportsReflectionMapGen = true;
		supportsCubeMap = true;

		GLES20.glDisable(GL10.GL_DITHER);
		GLES20.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		GLES20.glClearColor(0,0,0,1);
		GLES20.glEnable(GL10.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GL10.GL_LEQUAL);

		GLES20.glEnable(GL10.GL_CULL_FACE);
		GLES20.glFrontFace(GL10.GL_CCW);

		// Skybox and pedestal textures are released and then created again, because a recreated
		// surface invalidates old GL names. The board likewise gets the new GL handle before it
		// rebuilds its textures.
		SkyBox.Cleanup(gl);
		Pedestal.Cleanup(gl);

		if(board!=null )
		{
			board.InitGL(gl, mContext);
			board.CleanupTextures();
			board.CreateTextures();
		}
		SkyBox.CreateTexture(gl, mContext, supportsCubeMap, supportsVBOs);
		Pedestal.CreateTexture(gl, mContext);
	}

	// 0: rendering, 1: stop requested (GL resources get released on the render thread), 2: stopped
	int stopRendering = 0;

	/**
	 * Draw the scene.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// In both stop states only a black screen is drawn, so no board or shader work runs after
		// a stop request.
		if( stopRendering!=0 ) {
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			// GL resources must be freed on the thread that owns the context. Moving to state 2
			// makes this happen exactly once.
			if( stopRendering==1 ) {
				cleanUp();
				Shaders.cleanUp();
				stopRendering = 2;
			}
		}
		else {
			// Queued commands run before drawing, so a board created by a command is drawn in the
			// same frame. board must be non-null from here on.
			HandleUserCommands();

			GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			// A board created by a command has no GL handle yet. Running the surface setup again
			// initialises its textures before the first draw.
			if (board.gl == null) {
				onSurfaceCreated(gl, null);
			}

			// Eases pending camera increments and rebuilds the model-view matrix before any
			// geometry is drawn.
			updateViewMatrix(gl);

			GLES20.glUseProgram(Shaders.sceneShader.program);

			GLES20.glEnableVertexAttribArray(Shaders.sceneShader.vertexPositionAttribute);
			GLES20.glEnableVertexAttribArray(Shaders.sceneShader.textureCoordAttribute);

			// Default uniforms for each frame: no second colour, identity texture transform (scale
			// 1,1 with offset 0,0), and sampler on unit 0.
			GLES20.glUniform4f(Shaders.sceneShader.color2Uniform, 0, 0, 0, 0);
			GLES20.glUniform4f(Shaders.sceneShader.texTransformUniform, 1, 1, 0, 0);
			GLES20.glUniform1i(Shaders.sceneShader.samplerUniform, 0);

			GLES20.glActiveTexture(GL10.GL_TEXTURE0);

			if (Settings.showScenery) {
				if (SkyBox.useScenePerspective) {
					// Render skybox with fixed distance perspective matrix
					System.arraycopy(MatrixF.perspectiveMatrixScene.f, 0, Shaders.pMatrix.f, 0, 16);
					Shaders.SetSceneMatrixUniforms();

					SkyBox.Render(gl);

					System.arraycopy(MatrixF.perspectiveMatrix.f, 0, Shaders.pMatrix.f, 0, 16);
					Shaders.SetSceneMatrixUniforms();

					// The skybox was drawn with a different depth range, so its depth values are
					// cleared to keep it from hiding the table.
					GLES20.glClear(GL10.GL_DEPTH_BUFFER_BIT);
				}
				else {
					// Render skybox with regular perspective matrix
					Shaders.SetSceneMatrixUniforms();
					SkyBox.Render(gl);
				}
			}
			else {
				Shaders.SetSceneMatrixUniforms();
			}

			// Every render pass in this frame shares one timestamp.
			ticks = SystemClock.elapsedRealtime();

			board.Render(ticks);

			// Overlays are drawn in pixel space with depth testing off and an identity model-view.
			// The camera model-view is pushed first and popped afterwards, so the 3D overlays that
			// follow use the camera again.
			GLES20.glDisable(GL10.GL_DEPTH_TEST);

			System.arraycopy(MatrixF.orthoMatrix.f, 0, Shaders.pMatrix.f, 0, 16);
			Shaders.pushModelView();
			MatrixF.setIdentityM(Shaders.mvMatrix.f);
			Shaders.SetSceneMatrixUniforms();
			board.RenderOverlays(ticks);

			GLES20.glEnable(GL10.GL_DEPTH_TEST);

			System.arraycopy(MatrixF.perspectiveMatrix.f, 0, Shaders.pMatrix.f, 0, 16);
			Shaders.popModelView();

			board.Render3DOverlays(ticks);

			if (Settings.useGlFinish) {
				GLES20.glFinish();
			}
		}
	}

	/**
	 * Reports VBO support. It checks the extension string and, when that string does not list
	 * VBOs, tries to create a buffer. Devices at or below API 8 are always reported as
	 * unsupported.
	 */
	private boolean checkVBOSupport(GL10 gl)
	{
		boolean ret = false;

		if( Build.VERSION.SDK_INT>8 )
		{
			ret = GLES20.glGetString(GL10.GL_EXTENSIONS).contains("vertex_buffer_object");

			if( ret==false )
			{
				final int[] buffer = new int[1];
				// The probe buffer is deleted at once; only whether a non-zero name came back
				// matters.
				GLES20.glGenBuffers(1, buffer, 0);
				ret = buffer[0]>0;
				GLES20.glDeleteBuffers(1, buffer, 0);
			}
		}

		return ret;
	}

	/**
	 * Always consumes the event; all handling happens in HandleTouchEvent.
	 */
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		HandleTouchEvent(motionEvent);
		return true;
	}

	/**
	 * Looks up the multi-pointer MotionEvent API by reflection; any missing method or field falls
	 * back to single-touch handling.
	 */
	void CheckMultiTouchSupport()
	{
		try
		{
			// A dummy event supplies the instance argument for the field read. Reading a static
			// field ignores it.
			MotionEvent mevt = MotionEvent.obtain(0, 0, 0, 0, 0, 0);

			method_getPointerCount = MotionEvent.class.getMethod("getPointerCount");
			method_getX = MotionEvent.class.getMethod("getX",int.class);
			method_getY = MotionEvent.class.getMethod("getY",int.class);

			ACTION_POINTER_DOWN = MotionEvent.class.getField("ACTION_POINTER_DOWN").getInt(mevt);

			supportsMultiTouch = 
					method_getPointerCount!=null
					&& method_getX!=null
					&& method_getY!=null;
		}
		catch (Exception e)
		{
			supportsMultiTouch = false;
		}
	}

	// wrapper functions for event handling
	int getEventPointerCount(MotionEvent event)
	{
		int ret = 0;
		try
		{
			ret = (Integer)method_getPointerCount.invoke(event, emptyArgs);
		}
		catch (Exception e)
		{
			supportsMultiTouch = false;
		}
		return ret;
	}

	float getEventX(MotionEvent event, int pointerIdx)
	{
		float ret = 0;
		try
		{
			ret = (Float)method_getX.invoke(event, pointerIdx);
		}
		catch (Exception e)
		{
			supportsMultiTouch = false;
		}
		return ret;
	}

	float getEventY(MotionEvent event, int pointerIdx)
	{
		float ret = 0;
		try
		{
			ret = (Float)method_getY.invoke(event, pointerIdx);
		}
		catch (Exception e)
		{
			supportsMultiTouch = false;
		}
		return ret;
	}

	/**
	 * firstMousePt is where the current gesture started and is used for tap detection. lastMousePt
	 * is the previous move position and is used for drag deltas.
	 */
	private PointF firstMousePt = new PointF(0, 0), lastMousePt = new PointF(0, 0);

	GameBoard board = null;

	int clientWidth = 1;
	int clientHeight = 1;

	private Context mContext;

	private float size;
	private float ratio;

	/**
	 * Near and far planes for the skybox perspective.
	 */
	private float zNearScene = 150;
	private float zFarScene = 5000;
	/**
	 * Near and far planes for the table perspective. zNear also sets the depth of the picking ray
	 * direction.
	 */
	private float zNear = 5;
	private float zFar = 4000;
	
	/**
	 * True while a finger-down picked a coin; single-finger moves then drag the coin instead of
	 * orbiting the camera.
	 */
	private boolean coinPicked = false;
	
	Vector2f panVector = new Vector2f();
	Vector2f panVectorIncr = new Vector2f();
	/**
	 * Last intersection of the pan ray with the board plane, stored as x and z. An x of
	 * Float.MIN_VALUE marks "not set" and makes PanView take its next point as the new start.
	 */
	Vector2f prevBoardPlaneTouchPoint = new Vector2f();
	boolean panModeEnabled = false;

	/**
	 * Turns one MotionEvent into board actions or camera increments, using raw screen coordinates.
	 * Only the unmasked action values down, up and move are matched, so other action codes fall
	 * through to default.
	 */
	private void HandleTouchEvent(MotionEvent event)
	{
		float x = event.getRawX();
		float y = event.getRawY();
		int pointerCount = 1;
		int act = event.getAction();

		if (supportsMultiTouch)
		{
			pointerCount = getEventPointerCount(event);

			// When a multi-finger gesture drops back to one finger, the gesture start and the last
			// point are reset to the remaining finger, so the next delta does not jump by the gap
			// between fingers.
			if (pointerCount == 1 && (twoPointerTouch || threePointerTouch))
			{
				threePointerTouch = twoPointerTouch = false;
				firstMousePt.x = lastMousePt.x = x;
				firstMousePt.y = lastMousePt.y = y;
			}
		}
		switch (act)
		{
		// Record the start position of touch
		case MotionEvent.ACTION_DOWN:
			velBufX.ClearVel();
			velBufY.ClearVel();
			// Coins can be picked only when the touch misses the HUD and the board is not in cue
			// spin or tilt mode; otherwise coinPicked keeps its previous value.
			if( !board.HUDHitTest(x, y, false) && board.displayMode!=GameBoard.DisplayMode.CUESPIN && board.displayMode!=GameBoard.DisplayMode.CUETILT )
			{
				coinPicked = PickCoin(x, y);
			}
			firstMousePt.x = lastMousePt.x = x;
			firstMousePt.y = lastMousePt.y = y;
			break;

			// Record the end position of touch
		case MotionEvent.ACTION_UP:
			velBufX.ClearVel();
			velBufY.ClearVel();
			if (!board.HUDHitTest(x, y, true))
			{
				coinPicked = false;
				
				float dx = x - firstMousePt.x;
				float dy = y - firstMousePt.y;

				// A tap is a release within 250 ms that moved less than 12 px from the start. The
				// squared compare avoids a square root: dx 5 and dy 8 give 89 < 144, which counts
				// as a tap.
				long time_elapsed = event.getEventTime() - event.getDownTime();
				
				DropCoin(time_elapsed < 250 && dx * dx + dy * dy < 12 * 12, x, y);
			}
			
			// Resets the pan start marker so the next two-finger pan begins from its own first
			// point.
			prevBoardPlaneTouchPoint.x = Float.MIN_VALUE;
			board.isPerformingTwoFingerCueSpin = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (pointerCount == 2)
			{
				threePointerTouch = false;
				float x0 = getEventX(event, 0);
				float x1 = getEventX(event, 1);
				float y0 = getEventY(event, 0);
				float y1 = getEventY(event, 1);
				float xx = x0 - x1;
				float yy = y0 - y1;
				float xMid = 0.5f * (x0 + x1);
				float yMid = 0.5f * (y0 + y1); 
				float touchDistance = Utils.sqrtf(xx * xx + yy * yy);
				// The first two-finger move event only records the distance and midpoint as a
				// baseline. Later events compare against that baseline.
				if (!twoPointerTouch)
				{
					twoPointerTouch = true;
				}
				else if (xx!=0 && yy!=0)
				{
					x0 = xMid - lastMultiTouchMidPoint.x;
					y0 = yMid - lastMultiTouchMidPoint.y;
					float pinch = touchDistance - lastTouchDistance;
					float absPinch = Math.abs(pinch);

					// The gesture counts as a drag if the midpoint moved more than 0.75 times the
					// change in finger distance; otherwise it counts as a pinch.
					if (Utils.sqrtf(x0 * x0 + y0 * y0) > 0.75f * absPinch)
					{
						if (panModeEnabled)
						{
							PanView(xMid, yMid);
						}
						else
						{
							TwoTouchDrag(x0, y0);
						}
					}
					else if (absPinch < 75)
					{
						fCameraPosIncr -= Utils.sqrtf(0.6f * absPinch) * pinch;
					}
				}
				lastTouchDistance = touchDistance;
				lastMultiTouchMidPoint.x = xMid;
				lastMultiTouchMidPoint.y = yMid;
			}
			else if (pointerCount == 3)
			{
				twoPointerTouch = false;
				float x0 = getEventX(event, 0);
				float x1 = getEventX(event, 1);
				float x2 = getEventX(event, 2);

				float y0 = getEventY(event, 0);
				float y1 = getEventY(event, 1);
				float y2 = getEventY(event, 2);

				// Uses the centroid of the three fingers. Its movement between events is the drag
				// passed to ThreeTouchDrag.
				float xMid = (x0 + x1 + x2) * 0.3333333f;
				float yMid = (y0 + y1 + y2) * 0.3333333f; 

				if (!threePointerTouch)
				{
					threePointerTouch = true;
				}
				else
				{
					x0 = xMid - lastThreeTouchMidPoint.x;
					y0 = yMid - lastThreeTouchMidPoint.y;
					ThreeTouchDrag(x0, y0);
				}
				lastThreeTouchMidPoint.x = xMid;
				lastThreeTouchMidPoint.y = yMid;
			}
			else if (pointerCount == 1)
			{

				if (Settings.touchSensitivity>0)
				{
					long ts = SystemClock.elapsedRealtime();
					// Converts the time since the previous move into a rate: a 16 ms gap gives
					// 62.5 per second, so a 12 px step is 750 px/s. A zero gap leaves the rate 0,
					// so the velocity is 0 instead of infinite.
					float one_by_time = ts-prevTS;
					if( one_by_time!=0 ) one_by_time = 1000.0f/one_by_time;

					float velX = (x-prevLoc.x)*one_by_time;
					float velY = (y-prevLoc.y)*one_by_time;
					prevTS = ts;
					prevLoc.set(x,y);

					// The smoothed velocity is used from here on, not the raw one.
					velBufX.AddSample(velX);
					velBufY.AddSample(velY);
					velX = velBufX.aveVel;
					velY = velBufY.aveVel;

					board.TestHUDHighlight(x, y);

					if (board.isZooming)
					{
						// Velocity maps to camera and cue changes through a signed square (|t|*t),
						// so slow drags fine-tune and fast ones move far: an average of 750 px/s
						// on x gives t = 3 and adds 9 degrees of pending yaw.
						float tmpIncr = velY * 0.01f;
						fCameraPosIncr += Math.abs(tmpIncr)*tmpIncr;
					}
					else if (board.birdsEyeView && board.AimingBarWasTouched())
					{
						float tmpIncr = velX * 0.004f;
						board.birdsEyeViewRot -= Math.abs(tmpIncr)*tmpIncr;
					}
					else if (!board.ShootButtonWasTouched())
					{
						if (board.displayMode == GameBoard.DisplayMode.CUETILT)
						{
							float tmpIncr = velY * 0.004f;
							float newTilt = board.fCueTilt - Math.abs(tmpIncr)*tmpIncr;
							// Tilt is clamped to 0..80 degrees and then scaled to the 0..65535
							// range that represents 90 degrees; 80 degrees becomes 58253.
							newTilt = Math.max(0, Math.min(80, newTilt));
							board.setCueTilt((int) (65535*newTilt/90), true);
							board.DisplayCueSpinTilt();
						}
						else if (board.displayMode == GameBoard.DisplayMode.CUESPIN)
						{
							float tmpIncr = velY * 0.0167f;
							float yabs = Math.abs(tmpIncr);
							// Spin offsets are clamped to 26..230 on both axes. The current
							// horizontal offset is read from the high byte of cueTipAB. The last
							// argument tells the board which axis changed more.
							int newB = board.nTargetCueTipB - (int)(tmpIncr*yabs);
							newB = Math.max(26, Math.min(230, newB));
							tmpIncr = velX * 0.0167f;
							float xabs = Math.abs(tmpIncr);
							int newA = (board.cueTipAB>>8) + (int)(tmpIncr*xabs);
							newA = Math.max(26, Math.min(230, newA));
							board.setCueTipImpactOffset(newA, newB, xabs > yabs);
							board.DisplayCueSpinTilt();
						}
						else if( coinPicked )
						{
							float dx = x - lastMousePt.x;
							float dy = y - lastMousePt.y;

							MoveCoin(event, x, y, dx, dy);
						}
						else
						{
							float deltaX = x - lastMousePt.x;
							float deltaY = y - lastMousePt.y;
							float xabs = Math.abs(deltaX);
							float yabs = Math.abs(deltaY);

							// Mostly horizontal drags (|dx| at least a quarter of |dy|) turn yaw;
							// steeper ones turn pitch.
							if (xabs >= 0.25f * yabs)
							{
								float tmpIncr = velX*0.004f;
								fCameraRotYIncr += Math.abs(tmpIncr)*tmpIncr;
							}
							else
							{
								float tmpIncr = velY * 0.0025f; 
								fCameraRotXIncr += Math.abs(tmpIncr)*tmpIncr;
							}
						}
					}

					lastMousePt.x = x;
					lastMousePt.y = y;
				}
				else
				{
					board.TestHUDHighlight(x, y);

					if (board.isZooming)
					{
						float deltaY = y - lastMousePt.y;
						float yabs = Math.abs(deltaY);
						fCameraPosIncr += Utils.sqrtf(0.3f * yabs) * deltaY;
					}
					else if (board.birdsEyeView && board.AimingBarWasTouched())
					{
						float deltaX = 0.3f*(x - lastMousePt.x); 
						float xabs = Math.abs(deltaX);
						board.birdsEyeViewRot -= Utils.sqrtf(0.3f*xabs)*deltaX*Utils.sqrtf(0.1f*xabs);
					}
					else if (!board.ShootButtonWasTouched())
					{

						if (board.displayMode == GameBoard.DisplayMode.CUETILT)
						{
							float deltaY = 0.3f*(y - lastMousePt.y);
							float yabs = Math.abs(deltaY);
							float newTilt = board.fCueTilt - Utils.sqrtf(0.2f*yabs)*deltaY;
							newTilt = Math.max(0, Math.min(80, newTilt));
							board.setCueTilt((int) (65535*newTilt/90), true);
							board.DisplayCueSpinTilt();
						}
						else if (board.displayMode == GameBoard.DisplayMode.CUESPIN)
						{
							float deltaY = y - lastMousePt.y;
							float yabs = Math.abs(deltaY);
							int newB = board.nTargetCueTipB - (int)(Utils.sqrtf(0.4f*yabs)*deltaY);
							newB = Math.max(26, Math.min(230, newB));
							float deltaX = x - lastMousePt.x;
							float xabs = Math.abs(deltaX);
							int newA = (board.cueTipAB>>8) + (int)(Utils.sqrtf(0.4f*xabs)*deltaX);
							newA = Math.max(26, Math.min(230, newA));
							board.setCueTipImpactOffset(newA, newB, xabs > yabs);
							board.DisplayCueSpinTilt();
						}
						else if( coinPicked )
						{
							float dx = x - lastMousePt.x;
							float dy = y - lastMousePt.y;

							MoveCoin(event, x, y, dx, dy);
						}
						else
						{
							// A NaN yaw increment would spread through every later frame, so it is
							// reset to 0 before being added to.
							if(Float.isNaN(fCameraRotYIncr))
							{
								fCameraRotYIncr = 0;
							}
							float deltaX = 0.3f*(x - lastMousePt.x); 
							float deltaY = 0.2f*(y - lastMousePt.y);
							float xabs = Math.abs(deltaX);
							float yabs = Math.abs(deltaY);

							// The deltas were already scaled 0.3 on x and 0.2 on y, so this needs
							// a clearly horizontal drag before it turns yaw.
							if (xabs >= 1.9f * yabs)
							{
								fCameraRotYIncr += Utils.sqrtf(0.3f*xabs)*deltaX*Utils.sqrtf(0.1f*xabs);
							}
							else
							{
								fCameraRotXIncr += Utils.sqrtf(0.1f*yabs)*deltaY;
							}
						}
					}

					lastMousePt.x = x;
					lastMousePt.y = y;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Trackball motion goes to the board first. It moves the camera instead when Alt is held, when
	 * there is no board, or when the board does not use it. Every move event is reported as
	 * handled.
	 */
	public boolean HandleTrackballEvent(MotionEvent motionEvent)
	{
		boolean handled = false;

		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
		{
			int meta = motionEvent.getMetaState();
			// Exact compare with META_ALT_ON alone or with META_ALT_LEFT_ON. Alt combined with any
			// other modifier is not treated as Alt here.
			boolean altON = (meta == 0x02 || meta == 0x12);

			if( altON || board==null || board.HandleTrackballEvent(motionEvent, vector2fFactoryUI)==false )
			{
				float rawX = motionEvent.getRawX();
				float rawY = motionEvent.getRawY();

				fCameraRotYIncr += rawX * 15;

				if (altON)
				{
					fCameraPosIncr += rawY * 30;
				}
				else
				{
					// Pitch is only pushed further while it is inside its 2..90 degree range.
					if (rawY > 0 && fCameraRotX < 90)
					{
						fCameraRotXIncr += rawY * 15;
					}
					else if (rawY < 0 && fCameraRotX > 2)
					{
						fCameraRotXIncr += rawY * 15;
					}
				}
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Pans along the board plane: left and right follow the camera's pitch axis, up and down
	 * follow the view direction, each taken in x and z. The result is rotated by the current yaw.
	 * The step grows with key repeat as 1.6*rc^1.5: for rc 4 it is 12.8.
	 */
	private void PanViewWithDPAD(int keyCode, float rc)
	{
		Vector2f tmp;
		float scale = 1.6f*rc*(float)Math.sqrt(rc);

		if( keyCode==KeyEvent.KEYCODE_DPAD_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_RIGHT )
		{
			tmp = vector2fFactoryUI.FetchInit(pitchAxis.x, pitchAxis.z);
			if( keyCode==KeyEvent.KEYCODE_DPAD_LEFT ) scale = -scale;
			tmp.mulInPlace(scale);
		}
		else
		{
			tmp = vector2fFactoryUI.FetchInit(lookAt.x, lookAt.z);
			if( keyCode!=KeyEvent.KEYCODE_DPAD_UP ) scale = -scale;
			tmp.mulInPlace(scale);
		}
		float angRad = Utils.DegToRad(fCameraRotY);
		tmp.Rotate2DInPlace(angRad);

		panVectorIncr.addInPlace(tmp);

		vector2fFactoryUI.Release(1);
	}
	
	/**
	 * Two-finger drag sets the cue tip impact offset, but only when cue multi-touch is enabled and
	 * the game is in the striker-shooting state. The flag set here is cleared on finger up.
	 */
	public void TwoTouchDrag(float xDrag, float yDrag)
	{
		if( Settings.enableCueMultiTouch && board.State==GameBoard.GameState.eShootStriker )
		{
			board.isPerformingTwoFingerCueSpin = true;
			
			float tmpIncr = yDrag*0.16f;
			float yabs = Math.abs(tmpIncr);
			int newB = board.nTargetCueTipB - (int)(tmpIncr*yabs);
			newB = Math.max(26, Math.min(230, newB));
			
			tmpIncr = xDrag*0.16f;
			float xabs = Math.abs(tmpIncr);
			int newA = (board.cueTipAB>>8) + (int)(tmpIncr*xabs);
			newA = Math.max(26, Math.min(230, newA));
			
			board.setCueTipImpactOffset(newA, newB, xabs > yabs);
			board.DisplayCueSpinTilt();
		}
	}
	
	/**
	 * Three-finger vertical drag changes cue tilt with the same clamp and 90-degree scaling as the
	 * single-finger tilt path.
	 */
	public void ThreeTouchDrag(float xDrag, float yDrag)
	{
		if( Settings.enableCueMultiTouch && board.State==GameBoard.GameState.eShootStriker )
		{
			float tmpIncr = yDrag*0.12f;
			float newTilt = board.fCueTilt - Math.abs(tmpIncr)*tmpIncr;
			newTilt = Math.max(0, Math.min(80, newTilt));
			board.setCueTilt((int) (65535*newTilt/90), true);
			board.DisplayCueSpinTilt();
		}
	}

	/**
	 * Returns true for keys it acts on or consumes. J with a null event joins a network player
	 * directly; otherwise a J key-up asks for confirmation, and only when the server reports free
	 * boards. Every other key needs a non-null event.
	 */
	public boolean HandleKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_J) 
		{
			if (event == null)
			{
				AddUserCommand(UserCommandType.JoinNetworkPlayer);
			}
			else if (event.getAction() == KeyEvent.ACTION_UP)
			{
				if (GameBoard.gsvrClient != null && GameBoard.gsvrClient.boardsAvailable > 0)
				{
					AddUserCommand(UserCommandType.ConfirmJoinNetworkPlayer);
				}
			}
		}
		else
		{
			// Repeat count 0 gives rc 1, and each auto-repeat makes camera steps bigger.
			float rc = 1 + event.getRepeatCount();
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_LEFT_BRACKET:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				fCameraPosIncr += (1.6f*rc*(float)Math.sqrt(rc));
				break;
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
			case KeyEvent.KEYCODE_CHANNEL_UP:
				fCameraPosIncr -= (1.6f*rc*(float)Math.sqrt(rc));
				break;
			default:
				{
					boolean shiftON = event.isShiftPressed();
					boolean altON = event.isAltPressed();

					try
					{
						// The board gets first chance at keys pressed without Alt or Shift. Any
						// exception it throws is ignored, and the key then falls through to the
						// camera handling below.
						if (!altON && !shiftON && board != null && board.HandleKeyDown(keyCode, event, vector2fFactoryUI))
						{
 							return true;
						}
					}
					catch (Exception ex)
					{
					}

					switch (keyCode)
					{
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					{
						// Alt with the D-pad pans only while pan mode is on; otherwise it turns
						// the camera.
						if( altON && panModeEnabled )
						{
							PanViewWithDPAD(keyCode, rc);
						}
						else
						{
							float fAng = 1;
							if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
							{
								fAng = 1;
							}
							else
							{
								fAng = -1;
							}
							fCameraRotYIncr += rc*fAng;
						}
						break;
					}
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if( altON && panModeEnabled )
						{
							PanViewWithDPAD(keyCode, rc);
						}
						else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && fCameraRotX < 90)
						{
							fCameraRotXIncr += (rc*Math.sqrt(rc)*0.5);
						}
						else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fCameraRotX > 2)
						{
							fCameraRotXIncr -= (rc*Math.sqrt(rc)*0.5);
						}
						break;
					case KeyEvent.KEYCODE_Z:
						Settings.sceneryRotn += 5*rc;
						// Keeps the scenery rotation from growing without bound by wrapping it
						// back below 360.
						if( Settings.sceneryRotn>360 ) Settings.sceneryRotn -= 360;
						break;

					default:
						// Toggles and queued commands fire only on key down, so each press acts
						// once no matter how the key-up is delivered.
						if( event.getAction()==KeyEvent.ACTION_DOWN )
						{
							switch (keyCode)
							{
							case KeyEvent.KEYCODE_3:
								Settings.trainingCueBall = !Settings.trainingCueBall;
								break;

							case KeyEvent.KEYCODE_6:
								Settings.showScenery = !Settings.showScenery;
								break;

							// Called directly on the calling thread, unlike the neighbouring keys
							// that queue a command for the render thread.
							case KeyEvent.KEYCODE_B:
								board.ToggleBirdsEyeView();
								break;

							case KeyEvent.KEYCODE_C:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.OpenChatWindow));
								}
								break;
							}
							case KeyEvent.KEYCODE_D:
								Settings.enableSounds = !Settings.enableSounds;
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.ToggleSound));
								}
								break;
							case KeyEvent.KEYCODE_M:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.ToggleSlowMotion));
								}
								break;
							}

							case KeyEvent.KEYCODE_N:
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.RotateTableColors));
								}
								break;

							case KeyEvent.KEYCODE_P:
							{
								TogglePanMode();
								break;
							}

							case KeyEvent.KEYCODE_0:
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.SwitchFixedPointMode));
								}
								break;

							case KeyEvent.KEYCODE_T:
							{
								// Rotate Ambient Light
								Settings.RotateAmbLight();
								break;
							}

							case KeyEvent.KEYCODE_1:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.RotateCoinTextures));
								}
								break;
							}

							case KeyEvent.KEYCODE_S:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.SwitchScenery));
								}
								break;
							}

							case KeyEvent.KEYCODE_Y:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.UndoStroke));
								}
								break;
							}

							case KeyEvent.KEYCODE_COMMA:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.RotateTableBorders));
								}
								break;
							}

							case Carrom3DActivity.KEY_RESUME:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.ResumeGame));
								}
								break;
							}

							case 10003:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.ToggleBirdsEyeView));
								}
								break;
							}

							case Carrom3DActivity.KEY_RESTART:
							{
								synchronized (listCommands)
								{
									listCommands.add(new UserCommand(UserCommandType.RestartGame));
								}
								break;
							}

							// Keys that are consumed without an action
							case KeyEvent.KEYCODE_2:
							case KeyEvent.KEYCODE_4:
							case KeyEvent.KEYCODE_5:
							case KeyEvent.KEYCODE_7:
							case KeyEvent.KEYCODE_8:
							case KeyEvent.KEYCODE_9:
							case KeyEvent.KEYCODE_POUND:
							case KeyEvent.KEYCODE_A:
							case KeyEvent.KEYCODE_E:
							case KeyEvent.KEYCODE_H:
							case KeyEvent.KEYCODE_K:
							case KeyEvent.KEYCODE_O:
							case KeyEvent.KEYCODE_Q:
							case KeyEvent.KEYCODE_U:
							case KeyEvent.KEYCODE_V:
							case KeyEvent.KEYCODE_W:
							case KeyEvent.KEYCODE_EQUALS:
							case KeyEvent.KEYCODE_SLASH:
							case KeyEvent.KEYCODE_BUTTON_L1:
							case KeyEvent.KEYCODE_BUTTON_R1:
							case KeyEvent.KEYCODE_BUTTON_L2:
							case KeyEvent.KEYCODE_BUTTON_R2:
							case 10001:
							case 10002:
							case 10601:
							case 10602:
							case 10603:
								break;

							default:
								handled = false;
							}
						}
					}
				}
				break;
			}
		}
		return handled;
	}

	/**
	 * Releases the skybox, pedestal and board GL resources. It does nothing when the board has no
	 * GL handle, and it ignores any exception thrown while releasing.
	 */
	public void cleanUp()
	{
		if (board != null && board.gl != null)
		{

			try
			{
				SkyBox.Cleanup(board.gl);
				Pedestal.Cleanup(board.gl);
				board.CleanUp();
			}
			catch( Exception ex )
			{
			}
		}
	}

	/**
	 * Runs once per frame. It applies zoom within [fZoomInLimit, fZoomOutLimit], steps any camera
	 * animation, and eases yaw, pitch and pan by 20% of their pending increments. The model-view
	 * matrix is rebuilt only when something changed.
	 */
	private void updateViewMatrix(GL10 gl)
	{
		boolean incr = fCameraPosIncr > 0.01f;
		boolean decr = fCameraPosIncr < -0.01f;

		if (decr || incr)
		{
			Vector3f tmp = vector3fFactory.Fetch();
			// The clamps below treat dist + fCameraPosIncr as the new eye distance. For example,
			// with dist 500 and an increment of 400, 900 exceeds the limit 850, so the increment
			// is cut to 350.
			float dist = targetAt.sub(tmp, targetEye).Length();
			if (incr && dist < fZoomOutLimit)
			{
				if (fCameraPosIncr + dist > fZoomOutLimit)
				{
					fCameraPosIncr = fZoomOutLimit - dist;
				}
				// Only the target eye is moved; StepCameraOuter then slides the actual eye there
				// over the following frames.
				targetEye.subInPlace(tmp.mulInPlace(fCameraPosIncr / dist));
				animateCamera = true;
			}
			else if (decr && dist > fZoomInLimit)
			{
				if (fCameraPosIncr + dist < fZoomInLimit)
				{
					fCameraPosIncr = fZoomInLimit - dist;
				}
				targetEye.subInPlace(tmp.mulInPlace(fCameraPosIncr / dist));
				animateCamera = true;
			}

			// A zoom request applies at most once; any part beyond the limit is dropped.
			fCameraPosIncr = 0;
			vector3fFactory.Release(1);
		}

		if (animateCamera)
		{
			StepCameraOuter();
		}

		boolean bUpdate = lookAtUpdated;
		boolean lookAtUpdated = this.lookAtUpdated;
		this.lookAtUpdated = false;

		if (Math.abs(fCameraRotYIncr) > 0.01f)
		{
			// Exponential easing: an increment of 10 turns 2 degrees this frame and leaves 8, then
			// 1.6, and so on until it is under 0.01.
			float fTmp = fCameraRotYIncr * 0.2f;
			fCameraRotY += fTmp;

			// Wraps yaw back into the 0..360 range: -30 becomes 330.
			if (fCameraRotY < 0)
			{
				fCameraRotY = 360 - (-fCameraRotY)%360;
			}
			else if (fCameraRotY >= 360)
			{
				fCameraRotY = fCameraRotY%360;
			}

			fCameraRotYIncr -= fTmp;

			if (fCameraRotYIncr*fCameraRotYIncr <= 0.0001f)
			{
			}

			bUpdate = true;

		}
		// Pitch moves only while it is inside 2..90 degrees or heading back into that range.
		// Otherwise the pending pitch is dropped, so pushing past a limit stores nothing.
		if ((fCameraRotXIncr > 0.01f && fCameraRotX < 90) || (fCameraRotXIncr < -0.01f && fCameraRotX > 2))
		{
			float fTmp = fCameraRotXIncr * 0.2f;
			fCameraRotX += fTmp;
			fCameraRotXIncr -= fTmp;

			// Clamps after overshooting and keeps only the part of the increment that points back
			// into range.
			if (fCameraRotX < 2)
			{
				fCameraRotX = 2;
				fCameraRotXIncr = Math.max(0, fCameraRotXIncr);
			}
			else if (fCameraRotX > 90)
			{
				fCameraRotX = 90;
				fCameraRotXIncr = Math.min(0, fCameraRotXIncr);
			}
			bUpdate = true;
		}
		else
		{
			fCameraRotXIncr = 0;
		}
		
		if( panVectorIncr.x!=0 || panVectorIncr.y!=0 )
		{
			float fTmp = panVectorIncr.x * 0.2f;
			panVector.x += fTmp;
			panVectorIncr.x -= fTmp;

			fTmp = panVectorIncr.y * 0.2f;
			panVector.y += fTmp;
			panVectorIncr.y -= fTmp;

			// The pan offset is kept within ±250 in x and ±200 in z around the look-at point.
			// Hitting a bound stops movement on that axis.
			if (panVector.x > 250+at.x)
			{
				panVector.x = 250+at.x;
				panVectorIncr.x = 0;
			}
			else if (panVector.x < -250+at.x)
			{
				panVector.x = -250+at.x;
				panVectorIncr.x = 0;
			}
			if (panVector.y > 200+at.z)
			{
				panVector.y = 200+at.z;
				panVectorIncr.y = 0; 
			}
			else if (panVector.y < -200+at.z)
			{
				panVector.y = -200+at.z; 
				panVectorIncr.y = 0;
			}

			// Zero out the incr values when they get too small
			if( Math.abs(panVectorIncr.x)<0.2f && Math.abs(panVectorIncr.y)<0.2f )
			{
				panVectorIncr.y = panVectorIncr.x = 0;
			}
			
			bUpdate = true;
		}

		

		if (bUpdate)
		{
			// Orbits the scene around at: view matrix, move to at, pitch about the camera's pitch
			// axis, yaw about world Y, then move back with the pan offset. GeneratePickingRay
			// rebuilds the same chain, so the two must stay in step.
			MatrixF.setIdentityM(Shaders.mvMatrix.f);
			MatrixF.multiplyMM(Shaders.mvMatrix.f, Shaders.mvMatrix.f, lookAtMatrix.f);
			MatrixF.translateM(Shaders.mvMatrix.f, at.x, at.y, at.z);

			Matrix.rotateM(Shaders.mvMatrix.f, 0, fCameraRotX, pitchAxis.x, pitchAxis.y, pitchAxis.z);
			Matrix.rotateM(Shaders.mvMatrix.f, 0, fCameraRotY, 0, 1, 0);
				
			MatrixF.translateM(Shaders.mvMatrix.f, -at.x+panVector.x, -at.y, -at.z+panVector.y);

			UpdateCubeMapPitchAxis();
		}
	}

	/**
	 * Sets pending increments that ease the camera toward the board's preferred pitch, yaw and eye
	 * distance. It does nothing if the board defines no such view.
	 */
	void DisplayOptimumView()
	{
		if( board.optimumView!=null )
		{
			fCameraRotXIncr = board.optimumView.rotX - fCameraRotX;
			fCameraRotYIncr = board.optimumView.rotY - fCameraRotY;
			fCameraPosIncr = board.optimumView.eyeZ - fEyeDist;
		}
	}

	/**
	 * Returns false, leaving the double tap unhandled here, when multi-touch is unavailable or the
	 * tap is in the bottom quarter of the view.
	 */
	public boolean OnDoubleTap(MotionEvent motionEvent)
	{
		if( !supportsMultiTouch || motionEvent.getY() >= clientHeight*0.75f )
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Turning pan mode off resets the pan offset, its increment and the pan start point, so the
	 * table returns to centre.
	 */
	public void TogglePanMode()
	{
		panModeEnabled = !panModeEnabled;	
		if( !panModeEnabled )
		{
			panVector.x = panVector.y = panVectorIncr.x = panVectorIncr.y = 0.00001f;
			panVector.x = panVector.y = 0;
			prevBoardPlaneTouchPoint.x = prevBoardPlaneTouchPoint.y = Float.MIN_VALUE;
		}
	}

	/**
	 * Places the camera immediately: at becomes the source point, and eye sits dist2Src behind it
	 * on the line from the destination through the source, so the view looks past the source
	 * toward the destination. Targets and pending increments are reset so no animation continues.
	 */
	void MoveCameraTo(GL10 gl, float destX, float destY, float destZ, float srcX, float srcY, float srcZ, float dist2Src, float tiltAng, float toCameraYaw)
	{
		Vector3f tmp1 = vector3fFactory.Fetch();

		at.x = srcX;
		at.y = srcY;
		at.z = srcZ;
		if (dist2Src < 0)
		{
			// A negative distance keeps the current eye-to-at distance.
			dist2Src = at.sub(tmp1, eye).Length();
		}

		tmp1.x = destX - srcX;
		tmp1.y = destY - srcY;
		tmp1.z = destZ - srcZ;
		float len = tmp1.Length();
		// If source and destination are the same point, the direction defaults to +X.
		if (len == 0)
		{
			tmp1.x = 1;
		}
		else
		{
			tmp1.mulInPlace(1.0f / len);
		}
		at.sub(eye, tmp1.mulInPlace(dist2Src));

		targetAt.CopyOf(at);
		targetEye.CopyOf(eye);

		if (Float.isNaN(toCameraYaw))
		{
			toCameraYaw = 0;
		}
		if (tiltAng >= 0)
		{
			fCameraRotX = tiltAng;
		}
		fCameraRotY = toCameraYaw;

		// Normalises yaw into (-180, 180]: 270 becomes -90, and -90 passes through 270 and comes
		// back to -90.
		if (fCameraRotY >= 0)
		{
			fCameraRotY = (fCameraRotY)%360;
		}
		else
		{
			fCameraRotY = 360 - (-fCameraRotY)%360;
		}

		if (fCameraRotY > 180)
		{
			fCameraRotY -= 360;
		}

		animateCamera = false;
		fCameraPosIncr = 0;
		fCameraRotYIncr = 0;
		fCameraRotXIncr = 0;

		UpdateLookAt();
		updateViewMatrix(gl);

		vector3fFactory.Release(1);
	}

	/**
	 * Sets the target eye and at in the same way as MoveCameraTo, then turns the tilt and yaw
	 * changes into pending increments, so updateViewMatrix and StepCameraOuter animate the camera
	 * there instead of jumping.
	 */
	void AnimateCameraTo(float destX, float destY, float destZ, float srcX, float srcY, float srcZ, float dist2Src, float tiltAng, float toCameraYaw)
	{
		Vector3f tmp1 = vector3fFactory.Fetch();

		targetAt.x = srcX;
		targetAt.y = srcY;
		targetAt.z = srcZ;
		if (dist2Src < 0)
		{
			dist2Src = targetAt.sub(tmp1, targetEye).Length();
		}

		tmp1.x = destX - srcX;
		tmp1.y = destY - srcY;
		tmp1.z = destZ - srcZ;
		float len = tmp1.Length();
		if (len == 0)
		{
			tmp1.x = 1;
		}
		else
		{
			tmp1.mulInPlace(1.0f / len);
		}
		targetAt.sub(targetEye, tmp1.mulInPlace(dist2Src));

		if (Float.isNaN(toCameraYaw))
		{
			toCameraYaw = 0;
		}

		// Compared before the current yaw is normalised. If the request equals the current raw
		// yaw, the normalised value is used, so the yaw increment comes out as 0.
		boolean finalYawSame = (toCameraYaw == fCameraRotY);

		if (fCameraRotY >= 0)
		{
			fCameraRotY = (fCameraRotY)%360;
		}
		else
		{
			fCameraRotY = 360 - (-fCameraRotY)%360;
		}

		if (fCameraRotY > 180)
		{
			fCameraRotY -= 360;
		}

		if (finalYawSame)
		{
			toCameraYaw = fCameraRotY;
		}

		if (tiltAng >= 0)
		{
			fCameraRotXIncr = tiltAng - fCameraRotX;
		}

		// Takes the shorter way round: from 170 to -170 the raw change of -340 becomes 20,
		// crossing the ±180 seam instead of spinning almost a full turn.
		fCameraRotYIncr = toCameraYaw - fCameraRotY;
		if (fCameraRotYIncr >= 0)
		{
			fCameraRotYIncr = (fCameraRotYIncr)%360;
		}
		else
		{
			fCameraRotYIncr = 360 - (-fCameraRotYIncr)%360;
		}

		if (fCameraRotYIncr > 180)
		{
			fCameraRotYIncr -= 360;
		}

		vector3fFactory.Release(1);
		animateCamera = true;
	}

	/**
	 * Moves at and eye 5% of the way to their targets per call, and snaps to the targets once both
	 * are within 0.5 units. The eye's xz position is turned around the Y axis and its radius
	 * interpolated, so it moves on an arc round the table instead of cutting across it.
	 */
	void StepCameraOuter()
	{
		Vector3f tmp1 = vector3fFactory.Fetch();
		Vector3f tmp2 = vector3fFactory.Fetch();

		targetAt.sub(tmp1, at);
		float dist2TargetAt = tmp1.Length();

		targetEye.sub(tmp2, eye);
		float dist2TargetEye = tmp2.Length();

		final float translationFactor = 0.05f;

		if (dist2TargetEye < 0.5f && dist2TargetAt < 0.5f)
		{
			// Stop animating camera
			eye.CopyOf(targetEye);
			at.CopyOf(targetAt);
			animateCamera = false;
		}
		else
		{
			at.addInPlace(tmp1.mulInPlace(translationFactor));

			Vector2f tmp3 = vector2fFactory.Fetch();
			Vector2f tmp4 = vector2fFactory.Fetch();

			tmp3.x = eye.x;
			tmp3.y = eye.z;
			float eyeLen = tmp3.Length();

			tmp4.x = targetEye.x;
			tmp4.y = targetEye.z;
			float targetEyeLen = tmp4.Length();

			if (eyeLen != 0 && targetEyeLen != 0)
			{
				tmp3.divInPlace(eyeLen);
				tmp4.divInPlace(targetEyeLen);

				// The dot product is clamped to [-1, 1] so that rounding cannot give acos a value
				// outside its domain and produce NaN.
				float ang = Utils.acosf(Math.max(-1, Math.min(1, tmp3.Dot(tmp4))));
				if (ang != 0)
				{
					boolean crossPositive = tmp3.Cross(tmp4) > 0;
					float rotSign = crossPositive ? -1 : 1;

					// Below this the remaining angle is covered in a single step
					if (ang >= 0.0035f) // 0.2 degrees
					{
						ang *= translationFactor;
					}
					tmp3.Rotate2DInPlace(rotSign * ang);
				}

				tmp3.mulInPlace(eyeLen + (targetEyeLen - eyeLen) * translationFactor);

				eye.x = tmp3.x;
				eye.z = tmp3.y;

				eye.y += (targetEye.y - eye.y) * translationFactor;
			}
			else
			{
				eye.addInPlace(tmp2.mulInPlace(translationFactor));
			}

			vector2fFactory.Release(2);
		}

		vector3fFactory.Release(2);

		UpdateLookAt();
	}

	float fCameraRotX = 0;
	/**
	 * Pending rotations in degrees. Input adds to them, and updateViewMatrix takes 20% of each per
	 * frame.
	 */
	float fCameraRotXIncr = 0.01f;

	float fCameraRotY = 0;
	float fCameraRotYIncr = 0;
	private float fCameraPosIncr = 0;
	/**
	 * Bounds for the eye-to-target distance used when zooming.
	 */
	private float fZoomInLimit = 100;
	float fZoomOutLimit = 850;
	/**
	 * Distance from eye to at, refreshed by UpdateLookAt.
	 */
	private float fEyeDist = 0;

	public Vector3f eye = new Vector3f(0, 0, 1000);
	public Vector3f at = new Vector3f(0, 0, 0);
	private Vector3f up = new Vector3f(0, 1, 0);

	/**
	 * Orthonormal camera basis: lookAt from eye to at, pitchAxis = lookAt × up, yawAxis =
	 * pitchAxis × lookAt. UpdateLookAt rebuilds them whenever eye or at changes.
	 */
	public Vector3f lookAt = at.sub(eye).Normalize();
	public Vector3f pitchAxis = lookAt.Cross(up);
	private Vector3f yawAxis = pitchAxis.Cross(lookAt);
	
	private MatrixF lookAtMatrix = new MatrixF();
	private boolean lookAtUpdated = true;

	private Vector3f targetEye = new Vector3f(0, 0, 1000);
	private Vector3f targetAt = new Vector3f(0, 0, 0);
	private boolean animateCamera = false;

	float fContentScaleFactor = 1.0f;
	float fScreenDPI = 160.0f;

	/**
	 * Screen point of the latest picking ray, which GetDistance2FromTouchInPixels measures
	 * against.
	 */
	Vector2f touchXY = new Vector2f(); 

	/**
	 * Recomputes the camera basis from eye and at and writes it as a view matrix: the basis
	 * vectors form the rotation rows, followed by a translation by -eye. Setting lookAtUpdated
	 * makes the next updateViewMatrix rebuild the model-view matrix.
	 */
	void UpdateLookAt()
	{
		at.sub(lookAt, eye);
		fEyeDist = lookAt.Length();
		lookAt.mulInPlace(1.0f / fEyeDist);
		lookAt.Cross(pitchAxis, up);
		pitchAxis.Cross(yawAxis, lookAt);

		lookAtMatrix.f[0] = pitchAxis.x;
		lookAtMatrix.f[1] = yawAxis.x;
		lookAtMatrix.f[2] = -lookAt.x;
		lookAtMatrix.f[3] = 0;
		lookAtMatrix.f[4] = pitchAxis.y;
		lookAtMatrix.f[5] = yawAxis.y;
		lookAtMatrix.f[6] = -lookAt.y;
		lookAtMatrix.f[7] = 0;
		lookAtMatrix.f[8] = pitchAxis.z;
		lookAtMatrix.f[9] = yawAxis.z;
		lookAtMatrix.f[10] = -lookAt.z;
		lookAtMatrix.f[11] = 0;
		lookAtMatrix.f[12] = 0;
		lookAtMatrix.f[13] = 0;
		lookAtMatrix.f[14] = 0;
		lookAtMatrix.f[15] = 1;
		
		Matrix.translateM(lookAtMatrix.f, 0, -eye.x, -eye.y, -eye.z);
		lookAtUpdated = true;

		if( supportsReflectionMapGen && Settings.eGamePieceRenderQuality!=Settings.GamePieceRenderQuality.Low )
		{
			lookAtAng = Utils.RadToDeg(Utils.acosf(-lookAt.z));
		}
	}

	/**
	 * Stores the signed view angle and the pitch axis turned by -yaw, for the reflection cube map.
	 * This is skipped at Low piece quality, when reflection maps are unsupported, or without a
	 * board.
	 */
	void UpdateCubeMapPitchAxis()
	{
		if( supportsReflectionMapGen && Settings.eGamePieceRenderQuality!=Settings.GamePieceRenderQuality.Low && board!=null )
		{
			float degAng = Utils.RadToDeg(Utils.acosf(-lookAt.z));
			lookAtAng = degAng * (lookAt.x<0 ? -1 : 1);
	
			MatrixF mvm = board.matrixFFactory.Fetch();
			float[] pitchAxisVec = board.float4Factory.FetchInit(pitchAxis.x, pitchAxis.y, pitchAxis.z, 1);
	
			MatrixF.setIdentityM(mvm.f);
			Matrix.rotateM(mvm.f, 0, -fCameraRotY, 0, 1, 0);
	
			Matrix.multiplyMV(cubeMapPitchAxis, 0, mvm.f, 0, pitchAxisVec, 0);
			
			board.float4Factory.Release(1);
			board.matrixFFactory.Release(1);
		}
	}
	
	/**
	 * Projects P through the last picking model-view onto the near plane and converts it to
	 * pixels. Returns the squared pixel distance to the last touch point, so GeneratePickingRay
	 * must have run first to set currentMVM and touchXY.
	 */
	float GetDistance2FromTouchInPixels(Vector3f P)
	{
		float[] result = float4FactoryUI.Fetch();
		float[] P_zNear = float4FactoryUI.FetchInit(P.x, P.y, P.z, 1);

		Matrix.multiplyMV(result, 0, currentMVM.f, 0, P_zNear, 0);

		// Perspective divide onto the plane at -zNear; view-space z is negative in front of the
		// camera, so the sign cancels.
		float x = result[0]*(-zNear)/(result[2]);
		float y = result[1]*(-zNear)/(result[2]);

		float4FactoryUI.Release(2);

		// Integer division: an odd width of 481 gives a half-width of 240.
		float clientW_by_2 = clientWidth / 2;
		float clientH_by_2 = clientHeight / 2;
		final float aspect = clientW_by_2 / clientH_by_2;

		float norm_x = x / size;
		float norm_y = y*aspect / size;

		x = (1.0f + norm_x) * clientW_by_2 - touchXY.x;
		y = (1.0f - norm_y) * clientH_by_2 - touchXY.y;

		return x*x + y*y;
	}

	MatrixF currentMVM = new MatrixF();

	// Computes the picking ray through the touch point in object space
	void GeneratePickingRay(float x, float y, Vector3f rayObjOrigin, Vector3f rayObjDirection)
	{

		if( board!=null && board.gl!=null )
		{
			boolean gl11Available = false;
	
			final float aspect = (clientWidth * 1.0f) / clientHeight;
	
			final float window_y = clientHeight - 1.0f * y - clientHeight / 2;
			final float norm_y = window_y / (clientHeight / 2);

			final float window_x = 1.0f * x - clientWidth / 2;
			final float norm_x = window_x / (clientWidth / 2);
	
			final float yf = (size * norm_y) / aspect;
			final float xf = size * norm_x;
	
			touchXY.x = x;
			touchXY.y = y;
	
			MatrixF mvmInv = matrixFFactoryUI.Fetch();
	
			if (gl11Available)
			{
				
				GL11 gl11 = (GL11) board.gl;
				try
				{
					gl11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, currentMVM.f, 0);
				}
				catch (Exception e)
				{
				}
			}
	
			// Rebuilds the model-view matrix from camera state in the same order as
			// updateViewMatrix, so picks match what is on screen.
			if( !gl11Available )
			{
				// Update cached current model view matrix
				Matrix.translateM( currentMVM.f, 0, lookAtMatrix.f, 0, at.x, at.y, at.z);
				Matrix.rotateM( currentMVM.f, 0, fCameraRotX, pitchAxis.x, pitchAxis.y, pitchAxis.z);
				Matrix.rotateM( currentMVM.f, 0, fCameraRotY, 0, 1, 0);
				Matrix.translateM( currentMVM.f, 0, -at.x+panVector.x, -at.y, -at.z+panVector.y);
			}
	
			Matrix.invertM(mvmInv.f, 0, currentMVM.f, 0);
	
			float[] rayOrigin = float4FactoryUI.FetchInit(0, 0, 0, 1);
			float[] rayDir = float4FactoryUI.FetchInit(xf, yf, -zNear, 0);
			float[] result = float4FactoryUI.Fetch();

			Matrix.multiplyMV(result, 0, mvmInv.f, 0, rayOrigin, 0);
			rayObjOrigin.x = result[0];
			rayObjOrigin.y = result[1];
			rayObjOrigin.z = result[2];
	
			Matrix.multiplyMV(result, 0, mvmInv.f, 0, rayDir, 0);
			rayObjDirection.x = result[0];
			rayObjDirection.y = result[1];
			rayObjDirection.z = result[2];
			rayObjDirection.NormalizeInPlace();
	
			matrixFFactoryUI.Release(1);
			float4FactoryUI.Release(3);
		}
	}

	/**
	 * Casts a ray through the touch point and lets the board decide whether it hits a coin; the
	 * eye distance is passed along with the ray.
	 */
	boolean PickCoin(float x, float y)
	{
		Vector3f rayObjOrigin = vector3fFactoryUI.Fetch(); 
		Vector3f rayObjDirection = vector3fFactoryUI.Fetch();

		GeneratePickingRay(x, y, rayObjOrigin, rayObjDirection);

		boolean ret = board.PickCoin(rayObjOrigin, rayObjDirection, fEyeDist);

		vector3fFactoryUI.Release(2);

		return ret;
	}

	/**
	 * Recasts the ray at the new finger position and hands it to the board together with the
	 * screen delta since the last move.
	 */
	void MoveCoin(MotionEvent event, float x, float y, float dx, float dy)
	{
		Vector3f rayObjOrigin = vector3fFactoryUI.Fetch(); 
		Vector3f rayObjDirection = vector3fFactoryUI.Fetch();

		GeneratePickingRay(x, y, rayObjOrigin, rayObjDirection);
		board.MoveCoin(event, rayObjOrigin, rayObjDirection, dx, dy, vector2fFactoryUI);

		vector3fFactoryUI.Release(2);
	}

	void DropCoin(boolean isTap, float x, float y)
	{
		board.DropCoin(isTap, x, y);
	}
	
	/**
	 * Intersects the touch ray with the horizontal plane at the board base height, taken from the
	 * first coin, and adds twice the movement of the intersection point, scaled by sin(pitch), to
	 * the pan increment. At pitch 90 the factor is 2, and at 30 it is 1. The first hit after a
	 * reset only sets the start point.
	 */
	void PanView(float x, float y)
	{
		Vector3f rayObjOrigin = vector3fFactoryUI.Fetch(); 
		Vector3f rayObjDirection = vector3fFactoryUI.Fetch();
		Vector3f P = vector3fFactoryUI.Fetch();
		Vector3f planeNormal = vector3fFactoryUI.FetchInit(0,1,0);

		GeneratePickingRay(x, y, rayObjOrigin, rayObjDirection);
		
		float D = board.aCoins[0].boardBaseY;

		if( board.GetRayPlaneIntersection(rayObjOrigin, rayObjDirection, planeNormal, D, P) )
		{
			if( prevBoardPlaneTouchPoint.x==Float.MIN_VALUE )
			{
				prevBoardPlaneTouchPoint.x = P.x;
				prevBoardPlaneTouchPoint.y = P.z;
			}

			float sa = Utils.sinf(Utils.DegToRad(fCameraRotX));

			panVectorIncr.x += (P.x-prevBoardPlaneTouchPoint.x)*sa*2;
			panVectorIncr.y += (P.z-prevBoardPlaneTouchPoint.y)*sa*2;
			
			prevBoardPlaneTouchPoint.x = P.x;
			prevBoardPlaneTouchPoint.y = P.z;
		}

		vector3fFactoryUI.Release(4);
	}

	public void setAlertHandler(Handler handler){ GameBoard.alertHandler = handler; }

	public boolean ShouldRedraw()
	{
		return true;
	}

	/**
	 * Thread-safe enqueue; the command runs at the start of the next drawn frame.
	 */
	public void AddUserCommand(UserCommandType uc)
	{
		synchronized (listCommands)
		{
			listCommands.add(new UserCommand(uc));
		}
	}

	public void AddUserCommand(UserCommandType uc, Object param)
	{
		synchronized (listCommands)
		{
			listCommands.add(new UserCommand(uc, param));
		}
	}
	
	/**
	 * Also passes the new context to the current board, so resource and string lookups use it.
	 */
	public void SetContext(Context context)
	{
		mContext = context;
		if( board!=null )
		{
			board.context = context;
		}
	}

	/**
	 * Scratch-object pools used on the drawing and camera path. Each Fetch in this class is
	 * matched by a Release of the same count before the method returns.
	 */
	protected Vector2fFactory vector2fFactory = new Vector2fFactory();
	protected Vector3fFactory vector3fFactory = new Vector3fFactory();

	/**
	 * Separate pools for input and picking, so touch and key handling do not share scratch objects
	 * with the drawing path.
	 */
	protected Vector2fFactory vector2fFactoryUI = new Vector2fFactory();
	protected Vector3fFactory vector3fFactoryUI = new Vector3fFactory();
	protected MatrixFFactory matrixFFactoryUI = new MatrixFFactory();
	protected Float4Factory float4FactoryUI = new Float4Factory();

}
