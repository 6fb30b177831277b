/*
 * Records microphone audio to a temporary AMR file and plays byte buffers back through a second
 * temporary file, reporting each outcome to one MediaManageListener. Both paths are fixed at
 * construction: on external storage when it is mounted, in the app cache otherwise, and left empty
 * without a Context. stopRecord reads the finished recording into memory and hands it to the
 * listener, so it follows startRecord. Each playMediaBuffer replaces the previous player and
 * applies the stored volume to the new one.
 */
package com.cyrelio.Utils.MediaPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaManager
{
	/**
	 * May be null; every send helper checks it, so without a listener outcomes are just not
	 * reported.
	 */
	private MediaManageListener listener = null;
	private MediaPlayer media_player 	= null;
	private MediaRecorder recorder		= null;

	private String rec_file_path	= "";
	private String play_file_path	= "";
	private byte[] audio_data		= new byte[0];
	
	private int mLeftVol			=	1;
	private int mRightVol			=	1;
	/**
	 * Its null-ness decides whether initFileName fills the paths and whether startRecord proceeds.
	 */
	Context context = null;
	
	/**
	 * With no Context the paths stay empty, so startRecord fails at once and playMediaBuffer
	 * returns false.
	 */
	public MediaManager()
    {
		initFileName();
	}
	
    public MediaManager(Context aContext, MediaManageListener rec_listener)
	{
		listener	= rec_listener;
		context 	= aContext;
		initFileName();
	}

    
	private void initFileName()
	{
	    if(context != null)
	    {
	        String ext_state = Environment.getExternalStorageState();
	        
	        String szRecFileName = "dmy_temp_rec_file.tmp";
	        String szPlayFileName = "dmy_temp_play_file.tmp";
	        
	        // Only the mounted state counts as usable external storage; any other state, read-only
	        // included, falls back to the cache directory.
	        if(ext_state.equals(Environment.MEDIA_MOUNTED))
	        {
	            rec_file_path 	= Environment.getExternalStorageDirectory() + "/" + szRecFileName;
	            play_file_path 	= Environment.getExternalStorageDirectory() + "/" + szPlayFileName;
	        }
	        else
	        {
	            rec_file_path 	= context.getCacheDir() + "/" + szRecFileName;
	            play_file_path 	= context.getCacheDir() + "/" + szPlayFileName;
	        }    
	    }
	    
	}
	
	/**
			녹음 파일의 오픈
			@return	녹음 성공 여부
	*/
	public boolean startRecord()
	{
		boolean result 	= false;
		
		if(context == null)
		{
			sendRecFailMessage("Context not set");
		}
		else
		{
			// A recorder left from an earlier startRecord without stopRecord is released here
			// rather than reused.
			if(recorder != null)
			{
				recorder.release();
				recorder = null;
			}

			try
			{
				File rec_file = new File(rec_file_path);
				
				// Deleting and recreating gives each recording an empty file, so stopRecord never
				// reads leftovers from an earlier take.
				if(rec_file.exists())
				{
					rec_file.delete();
				}
				
				rec_file.createNewFile();
				
				recorder = new MediaRecorder();
				
				// MediaRecorder needs this order: source, format, then output file and encoder, then
				// prepare before start, or it throws IllegalStateException.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setOutputFile(rec_file_path);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.prepare();
				// Errors after start arrive asynchronously here and reach the listener as
				// onRecFailed, separate from this method's return value.
				recorder.setOnErrorListener(error_listener);
				recorder.start();
				
				result = true;
			}
			catch(IOException e)
			{
				sendRecFailMessage(e.getMessage());
			}
		}
		
		return result;
	}

	/**
			녹음 파일의 클로즈.
			@return	녹음 성공 여부
	*/
	public boolean stopRecord()
	{
		boolean result	= false;

		try
		{
			// With no recording running, recorder is null and the resulting exception lands in the
			// catch below, reported as a failure.
			recorder.stop();
			recorder.release();
			recorder = null;
			
			File file = new File(rec_file_path);
			
			// File.length() is 0 both for a missing file and an empty one, so either case reports
			// "No data".
			if (file == null || file.length() == 0)
			{
				sendRecFailMessage("No data");
			}
			else
			{
				// The whole recording is held in one array, so its size must fit in an int.
				int file_size = (int)file.length();
					
				Log.d("Chat", "Media data accepted. Size : "+file_size+ " bytes");
				
				byte[] audioBuffer = new byte[file_size];
				FileInputStream fiStream = new FileInputStream(rec_file_path);
				
				fiStream.read(audioBuffer);
				fiStream.close();
				
				sendRecSuccessMessage(audioBuffer);
				
				result = true;
			}
		}
		catch(Exception ex)
		{
			sendRecFailMessage(ex.getMessage());
		}

		return result;
	}
	
	private void sendRecSuccessMessage(byte[] audio_data)
	{
		if(listener != null)
		{
			listener.onRecFinished(audio_data);
		}
	}

	private void sendRecFailMessage(String message)
	{
		if(listener != null)
		{
			listener.onRecFailed(message);
		}
	}

	private MediaRecorder.OnErrorListener error_listener = new MediaRecorder.OnErrorListener()
	{
		public void onError(MediaRecorder mr, int what, int extra)
		{
			// what and extra are passed through as raw numbers in the message text.
			MediaManager.this.sendRecFailMessage(
					"Error occurred while recording. Error code is "+what+". Extra code is "+extra+".");
		}
	};

	/**
			재생을 시작한다.
			@param	mediaData	재생하고자 하는 Audio 데이터
	*/
	public boolean playMediaBuffer(byte[] mediaData)
	{
		boolean result = false;
		
		// An empty path (no Context) or an empty buffer skips playback and returns false without a
		// callback.
		if (play_file_path!=null && !play_file_path.equals("")
			&& mediaData!=null && mediaData.length!=0)
		{
			try
			{
				File media_file = new File(play_file_path);
				
				if(media_file.exists())
				{
					media_file.delete();
				}
				
				media_file.createNewFile();
				
				// MediaPlayer is given a file path, so the buffer is first written out in full to
				// the play file.
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(media_file));
				bos.write(mediaData);
				bos.flush();
				bos.close();
				
				// Stop a clip still playing before the new player starts, so two clips never sound
				// at once, and release the old player.
				if(media_player != null && media_player.isPlaying())
				{
					media_player.stop();
				}
				if(media_player != null)
				{
					media_player.release();
				}
				
				media_player = new MediaPlayer();

				// The int volumes are widened to floats; the default 1 means full volume.
				media_player.setVolume(mLeftVol, mRightVol);
				media_player.setDataSource(play_file_path);
				media_player.setOnErrorListener(play_errorListener);
				media_player.setOnCompletionListener(play_finishListener);
				// prepare is synchronous, so a bad buffer throws here and the method returns
				// false.
				media_player.prepare();
				
				media_player.start();

				sendPlayStartMessage();
				
				result = true;
			}
			catch(Exception ex)
			{
				// Failures here only print a stack trace; the listener hears nothing and the
				// caller sees false.
				ex.printStackTrace();
			}
		}
		
		return result;
	}

	/**
			재생을 일시 중단한다.
	*/
	public void pausePlaying()
	{
		if(media_player != null && media_player.isPlaying())
		{
			media_player.pause();
		}
		
		// The pause callback is sent even when nothing was playing.
		sendPauseMessage();
	}

	/**
			재생을 멈춘다. 다시 재생하면 처음부터 재생된다.
	*/
	public void stopPlaying()
	{
		// A stopped player can't be restarted; the next playMediaBuffer builds a new one.
		if(media_player != null && media_player.isPlaying())
		{
			media_player.stop();
		}
		
		// As with pause, the stop callback is sent whether or not anything was playing.
		sendStopMessage();
	}

	public boolean isPlaying()
	{
		return (media_player == null) ? false : media_player.isPlaying();
	}

	private MediaPlayer.OnInfoListener play_infoListener = new MediaPlayer.OnInfoListener()
	{
		public boolean onInfo(MediaPlayer mp, int what, int extra)
		{
			// nothing to do

			return false;
		}
	};
	
	private MediaPlayer.OnErrorListener play_errorListener = new MediaPlayer.OnErrorListener()
	{
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			MediaManager.this.sendPlayFailMessage(
				"Error occurred while playing. Error code : "+what+". Extra code : "+extra+".");
			
			// Returning false makes MediaPlayer also invoke the completion listener, so an error
			// yields onPlayFailed followed by onPlayCompleted.
			return false;
		}
	};
	
	private MediaPlayer.OnCompletionListener play_finishListener  = new MediaPlayer.OnCompletionListener()
	{
		public void onCompletion(MediaPlayer mp)
		{
			// Fires when a clip reaches its end, and also after a playback error because
			// play_errorListener returns false.
			MediaManager.this.sendPlaySuccessMessage();
		}
	};

	private void sendPlaySuccessMessage()
	{
		if(listener != null)
		{
			listener.onPlayCompleted();
		}
	}

	private void sendPlayFailMessage(String message)
	{
		if(listener != null)
		{
			listener.onPlayFailed(message);
		}
	}
	
	private void sendPlayStartMessage()
	{
		if(listener != null)
		{
			listener.onPlayStarted();
		}
	}
	
	private void sendPauseMessage()
	{
		if(listener != null)
		{
			listener.onPlayPaused();
		}
	}
	
	private void sendStopMessage()
	{
		if(listener != null)
		{
			listener.onPlayStopped();
		}
	}
	
	private void sendOutOfMemoryMessage(String message)
	{
		if(listener != null)
		{
			listener.onOutOfMemoryOccurred(message);
		}
	}
	
	/**
	 * Only stored (full volume, 1, until it is called). It takes effect at the next
	 * playMediaBuffer, where each int is passed to MediaPlayer.setVolume as a float.
	 */
	public void setVolume(int nLeft, int nRight)
	{
		mLeftVol = nLeft;
		mRightVol = nRight;
	}
}
