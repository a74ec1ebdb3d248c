/*
 * Entry point that keeps app-wide settings in static fields other classes read and write. On its
 * first startApp call it gets the Display, sets the proxy, socket, autodata and debug flags from
 * the MIDlet-Description property, and shows a SplashCanvas. Later calls only clear the paused
 * flag. pauseApp exits the app outright if no Display was obtained yet. exitApp runs destroyApp
 * before notifyDestroyed.
 */
package chat;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	public static String userId="";
	public static String password="";
	public	static boolean debugMode=false;
	public static int version=164;
	public static boolean useProxy=true;
	public static boolean autoStart=true;
	public static boolean socketMode=false;
	public static boolean useAutoData=true;
	public static Display display = null;
    public static GameMidlet instance=null;
	public static boolean paused=false;			

	public GameMidlet(){
		instance = this;
	}
	public final void destroyApp(boolean flag)	{
		try{
			// If the shared connection is active and a session exists, it is resumed; an inactive
			// one is reset. Any exception is swallowed so shutdown still reaches notifyDestroyed.
			if (BaseCanvas.getConnection().isActive()){
				if (BaseCanvas.session != null)
					BaseCanvas.getConnection().resume();
			}
			else
				BaseCanvas.getConnection().reset();
		}
		catch(Exception e){}
	}
	public static  final void resetState(){
		// -600 is the same state value LoginTask sets after a failed login.
		ChatManager.clientState=-600;
		Navigator.reset();
	}	
    public final void pauseApp() {
    	if (display==null){
    		exitApp();
    		return;
    	}
    	paused=true;
    }
	
    public final void exitApp(){        
    	try{
    		destroyApp(true);
    		notifyDestroyed();
    		instance=null;
    	}
    	catch(Exception e){}
    }        

	public static final void refreshDisplay(){
		Navigator.getCurrent().repaint();
        Navigator.getCurrent().serviceRepaints();
        display.setCurrent(Navigator.getCurrent());	
	}
	public final void startApp()
	{
		if (display == null )
		{
			display = Display.getDisplay(this);
			
					
			// A null description turns the proxy on and leaves the other flags off. Otherwise
			// proxy, socket and the autodata switch need their marker after the first character,
			// since they test indexOf > 0. DEBUG may appear anywhere.
			String s = this.getAppProperty("MIDlet-Description");
	        if(s == null || s.indexOf("cmwap") > 0 )
	            useProxy=true;
	        else
	        	useProxy=false;
	        
	        if(s  !=null&&s.indexOf("socket")>0)
	        	socketMode=true;
	        else
	        	socketMode=false;
	                        
	        if(s  !=null&&s.indexOf(".N")>0)
	        	useAutoData=false;
	        else
	        	useAutoData=true;
	        
	        if(s  !=null&&s.indexOf("DEBUG")>-1)
	        	debugMode=true;
				
			display.setCurrent(new SplashCanvas());
		  } 
		// Runs on every start and resume, not only the first.
		paused=false;
	}
}
