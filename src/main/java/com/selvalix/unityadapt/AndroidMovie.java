/*
 * Plays a video from the app's assets into an OpenGL external (OES) texture, so a renderer can
 * sample the decoded frames. Create builds a MediaPlayer, generates and configures the texture,
 * and wraps it in a SurfaceTexture and Surface. It also registers a native window for that Surface
 * through CallbackAdapt and stores the instance in a static pool whose index is its ID. The frame
 * callback only raises a flag, and UpdateImage must then run on the GL thread to pull in the
 * newest frame. Releasing returns the ID to a free list for reuse.
 */
package com.selvalix.unityadapt;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class AndroidMovie implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener
		, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, OnFrameAvailableListener {

	SurfaceTexture mSurfaceTexture;
	MediaPlayer mMediaPlayer;
	Surface  mSurface;
	/**
	 * Playback position in milliseconds, saved by Pause. Play and onPrepared treat a positive
	 * value as a request to resume by seeking. Stop and onCompletion reset it to 0.
	 */
	int mPosition = 0;

	
	public int ID;
	int[] TextureID = new int[1];
	int bindTextureID = 0;
	/**
	 * Set by onFrameAvailable, which may run on another thread, and cleared by UpdateImage. It is
	 * volatile so each side sees the other's change.
	 */
	volatile boolean HasNewData = false;
	public int NativeWindowID = -1;



	/**
	 * The index in this vector is the movie ID. Released slots are set to null rather than
	 * removed, so the other IDs keep pointing at their movies.
	 */
	static Vector<AndroidMovie> ms_AndroidMoviePool = new Vector<AndroidMovie>();
	/**
	 * IDs of null slots in the pool. Create uses this list as a stack, so the most recently freed
	 * ID is reused first.
	 */
	static Vector<Integer> ms_AndroidMovieEmptyPool = new Vector<Integer>();

	public SurfaceTexture GetTexture()
	{
		return mSurfaceTexture;
	}
	
	public int GetTextureID()
	{
		return TextureID[0];
	}

	/**
	 * Detaches the player before releasing the old Surface and SurfaceTexture, so the player never
	 * writes to a released surface. It then wraps the given texture name and reattaches. The
	 * previous GL texture and native window are left untouched.
	 */
	public void SetTexture(int nTextureID)
	{
		mMediaPlayer.setSurface(null);
		if (mSurface != null)
		{
			mSurface.release();
		}
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
		}

		TextureID[0] = nTextureID;
		mSurfaceTexture = new SurfaceTexture(TextureID[0]);
		mSurface = new Surface(mSurfaceTexture);
		mMediaPlayer.setSurface(mSurface);
		mSurfaceTexture.setOnFrameAvailableListener(this);
	}
	
	
	/**
	 * After Pause (mPosition > 0) the player is stopped, because prepareAsync is only allowed from
	 * the initialized or stopped state. onPrepared then seeks back and starts.
	 */
	public void Play()
	{		
		if (mPosition > 0)
			mMediaPlayer.stop();
		mMediaPlayer.prepareAsync();
	}

	public void SetLooping(boolean Loop)
	{
		mMediaPlayer.setLooping(Loop);
	}
	
	public boolean IsPlaying()
	{
		return mMediaPlayer.isPlaying();
	}
	
	public void Pause()
	{
		mMediaPlayer.pause();
		mPosition = mMediaPlayer.getCurrentPosition();
	}


	/**
	 * Must run on the thread whose GL context owns TextureID, since updateTexImage latches the
	 * latest frame into that texture. It does nothing until a new frame has arrived.
	 */
	public void UpdateImage()
	{
		if(mSurfaceTexture == null)
		{
			Log.e("movie", "surface texture is null!");
			return;
		}
		if( !HasNewData )
			return;
		mSurfaceTexture.updateTexImage();
		HasNewData = false;
	}
	
	public void Stop()
	{
		mMediaPlayer.stop();
		mPosition = 0;
	}
	
	/**
	 * Order matters here. The player stops writing first, then the Surface, its native window and
	 * the SurfaceTexture go away. The GL texture is deleted last, which needs the current GL
	 * context.
	 */
	public void Release()
	{
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mSurface.release();
		CallbackAdapt.ReleaseNativeWindow(NativeWindowID);
		mSurfaceTexture.release();

		GLES20.glDeleteTextures(1, TextureID, 0);
		TextureID[0] = 0;

		mPosition = 0;
	}

	/**
	 * Clears the pool slot before releasing, so Get returns null for this ID and the next Create
	 * can reuse it.
	 */
	public static void Release(AndroidMovie movie)
	{
		movie.Stop();
		ms_AndroidMoviePool.setElementAt(null, movie.ID);
		ms_AndroidMovieEmptyPool.add(movie.ID);
		movie.Release();
	}

	public static void Release(int MovieID)
	{
		AndroidMovie movie = ms_AndroidMoviePool.elementAt(MovieID);
		movie.Stop();
		ms_AndroidMoviePool.setElementAt(null, MovieID);
		ms_AndroidMovieEmptyPool.add(MovieID);
		movie.Release();
	}


	/**
	 * Returns null for IDs past the end of the pool. A released ID within range also yields null,
	 * because its slot was cleared.
	 */
	public static AndroidMovie Get(int MovieID)
	{
		if( MovieID >= ms_AndroidMoviePool.size() )
			return null;
		return  ms_AndroidMoviePool.elementAt(MovieID);
	}

	/**
	 * Loops until GL_NO_ERROR so that every pending error flag is logged and cleared, not just the
	 * first.
	 */
	public static void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e("SurfaceTest", op + ": glError " + GLUtils.getEGLErrorString(error));
		}
	}
	/**
	 * Returns null and releases the player when the asset cannot be opened or set as the data
	 * source. In that case the instance never enters the pool.
	 */
	public static AndroidMovie Create(Activity currentActivity, String MoviePath)
	{
		
		AndroidMovie cur = new  AndroidMovie();
		
		cur.mMediaPlayer = new MediaPlayer();
		cur.mMediaPlayer.setOnPreparedListener(cur);		
		
		
		cur.mMediaPlayer.setOnVideoSizeChangedListener(cur);
		cur.mMediaPlayer.setOnCompletionListener(cur);
		cur.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);		
		Log.d("Movie","glGenTextures");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures (1, cur.TextureID, 0);
		checkGlError("Texture generate");

		// SurfaceTexture frames must be sampled through the external OES target, so binding and
		// parameters all use it.
		cur.bindTextureID = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		GLES20.glBindTexture(cur.bindTextureID, cur.TextureID[0]);
		checkGlError("Texture bind");

		GLES20.glTexParameterf(cur.bindTextureID, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GLES20.glTexParameterf(cur.bindTextureID, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameteri(cur.bindTextureID, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		GLES20.glTexParameteri(cur.bindTextureID, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);


		cur.mSurfaceTexture = new SurfaceTexture(cur.TextureID[0]);
		
        cur.mSurfaceTexture.setOnFrameAvailableListener(cur);

        cur.mSurface = new Surface(cur.mSurfaceTexture);

		// The returned ID is kept so that Release can free the native window through
		// CallbackAdapt.
		cur.NativeWindowID = CallbackAdapt.CreateNativeWindowFromSurface(cur.mSurface);

		cur.mMediaPlayer.setSurface(cur.mSurface);

		cur.mMediaPlayer.setOnBufferingUpdateListener(cur);
		
        AssetManager assetManager = currentActivity.getAssets();
		try 
		{
			AssetFileDescriptor afd = assetManager.openFd(MoviePath);
			// openFd gives a descriptor plus offset and length, because the asset lies inside the
			// package file. It only works for assets stored uncompressed.
			cur.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} catch (Exception e) {
			e.printStackTrace();
			cur.mMediaPlayer.release();
			return null;
		}

		// reuse a slot freed by Release, otherwise append
		if( ms_AndroidMovieEmptyPool.size() > 0 )
		{
			// Example: with pool [m0, null, null] and free list [1, 2], the new movie takes ID 2
			// and the free list becomes [1].
			int emptyIndex = ms_AndroidMovieEmptyPool.size()-1;
			cur.ID = ms_AndroidMovieEmptyPool.elementAt(emptyIndex);
			ms_AndroidMoviePool.setElementAt(cur, cur.ID);
			ms_AndroidMovieEmptyPool.removeElementAt(emptyIndex);
		}
		else
		{
			ms_AndroidMoviePool.add(cur);
			// Without free slots the ID is the new last index, so the third movie added gets ID 2.
			cur.ID = ms_AndroidMoviePool.size()-1;
		}
        return cur;
	}
	
	
	private AndroidMovie()
	{
		
	}


	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		mPosition = 0;	
	}

	/**
	 * Runs once prepareAsync finishes. It resumes from the saved position after Pause then Play,
	 * and otherwise starts from the beginning.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if(mPosition > 0)
		{
			mMediaPlayer.seekTo(mPosition);
		}
		Log.d("Movie", "Do Start");
		mMediaPlayer.start();
		
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int x, int y) {

		Log.d("Movie","nVideoSizeChanged x = "+x+",y = "+y);
		
	}

	

	/**
	 * The system calls this on an arbitrary thread. It only sets the flag, leaving the texture
	 * update to UpdateImage on the GL thread.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		Log.d("Movie","onFrameAvailable");
		HasNewData = true;
	}
	

}
