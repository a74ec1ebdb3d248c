/*
 * Splash canvas that draws a centred logo and slides a box image from the top-right corner toward
 * the bottom-left, driven by its own thread started in the constructor. The first loop advances
 * frame once per step for about two seconds in total, then a second loop toggles the blinking site
 * text every 300 ms. Both loops end when stop is called, which any key press does.
 */
package chat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends BaseCanvas implements Runnable {
	  
	Image logoImage;
	Image boxImage;
	int frame = 0;
	boolean blink;
	boolean stopped;

	public SplashCanvas() {
		
		stopped = false;
		logoImage = loadImage("/u/images/MainPic.png");
		boxImage = loadImage("/u/images/bbox.png");
		 
		new Thread(this).start();

	}

	/**
	 * Ends both loops of run and hands the display back through GameMidlet.refreshDisplay.
	 */
	public final void stop() {
		stopped = true;
		GameMidlet.refreshDisplay();
     logoImage=null; 
	}

	protected final void keyPressed(int keyCode) {
		stop();
	}

	public final void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(defaultFont); 
		if (logoImage != null) {
				g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		// y grows in proportion to frame, so the box reaches the bottom as its x reaches the left
		// edge.
		if(boxImage!=null&&frame<screenWidth-1){
			g.drawImage(boxImage, screenWidth -frame , frame*screenHeight/screenWidth, Graphics.HCENTER | Graphics.VCENTER);
		}
		 
		g.setColor(225, 0, 125);

		
		if (blink) {
		g.drawString("    chatsite.example", screenWidth/2, 2, Graphics.TOP | Graphics.HCENTER);
		}

		// Draw "Press any key to continue"           
		g.setColor(255, 0, 255);
		g.drawString("按任意键继续", screenWidth / 2, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final void run() {
		while (!stopped && frame < screenWidth) {
			try {

				// The site text shows for 15 frames and then hides for 15.
				blink = frame % 30 < 15;
				// Each step sleeps 2000/screenWidth ms, e.g. 176 pixels wide gives 11 ms per frame
				// and 1936 ms for the whole slide.
				Thread.sleep(2000 / screenWidth );
				repaint();
				serviceRepaints();
			} catch (Exception e) {
			}
			frame++;
		}
		while (!stopped) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			blink = !blink;
			repaint();
			serviceRepaints();
		}
	}

}
