/*
 * Performs a login or connectivity check over HTTP on a background thread. startLogin stores the
 * credentials in static fields and starts a thread on the single shared instance. run calls
 * performLogin, which builds a query from loginMode and then tries up to four combinations of the
 * autodata and proxy flags. Each attempt sends through sendRequest and reads with
 * QueryString.readResponse. The streams are static and are closed after every attempt. A success
 * leaves the working flag pair set in GameMidlet; a failure restores the original flags and shows
 * an alert.
 */
package chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class LoginTask implements Runnable {
    public static byte loginMode=0;
	static DataInputStream is = null;
    static DataOutputStream os = null;
    private HttpConnection c=null;
    static String userName = "";
    public static String cachedResponse;
    static String password = "";
    static LoginTask instance = null;
    
    /**
     * Each stream and the connection are closed and nulled on their own, and close errors are
     * ignored. This makes it safe to call after a partial failure.
     */
    private final void closeStreams() {
    	if (is != null)
    		try {
    			is.close();
    		} catch (Exception ex) {}
    		is=null;
    	if (os != null)
    		try {
    			os.close();
    		} catch (Exception ex) {}
    		os=null;            
            if (c!=null)
                try {
                    c.close();
                } catch (Exception ex) {}
                c=null;
    	}
    /**
     * The query is sent in one of two ways. When autodata is off, it goes as a POST body written
     * one char per byte; when autodata is on, it goes in an "autodata" header. Errors are rethrown
     * as IOException, prefixed "1" for opening and "2" for sending.
     */
    public final void sendRequest(String qs)throws IOException {        
        try {
            this.c = QueryString.openConnection(Options.requestPath,Options.loginHost+Options.loginPort);
        }catch(Exception e) {
            c=null;
            e.printStackTrace();
            throw new IOException("1"+e+e.getMessage());
            }

        try {
        // Characters above 255 become numeric entities here, so each char fits the single byte
        // os.write keeps. The char count also equals the Content-Length.
        qs=QueryString.encodeEntities(qs+"&proxy="+(GameMidlet.useProxy?"1":"0"));
        if (!GameMidlet.useAutoData){
            this.c.setRequestProperty("Content-Length", String.valueOf(qs.length()));
            os = this.c.openDataOutputStream();

            for (int i=0;i<qs.length();i++){
                os.write(qs.charAt(i));
            }
            os.flush();
        }
        else
            this.c.setRequestProperty("autodata",qs);
            
        is = this.c.openDataInputStream();
        return;
        }catch(Exception e) {
            is =null;
            e.printStackTrace();
            throw new IOException("2"+e+e.getMessage());
            }
        }

    private final String performLogin(
        ) throws IOException {
        // Mode 0 sends only "0", and mode 1 sends the username and password. Modes above 1 send
        // cachedResponse when it is set, or else a uid query; pid is added only in mode 2 with pid
        // enabled.
        String qs="0";
    if (loginMode==1)
    qs="1&uname="+userName+"&pwd="+password
    +"&ism=1"
    +"&imgidx="+GameCore.avatarIndex;
    else if (loginMode>1){
    	if ((qs=cachedResponse)==null)
    	qs="2&uid="+GameMidlet.userId+"&v="+GameMidlet.version+"&pwd="+GameMidlet.password
    			+"&ism=1"
    	+"&imgidx="+GameCore.avatarIndex 
    	+"&proxy="+(GameMidlet.useProxy?"1":"0")
                +((loginMode==2&&Options.pidEnabled)?("&pid="+Options.pid):"")

    	+"&isAutoStart="+(GameMidlet.autoStart?"1":"0");
    }    
    // try the combinations of autodata and proxy modes; the working one is kept
    boolean[] initial={GameMidlet.useAutoData,GameMidlet.useProxy};
        for (int i=0;i<4;i++) {
            try {
            	Thread.sleep(50);
            }catch(Exception ex) {
            	}
            // Attempt order: i=0 uses the original flags, i=1 flips autodata, i=2 flips proxy, and
            // i=3 flips both.
            if (i%2==1)
            	GameMidlet.useAutoData=!initial[0];
            else
            	GameMidlet.useAutoData=initial[0];
            if (i>1)
            	GameMidlet.useProxy=!initial[1];
            else
            	GameMidlet.useProxy=initial[1];
        try {
            sendRequest(qs);            
            String response=QueryString.readResponse(is);
            closeStreams();
            // For modes above 1, any response is returned unchecked, even null, and the first
            // exception stops all retries.
            if (loginMode>1)return response;
            // Mode 0 needs a trimmed reply starting with "0" and mode 1 one starting with "1&".
            // Any other reply moves on to the next flag combination.
            if (response==null||
                (loginMode==0&&!response.trim().startsWith("0"))   
                ||(loginMode==1&&!response.startsWith("1&")))continue;
            // The uid is taken only when "&uid=" appears after the first character.
            if (response.indexOf("&uid=")>0)
            GameMidlet.userId=(new QueryString(response)).getParam("uid");
            MainScreen.getInstance().onConnected();
            return response;
        } catch (Exception e) {
            closeStreams();
            if (loginMode>1)break;//不重试
        }
        }
        // Every attempt failed, so the flags are restored before the error is reported.
        GameMidlet.useAutoData=initial[0];
        GameMidlet.useProxy=initial[1];
     	throw new IOException("连接设置失败！");
}
      public void run()  {
          String ret=null;
    	  try {      
              ret = performLogin();
              if (loginMode==0)
              MainScreen.getInstance().showAlert(
            		  "连接成功",
            		  "连接成功！可以注册或登录游戏了！", 
            		  Navigator.getCurrent());
              else
              ResponseHandler.handle(ret);
      } catch(Exception ex) {
            // The client state is reset, and the alert includes the exception message.
            ChatManager.clientState = -600;
            MainScreen.showAlert("连接失败", "请稍后再试：" + ex.getMessage(),Navigator.getCurrent());
          }
          closeStreams();
      }
      /**
       * One instance is reused, and each call starts a new thread on it. Because the streams are
       * static, overlapping calls would share them.
       */
      public static final void startLogin(final String u, final String p){
          userName = u;
          password = p;
          if (instance==null)
          instance = new LoginTask();
          try {Thread.sleep(20);}catch(Exception e1) {}
          (new Thread(instance)).start();
      }
      
}
