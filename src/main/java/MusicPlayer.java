/*
 * Keeps one MIDI player for background music, swaps it by track number in setTrack, and reacts to
 * its events in playerUpdate to restart or stop it. A static state records intent: PLAY while
 * music should run, STOP after stop, UNAVAILABLE when stopping failed, and -10 after a start error
 * or device loss. The -10 state marks playback to resume with the saved loop count on the next
 * DEVICE_AVAILABLE event. Every player built by createPlayer registers this singleton as its
 * listener.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {

	private static MusicPlayer mInstance = null;
	private static Player player = null;
	public static VolumeControl volumeControl = null;
	/**
	 * Volume step: playLooped sets the level to volume*20, so 3 gives 60 and 0 gives silence.
	 */
	public static short volume = 3;
	private static int state;
	private static final int UNAVAILABLE=-1;
	private static final int PLAY=1;
	private static final int STOP=0;
	/**
	 * Matches the value Player.getState returns for a started player.
	 */
	private static final int STARTED=400;
	private static int savedState = -1;
	private static int loopCount = 0;
	public static short retryCount =0;
	/**
	 * 播放器单例模式
	 */
	public static MusicPlayer getInstance() {
		if (mInstance == null)
			mInstance = new MusicPlayer();
		return mInstance;
		
	}
	
	/**
	 * Realizes and prefetches the player so a later start has less to wait for. If creating the
	 * player fails, null is returned; if a later step throws, the player already created is
	 * returned as it stands.
	 */
	public final Player createPlayer(int type, String fileName) {
		Player p = null;
		try {
			p = Manager.createPlayer(GameCanvas.openResource((new 	String()).getClass(),fileName),"audio/midi");
			p.realize();
			p.prefetch();
			p.addPlayerListener(this);
		}
		catch(Exception e ){
		String tmp_s = "";
		e.toString();
		tmp_s = (new StringBuffer()).append("").append(fileName).toString();
		e.printStackTrace();
		}
		return p;
	}
	
	private  static void playLooped(int times) {
		// Playback starts only while the game is visible, running and has sound on, and TileMap is
		// in mode 0. Otherwise the call does nothing and leaves state unchanged.
		if(!Game.instance.visible||!Game.instance.soundEnabled||!Game.instance.running||TileMap.getInstance().mode != 0) return;
		try {
			if(player== null) return;
			if(player.getState() == STARTED) return; 
			// stop clears state and loopCount, so both are set again after it.
			stop();
			state=PLAY;
			loopCount=times;
			volumeControl = (VolumeControl) ((Controllable) player)
						.getControl("VolumeControl"); 
			volumeControl.setLevel(volume * 20);
			player.setLoopCount(times);
			player.start();
			// 播放出错

		} catch (MediaException e) {
			state = -10;
			e.toString();
			e.printStackTrace();
			return;
		}
	}

	public static void stop() {
		
		state=STOP;
		savedState=-1;
		loopCount=0;
		try {
			if (player != null) {
				player.stop();
			}

		} catch (MediaException e) {
			state = UNAVAILABLE;
			
			e.printStackTrace();
			return;
		}
	}
	
	public final void playerUpdate(Player mplayer, String event, Object eventData)
    {try{
    	// Turning sound off stops playback. While Game.endImage is still null, any event stops
    	// playback and is otherwise ignored.
    	if(!Game.instance.soundEnabled){
		stop();return;}
    	else if(Game.endImage == null){
    		if(state != STOP) {stop();}
    		return;
    	}
       
    	// DEVICE_AVAILABLE resumes music that was playing (PLAY) or cut off by an error (-10); in
    	// state UNAVAILABLE it stops instead.
    	if(event == PlayerListener.DEVICE_AVAILABLE){
    		if(state==PLAY){
    			playLooped(loopCount);
    			return;
    		}
    		if(state == UNAVAILABLE){
    			stop(); return;
    		}
		if(state == -10) { 
    			if(Game.getState()==7){
    				if(Game.instance.soundEnabled) {
    	    			playLooped(loopCount);
    	    			return;
    	    			}
    	    			else stop();return;
    			}
    			else {
    				playLooped(loopCount);
    				return;
    			}
    		}
    	}
    	else if( event == PlayerListener.DEVICE_UNAVAILABLE || event == PlayerListener.ERROR){
    		if(state == UNAVAILABLE) {
    			stop(); return;
    		}
    		// Device loss or an error during playback keeps savedState and loopCount across stop
    		// and marks state -10. The next DEVICE_AVAILABLE then resumes with the same loop
    		// count.
    		if (state!= STOP) {
    			int temp_restore = savedState;
    			int temp_loop = loopCount;
    			stop();
    			state= -10;
    			savedState = temp_restore;
    			loopCount = temp_loop;
    		return;
    		}
    	}
	return;
    	}
     catch(Exception exception)
        { exception.printStackTrace();
    }
	return;
    }
	private static int currentTrack=-1;
	public final void setTrack(short track) {
		// Only a changed track closes the old player and builds a new one; an unlisted track
		// number leaves player null.
		if(currentTrack!=track){
			currentTrack=track;
			if (player != null) {
				try {
					player.stop();
				} catch(java.lang.IllegalStateException e) {
					e.printStackTrace();
				} catch (MediaException e) {
					e.printStackTrace();
				}
				player.close();
			}
			player = null;
			switch (track) {
			case 7:case 8:
			case 9:case 0:
			case 17: case 13:
			case 14: case 15: case 22:
			case 23:case 24:case 25:case 26:case 27:
				player = createPlayer(1, "/city_KuangDong.MID");
				break;
			case 1: case 2: case 3: case 4: case 29: case 30: case 21: case 18: case 19: case 20:
			player = createPlayer(1, "/city_YueJiaZhen.MID");
			break;
			case 11: player = createPlayer(1, "/city_KunLun.MID");
			break;
			case 10: player = createPlayer(1, "/city_JingCheng.MID");
			break;
			case 99: player = createPlayer(1, "/menu.MID");
			break;
			case 88: player = createPlayer(1, "/end_1.MID");
			break;
			case 5: case 6: player = createPlayer(1, "/city_QingYun.MID");
			break;
			case 100: player = createPlayer(1, "/fire.MID");
			break;
			default: break;
			}
		}
		// Only calls made once retryCount is above 3 start playback. The first four calls just
		// count up; later calls play the current player with loop count -1, looping without end.
		if(retryCount<=3) {retryCount++;	return;}
		
		playLooped(-1);
		return;
	}

}
