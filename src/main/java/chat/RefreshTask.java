/*
 * Timer task that advances the game state by calling GameCore.tick on each run.
 */
package chat;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {

	public final void run() {
		  
			GameCore.tick();
			 
	}

}
