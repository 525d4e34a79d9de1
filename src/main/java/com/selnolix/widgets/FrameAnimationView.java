/*
 * Plays a sequence of image frames on a translucent OpenGL surface. setAnimationFrames reads each
 * frame file, from assets or the file system, into memory as encoded bytes. start moves the state
 * to SCHEDULE_FOR_START, and once the view is attached and its surface exists a start message goes
 * to a notification thread, which creates an update thread, a buffer thread and a Timer whose
 * AnimationTick posts frame indices. The update handler passes each decoded Bitmap to
 * ImageRenderer, which turns it into a texture on the GL thread at the next draw. With more than
 * BUFFER_SIZE frames, decoded bitmaps form a sliding window: each tick decodes one frame
 * BUFFER_SIZE ahead and each update drops the frame shown before it. mAnimationStateLock guards
 * the state and the setters, which take effect only while STOPPED, and listener callbacks arrive
 * on the main thread.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameAnimationView extends GLSurfaceView implements SurfaceHolder.Callback {
	/**
	 * Draws one textured quad that fills the viewport. Another thread hands over the bitmap
	 * through loadBitmap, and the texture is built later inside onDrawFrame because GL calls must
	 * run on the renderer thread.
	 */
	private class ImageRenderer implements Renderer {

		/**
		 * GL name of the current texture, or -1 when none exists; onDrawFrame uses -1 to choose
		 * the transparent path.
		 */
		private int mTextureId = -1;
		private Bitmap mBitmap;
		/**
		 * Guards mBitmap and mShouldLoadBitmap between the thread calling loadBitmap and the GL
		 * thread.
		 */
		private Object mBitmapLock = new Object();
		/**
		 * Set by loadBitmap and cleared after the upload in onDrawFrame, so each handed-over
		 * bitmap is uploaded once rather than on every frame.
		 */
		private boolean mShouldLoadBitmap;
		private FloatBuffer mTextureBuffer;
        private final float[] mVisibleColor = new float[] {1, 1, 1, 1};
        private final float[] mInvisibleColor = new float[] {0, 0, 0, 0};
           
        /**
         * Swaps the current texture for one built from mBitmap and must run on the GL thread; a
         * null mBitmap leaves no texture at all.
         */
        private void loadGLTextureFromBitmap(GL10 gl) {
        	synchronized (mBitmapLock) {
        		// Delete previous texture
				if (mTextureId != -1) {
					gl.glDeleteTextures(1, new int[] {mTextureId}, 0);
				}
				 
				 if (mBitmap == null) {
					 // no texture: onDrawFrame hides the canvas with a transparent color
					 mTextureId = -1;
				 } else {
					 // Puts the colour back to opaque white after an earlier textureless frame set
					 // it to transparent black, so under GL's default modulate mode the texture is
					 // not darkened.
					 gl.glColor4f(mVisibleColor[0], mVisibleColor[1], mVisibleColor[2], mVisibleColor[3]);
					 
			         int[] textures = new int[1];
			         gl.glGenTextures(1, textures, 0); 
			         mTextureId = textures[0]; 
			           
			         gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId); 
			           
			         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR); 
			         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR); 
	
			         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT); 
			         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT); 
	
			         // Copies the bitmap's pixels into the bound texture at mip level 0; the
			         // Bitmap object itself stays owned by the buffer map, which recycles it
			         // later.
			         GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0); 
				 }
        	}
        }
       
		/**
		 * Called from the animation update thread, and with null from stopAnimationActual. It only
		 * records the bitmap; the upload waits for the next onDrawFrame.
		 */
		public void loadBitmap(Bitmap bitmap) {
			synchronized (mBitmapLock) {
				mShouldLoadBitmap = true;
				mBitmap = bitmap;
			}
		}
           
        @Override 
        public void onDrawFrame(GL10 gl) { 
	           gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); 
	           
	           gl.glLoadIdentity();                                  
	           gl.glTranslatef(0f, 0f, -0.1f); 
	           
	           gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);          
	           // Point to our vertex buffer
	           gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesBuffer); 
	            
	           // The flag is checked without the lock as a cheap test. The upload and the reset of
	           // the flag then run together under mBitmapLock, so a loadBitmap cannot slip in
	           // between them and be lost.
	           if (mShouldLoadBitmap) {
	        	   synchronized (mBitmapLock) {
			           loadGLTextureFromBitmap(gl);
			           mShouldLoadBitmap = false;
	        	   }
	           }
	           
	           // With a texture, texture coordinates are supplied; without one, the quad is drawn
	           // in transparent black, so no earlier frame stays visible.
	           if (mTextureId != -1 && mTextureBuffer != null) {
	        	   gl.glEnable(GL10.GL_TEXTURE_2D);            
	        	   // Enable the texture state
	        	   gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
	                   
	        	   gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer); 
	           } else {
	        	   gl.glColor4f(mInvisibleColor[0], mInvisibleColor[1], mInvisibleColor[2], mInvisibleColor[3]);
	           }
	           
	           // Draws the two triangles given by the six indices set in onSurfaceCreated.
	           gl.glDrawElements(GL10.GL_TRIANGLES, mNumOfIndices, GL10.GL_UNSIGNED_SHORT, mIndicesBuffer); 

	           gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); 
	           // Disables the texture coordinate array only in the case where it was enabled
	           // above.
	           if (mTextureId != -1 && mTextureBuffer != null) {
	        	   gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	           }
        } 

        @Override 
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        	// Resets the viewport and projection to the new size; the aspect ratio is width over
        	// height, so 1080 by 1920 gives 0.5625.
        	gl.glViewport(0, 0, width, height); 
        	gl.glMatrixMode(GL10.GL_PROJECTION); 
        	gl.glLoadIdentity(); 
        	GLU.gluPerspective(gl, 0.0f, ((float) width /(float) height), 0.1f, 1000.0f); 
        	gl.glMatrixMode(GL10.GL_MODELVIEW); 
        	gl.glLoadIdentity(); 
        } 
           
        @Override 
        public void onSurfaceCreated(GL10 gl, EGLConfig config) { 
        	// Clears to black with alpha 0.5; since initSurface made the surface translucent, the
        	// clear alpha affects what shows behind the view.
        	gl.glClearColor(0f, 0f, 0f, 0.5f); 
	    
	        gl.glShadeModel(GL10.GL_SMOOTH); 
	      
	        gl.glClearDepthf(1.0f);                                  
	        gl.glEnable(GL10.GL_DEPTH_TEST);                          
	        gl.glDepthFunc(GL10.GL_LEQUAL);                          
	        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); 
	      
	        gl.glEnable(GL10.GL_BLEND); 
	        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA); 
	        gl.glDisable(GL10.GL_BLEND); 

	        // create buffers and pointers
	        setIndices(new short[] {0, 1, 2, 1, 3, 2});
	        // Quad corners in the order bottom-left, bottom-right, top-left, top-right; the
	        // indices 0,1,2 and 1,3,2 split it into two triangles.
	        setVertices(new float[] {-1.0f, -1.0f, 0.0f,
					          	     1.0f, -1.0f, 0.0f,
					          	     -1.0f, 1.0f, 0.0f,
					          	     1.0f, 1.0f, 0.0f});
	        // t is 1 at the bottom corners and 0 at the top, so the bitmap's first row, which
	        // texImage2D places at t=0, appears at the top of the quad.
	        setTextureCoordinates(new float[] {0.0f, 1.0f,
							           	       1.0f, 1.0f,
							           	       0.0f, 0.0f,
							           	       1.0f, 0.0f});
        }
           
	    /**
	     * Geometry buffers, filled in onSurfaceCreated; mNumOfIndices stays -1 until then and
	     * gives the count used by glDrawElements.
	     */
	    private FloatBuffer mVerticesBuffer = null;
	    private ShortBuffer mIndicesBuffer = null;
	    private int mNumOfIndices = -1;
	          
	    /**
	     * Copies the array into a direct buffer in native byte order, as GL client arrays need, at
	     * 4 bytes per float. The position is reset to 0 so GL reads from the start; setIndices and
	     * setTextureCoordinates do the same, with 2 bytes per short for indices.
	     */
	    private void setVertices(float[] vertices) {
			ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			mVerticesBuffer = vbb.asFloatBuffer();
			mVerticesBuffer.put(vertices);
			mVerticesBuffer.position(0);
	    }
	
	    private void setIndices(short[] indices) {
			ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
			ibb.order(ByteOrder.nativeOrder());
			mIndicesBuffer = ibb.asShortBuffer();
			mIndicesBuffer.put(indices);
			mIndicesBuffer.position(0);
			mNumOfIndices = indices.length;
	    }
	      
	    private void setTextureCoordinates(float[] textureCoords) {
	        ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length * 4); 
	        byteBuf.order(ByteOrder.nativeOrder()); 
	        mTextureBuffer = byteBuf.asFloatBuffer(); 
	        mTextureBuffer.put(textureCoords); 
	        mTextureBuffer.position(0); 
	    } 
   }
	
	/**
	 * Callbacks are delivered on the main thread through MainThreadHandler.
	 */
	public interface FrameAnimationListener {
		void onAnimationStart();
   		void onAnimationEnd();
   	}
	
	/**
	 * Repeat count with which mLoopsRemaining is never counted down, so the animation loops until
	 * stopped.
	 */
	public static final int INFINITE = -1;
    private static final String TAG = "FrameAnimationView";
    /**
     * The two NOTIFY codes are passed on to the main thread unchanged; START and STOP are handled
     * on the notification thread.
     */
    private static final int MESSAGE_NOTIFY_ANIM_START = 0;
    private static final int MESSAGE_NOTIFY_ANIM_END = 1;
    private static final int MESSAGE_START_ANIM = 2;
    private static final int MESSAGE_STOP_ANIM = 3;
    /**
     * Largest number of decoded bitmaps kept in the sliding window; animations with at most this
     * many frames decode every frame up front and keep them all.
     */
    private static final int BUFFER_SIZE = 20;
    /**
     * Added to the requested duration in setAnimationRate, so asking for 66 ms gives a 56 ms timer
     * period; DEFAULT_FRAME_DURATION itself is used without this change.
     */
    private static final int FRAME_DURATION_CORRECTION = -10;
    public static final int DEFAULT_FRAME_DURATION = 66;
    private static final String DEFAULT_FRAME_POSTFIX = ".png";
    
    /**
     * Five-digit zero-padded index, so base "frame_" with index 7 gives "frame_00007.png".
     */
    public static final String DEFAULT_INDEX_FORMAT = "%05d";
	/**
	 * STOPPED goes to SCHEDULE_FOR_START on start, to RUNNING on the notification thread, to
	 * STOPPING on stop, and back to STOPPED in stopAnimationActual.
	 */
	private enum STATE {STOPPED, STOPPING, SCHEDULE_FOR_START, RUNNING};
	private STATE mAnimationState;
	private Object mAnimationStateLock;
    private int mFrameDuration;
    private int mRepeatCount;
    /**
     * Copy of mRepeatCount taken at start; AnimationTick lowers it each time playback wraps back
     * to frame 0.
     */
    private int mLoopsRemaining;
    private boolean mLoadFromAssets;
	/**
	 * Both of these flags must be true before the start message is sent.
	 */
	private boolean mIsAttached;
	private boolean mSurfaceCreated;
	private FrameAnimationListener mFrameAnimationListener;
	private ImageRenderer mRenderer;
	private AssetManager mAssetManager;
	private Looper mNotificationLooper;
	private NotificationHandler mNotificationHandler;
	private MainThreadHandler mMainThreadHandler;
	private Looper mAnimationUpdateLooper;
	private AnimationUpdateHandler mAnimationUpdateHandler;
	private Looper mAnimationBufferLooper;
	private AnimationBufferHandler mAnimationBufferHandler;
	private Timer mTimer;
	private int mNumFrames;
	/**
	 * Encoded bytes of each frame in play order; null means no usable frame set, and start refuses
	 * to run then.
	 */
	private List<byte[]> mFramesByteArray;
	private boolean mConstantFullBuffer;
	/**
	 * Decoded bitmaps keyed by frame index; created on each start, then recycled and dropped on
	 * stop.
	 */
	private ConcurrentHashMap<Integer, Bitmap> mBitmapsBuffer;

	public FrameAnimationView(Context context) {
		super(context);
		mFrameDuration = DEFAULT_FRAME_DURATION;
		mAnimationStateLock = new Object();
		mAnimationState = STATE.STOPPED;
		initSurface();
	}

	public FrameAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFrameDuration = DEFAULT_FRAME_DURATION;
		mAnimationStateLock = new Object();
		mAnimationState = STATE.STOPPED;
		initSurface();
	}
	
	/**
	 * Asks for 8-bit RGBA with no depth or stencil buffer on a translucent surface. The
	 * notification thread is created once per view, while the update and buffer threads are
	 * created on each start.
	 */
	private void initSurface() {
		getHolder().addCallback(this);
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mRenderer = new ImageRenderer();
		setRenderer(mRenderer);
		HandlerThread notificationThread = new HandlerThread("AnimNotification");
		notificationThread.start();
		mNotificationLooper = notificationThread.getLooper();
		mNotificationHandler = new NotificationHandler(mNotificationLooper);
		mMainThreadHandler = new MainThreadHandler(getContext().getMainLooper());
		mAssetManager = getResources().getAssets();
	}

	/**
	 * Quits the notification looper, then stops a running animation directly instead of by
	 * message, and drops the loaded frames.
	 */
	@Override
	protected void finalize() throws Throwable {
		getHolder().removeCallback(this);
		mNotificationLooper.quit();
		
		synchronized (mAnimationStateLock) {
			if (mAnimationState != STATE.STOPPED) {
				stopAnimationActual();
			}
		}
		
		clearAnimationFrames();
		
		super.finalize();
	}

	/**
	 * Returns false for a null or empty path, an IOException from the asset listing, a path that
	 * is not a directory, or any frame that fails to load.
	 */
	public boolean setAnimationFrames(String framesDirectory) {
    	boolean result = false;
    	
		if (framesDirectory != null && !framesDirectory.isEmpty()) {
    		if (mLoadFromAssets) {
    			try {
    				// Frames play in the order the listing returns.
    				result = setAnimationFrames(mAssetManager.list(framesDirectory), framesDirectory);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		} else {
    			File dir = new File(framesDirectory);
    			if (dir.isDirectory()) {
    				// File.list guarantees no order, so the frames are put in name order.
    				String[] fileNames = dir.list();
    				// dir.list gives null on an I/O error; the null is passed on and rejected by
    				// the two-argument overload.
    				if (fileNames != null)
    					Arrays.sort(fileNames);
    				result = setAnimationFrames(fileNames, framesDirectory);
    			}
    		}
    	}
		
		return result;
	}
	
	public boolean setAnimationFrames(String frameBaseName, int frameLastIndex) {
    	// Numbering starts at index 0.
    	return setAnimationFrames(frameBaseName, 0, frameLastIndex);
	}
	
	public boolean setAnimationFrames(String frameBaseName, int frameFirstIndex, int frameLastIndex) {
		return setAnimationFrames(frameBaseName, frameFirstIndex, frameLastIndex, DEFAULT_INDEX_FORMAT);
	}
	
    /**
     * Builds base + formatted index + ".png" for each index in the inclusive range, so base "a"
     * with range 3 to 5 gives a00003.png, a00004.png and a00005.png, each used as a full path.
     */
    public boolean setAnimationFrames(String frameBaseName, int frameFirstIndex, int frameLastIndex, String frameIndexFormat) {
    	boolean result = false;
    	if (frameBaseName != null && !frameBaseName.isEmpty() && frameFirstIndex <= frameLastIndex && frameIndexFormat != null && !frameIndexFormat.isEmpty()) {
    		int numFrames = frameLastIndex - frameFirstIndex + 1;
    		String[] fileNames = new String[numFrames];
    		
    		for (int i = 0; i < numFrames; i++) {
    			fileNames[i] = frameBaseName + String.format(frameIndexFormat, i + frameFirstIndex) + DEFAULT_FRAME_POSTFIX;
    		}
    		
    		result = setAnimationFrames(fileNames);
    	}
    	
    	return result;
    }
	
    /**
     * Loads every file fully into memory while holding the state lock, and only while STOPPED. The
     * list is replaced before loading, so one failing file leaves no usable frame set, not even
     * the earlier one.
     */
    public boolean setAnimationFrames(String[] fileNames) {
    	boolean result = false;
    	
    	synchronized (mAnimationStateLock) {
    		if (mAnimationState == STATE.STOPPED && fileNames != null && fileNames.length != 0) {
	    		mNumFrames = fileNames.length;
	    		// For example, 20 frames keeps the whole set decoded, while 21 uses the sliding
	    		// window.
	    		mConstantFullBuffer = mNumFrames <= BUFFER_SIZE;
	    		mFramesByteArray = new ArrayList<byte[]>(mNumFrames);
	    		
	    		for (int i = 0; i < mNumFrames; i++) {
	    			if (!loadFrameFile(fileNames[i])) {
	    				mFramesByteArray = null;
	    				return result;
	    			}
	    		}
	    		
	    		result = true;
		    }
    	}
    	
    	return result;
    }
    
    /**
     * Each path is basePath, a separator and the name, so "anim" with "f1.png" gives
     * "anim/f1.png".
     */
    public boolean setAnimationFrames(String[] fileNames, String basePath) {
    	boolean result = false;
    	
    	synchronized (mAnimationStateLock) {
    		if (mAnimationState == STATE.STOPPED && fileNames != null && fileNames.length != 0 && basePath != null) {
	    		mNumFrames = fileNames.length;
	    		mConstantFullBuffer = mNumFrames <= BUFFER_SIZE;
	    		mFramesByteArray = new ArrayList<byte[]>(mNumFrames);
	    		
	    		for (int i = 0; i < mNumFrames; i++) {
	    			if (!loadFrameFile(basePath + File.separator + fileNames[i])) {
	    				mFramesByteArray = null;
	    				return result;
	    			}
	    		}
	    		
	    		result = true;
	    	}
    	}
    	
    	return result;
    }
    
    /**
     * Has no effect unless the animation is STOPPED.
     */
    public void clearAnimationFrames() {
    	synchronized (mAnimationStateLock) {
    		if (mAnimationState == STATE.STOPPED) {
		       mNumFrames = 0;
		       mFramesByteArray = null;
    		}
	    }
    }
    
    /**
     * Reads a whole file into a byte array sized from its length and appends it to
     * mFramesByteArray. For assets, openFd only supplies the length, and it throws for compressed
     * assets, which then count as failed frames; any exception gives false.
     */
    private boolean loadFrameFile(String fileName) {
    	boolean result = false;
    	InputStream stream = null;
    	try {
    	   int length;
    	   
    	   if (mLoadFromAssets) {
    		   AssetFileDescriptor fd = mAssetManager.openFd(fileName);
    		   length = (int)fd.getLength();
    		   fd.close();
    		   stream = mAssetManager.open(fileName);
    	   } else {
    		   File file = new File(fileName);
    		   length = (int)file.length();
    		   stream = new FileInputStream(file);
    	   }
    	   
    	   byte[] data = new byte[length];
    	   stream.read(data, 0, length);
    	   
    	   mFramesByteArray.add(data);
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		return result;
    	} finally {
    		if (stream != null) {
    			try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	result = true;
    
    	return result;
    }
    
    /**
     * Affects later setAnimationFrames and loadFrameFile calls; it is not guarded by the state
     * lock.
     */
    public void setLoadFromAssets(boolean enable) {
    	mLoadFromAssets = enable;
    }
    
    public void setAnimationRate(int frameDuration) {
    	synchronized (mAnimationStateLock) {
    		if (mAnimationState == STATE.STOPPED) {
    			mFrameDuration = frameDuration + FRAME_DURATION_CORRECTION;
    		}
    	}
    }
    
	public void setFrameAnimationListener(FrameAnimationListener frameAnimationListener) {
		mFrameAnimationListener = frameAnimationListener;
	}
    
	/**
	 * Accepts 0 or more, or INFINITE; a count of n plays the sequence n+1 times, so 0 plays it
	 * once.
	 */
	public void setRepeatCount(int repeatCount) {
		synchronized (mAnimationStateLock) {
    		if (mAnimationState == STATE.STOPPED && (repeatCount >= 0 || repeatCount == INFINITE)) {
    			mRepeatCount = repeatCount;
    		}
		}
	}
	
	/**
	 * Needs loaded frames and the STOPPED state. Until the view is attached and has a surface, the
	 * state stays SCHEDULE_FOR_START, and surfaceCreated or onAttachedToWindow sends the start
	 * message later.
	 */
	public void start() {
    	synchronized (mAnimationStateLock) {
	    	if (mFramesByteArray != null && mAnimationState == STATE.STOPPED) {
	    		mLoopsRemaining = mRepeatCount;
	    		mAnimationState = STATE.SCHEDULE_FOR_START;
	    		
	    		if (mIsAttached && mSurfaceCreated) {
	    			startAnimationInner();
	    		}
	    	}
    	}
    }
    
    /**
     * Marks the state STOPPING and posts the teardown to the notification thread; further calls
     * while stopping do nothing.
     */
    public void stop() {
    	synchronized (mAnimationStateLock) {
	    	if (mAnimationState != STATE.STOPPED && mAnimationState != STATE.STOPPING) {
	    		mAnimationState = STATE.STOPPING;
	    		stopAnimationInner();
	    	}
    	}
    }
	
	private void stopAnimationInner() {
		mNotificationHandler.sendEmptyMessage(MESSAGE_STOP_ANIM);
	}
	
	private void startAnimationInner() {
		mNotificationHandler.sendEmptyMessage(MESSAGE_START_ANIM);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		synchronized (mAnimationStateLock) {
			mSurfaceCreated = true;
			// Each of the two triggers checks the other's condition, so whichever happens last
			// starts a pending animation.
			if (mIsAttached && mAnimationState == STATE.SCHEDULE_FOR_START) {
				startAnimationInner();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		// After this the state goes to STOPPED, so a new surface does not restart playback on its
		// own.
		stop();
		mSurfaceCreated = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		synchronized (mAnimationStateLock) {
			mIsAttached = true;

			if (mSurfaceCreated && mAnimationState == STATE.SCHEDULE_FOR_START) {
				startAnimationInner();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
		mIsAttached = false;
	}
	
	/**
	 * Runs on its own thread and handles start and stop one at a time, in the order they were
	 * posted.
	 */
	private class NotificationHandler extends Handler {
		public NotificationHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "NotificationHandler: " + msg);
			
    		switch (msg.what) {
    		case MESSAGE_STOP_ANIM:
    			synchronized (mAnimationStateLock) {
		    		// A stop that arrives after an earlier stop has finished does nothing and
		    		// sends no end notification.
		    		if (mAnimationState != STATE.STOPPED) {
		    			stopAnimationActual();
		    			mNotificationHandler.sendEmptyMessage(MESSAGE_NOTIFY_ANIM_END);
		    		}
    			}
    			break;
    			
    		case MESSAGE_START_ANIM:
    			synchronized (mAnimationStateLock) {
    				mBitmapsBuffer = new ConcurrentHashMap<Integer, Bitmap>(BUFFER_SIZE + 2);
    				
    				// Fresh threads on every start; stopAnimationActual quits and joins them.
    				HandlerThread updateThread = new HandlerThread("AnimationUpdate", Process.THREAD_PRIORITY_MORE_FAVORABLE);
    				HandlerThread bufferThread = new HandlerThread("AnimationBuffer", Process.THREAD_PRIORITY_MORE_FAVORABLE); 
    				
    				updateThread.start();
    				bufferThread.start();
    				
    				mAnimationUpdateLooper = updateThread.getLooper();
    				mAnimationUpdateHandler = new AnimationUpdateHandler(mAnimationUpdateLooper);
    				
    				mAnimationBufferLooper = bufferThread.getLooper();
    				mAnimationBufferHandler = new AnimationBufferHandler(mAnimationBufferLooper);
    				
    				// The first frames are decoded right here, before the timer starts: 50 frames
    				// decodes 0 to 19, while 8 frames decodes all 8.
    				int initialBuffer;
	    			if (mConstantFullBuffer) {
	    				initialBuffer = mNumFrames;
	    			} else {
	    				initialBuffer = BUFFER_SIZE;
	    			}
	    			
	    			for (int i = 0; i < initialBuffer; i++) {
	    				mAnimationBufferHandler.decodeImage(i);
	    			}
	    			
	    			System.gc();
	    			
	    			// Daemon timer with its first tick at once; schedule keeps a fixed delay of
	    			// mFrameDuration between runs.
	    			mTimer = new Timer(true);
		    		mTimer.schedule(new AnimationTick(), 0, mFrameDuration);
		    		
    				mNotificationHandler.sendEmptyMessage(MESSAGE_NOTIFY_ANIM_START);
		    		// RUNNING is set while the lock is still held, so a stop posted meanwhile sees
		    		// it.
		    		mAnimationState = STATE.RUNNING;
    			}
	    		break;
	    		
    		case MESSAGE_NOTIFY_ANIM_START:
    		case MESSAGE_NOTIFY_ANIM_END:
	    		mMainThreadHandler.sendEmptyMessage(msg.what);
	    		break;
    		}
		}
	}
	
	private class MainThreadHandler extends Handler {
		public MainThreadHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "MainThreadHandler: " + msg);
			
    		switch (msg.what) {
    		case MESSAGE_NOTIFY_ANIM_START:
    			if (mFrameAnimationListener != null) {
    				mFrameAnimationListener.onAnimationStart();
    			}
	    		break;
	    		
    		case MESSAGE_NOTIFY_ANIM_END:
	    		if (mFrameAnimationListener != null) {
    				mFrameAnimationListener.onAnimationEnd();
    			}
	    		break;
    		}
		}
	}
    
	/**
	 * Runs on the update thread, where msg.what is the frame index. A frame that is not yet
	 * decoded is skipped, leaving the previous image on screen. In window mode the previously
	 * shown frame is then removed; on the first message prevImageId is -1 and nothing is removed.
	 */
	private class AnimationUpdateHandler extends Handler {
		private int prevImageId = -1;

		public AnimationUpdateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Bitmap b = mBitmapsBuffer.get(msg.what);
			if (b != null) {
				mRenderer.loadBitmap(b);
    		}

			if (!mConstantFullBuffer) {
				Message removeMsg = mAnimationBufferHandler.obtainMessage(AnimationBufferHandler.MSG_REMOVE, prevImageId, 0);
	    		mAnimationBufferHandler.sendMessage(removeMsg);
			}

 			prevImageId = msg.what;
		}
	}	
	
	/**
	 * Decodes and removes bitmaps on the buffer thread; decodeImage is also called directly on the
	 * notification thread for the first frames, and removed bitmaps are recycled.
	 */
	private class AnimationBufferHandler extends Handler {
		public static final int MSG_INSERT = 0;
		public static final int MSG_REMOVE = 1;
		
		public AnimationBufferHandler(Looper looper) {
			super(looper);
		}
		
		public void decodeImage(int imageId) {
			byte[] imageByteArray = mFramesByteArray.get(imageId);
			mBitmapsBuffer.put(imageId, BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length));
		}
		
		public void removeImage(int imageId) {
			Bitmap prevBitmap = mBitmapsBuffer.remove(imageId);
    		if (prevBitmap != null) {
    			prevBitmap.recycle();
    		}
		}
		
		@Override
		public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case MSG_INSERT:
    			decodeImage(msg.arg1);
    			break;
    			
    		case MSG_REMOVE:
    			removeImage(msg.arg1);
    			break;
    		}
		}
	}
	
	/**
	 * Runs on the Timer thread. With 3 frames and a repeat count of 1, it sends 0,1,2, wraps and
	 * lowers the count to 0, sends 0,1,2 again, then wraps and calls stop in the same run.
	 */
	private class AnimationTick extends TimerTask {
		private int imageId = 0;

		@Override
		public void run() {
			int curImageId = imageId;
			// Snapshot taken before any countdown, so the look-ahead below still knows whether
			// this is the last pass.
			int curLoopsRemaining = mLoopsRemaining;
			
    		mAnimationUpdateHandler.sendEmptyMessage(imageId);
    		imageId++;
    		imageId %= mNumFrames;
    		if (imageId == 0) {
    			if (mLoopsRemaining == 0) {
    				stop();
    				return;
    			}
    			if (mLoopsRemaining != INFINITE) {
    				mLoopsRemaining--;
    			}
    		}
    		
    		if (!mConstantFullBuffer) {
    			// With 50 frames, current frame 10 gives 30, which is always buffered; current 35
    			// gives 5, which wraps into the next pass and is buffered only if passes remain.
    			int nextBufferedImageId = (curImageId + BUFFER_SIZE) % mNumFrames;
        		// buffer the frame BUFFER_SIZE ahead, unless it wraps around
    			// into a next loop while this is the last loop
    			if (nextBufferedImageId > curImageId || (nextBufferedImageId < curImageId && curLoopsRemaining != 0)) {
    				Message msg = mAnimationBufferHandler.obtainMessage(AnimationBufferHandler.MSG_INSERT, nextBufferedImageId, 0);
    				mAnimationBufferHandler.sendMessage(msg);
        		}
    		}
		}
	}
	
	/**
	 * Both callers hold the state lock. The timer is cancelled first so no new ticks arrive, and
	 * both threads are joined before the bitmaps are recycled, so no handler is still reading or
	 * filling the map while it is emptied.
	 */
	private void stopAnimationActual() {
		mAnimationState = STATE.STOPPED;
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		if (mAnimationUpdateLooper != null) {
			quitAndJoin(mAnimationUpdateLooper);
			mAnimationUpdateLooper = null;
		}
		
		if (mAnimationBufferLooper != null) {
			quitAndJoin(mAnimationBufferLooper);
			mAnimationBufferLooper = null;
		}
		
		// Null makes the next draw delete the texture and draw transparent.
		mRenderer.loadBitmap(null);
		
		if (mBitmapsBuffer != null) {
			for (Bitmap bitmap : mBitmapsBuffer.values()) {
				bitmap.recycle();
			}
			mBitmapsBuffer.clear();
			mBitmapsBuffer = null;
		}
	}
	
	/**
	 * quit drops pending messages and join waits for the thread to end; if interrupted, it
	 * restores the interrupt flag and returns without waiting.
	 */
	private static void quitAndJoin(Looper looper) {
		Thread thread = looper.getThread();
		looper.quit();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
