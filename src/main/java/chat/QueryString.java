/*
 * Helpers for the ampersand-separated text protocol. A QueryString wraps a reply and reads either
 * its leading integer or a value by key. Static helpers split strings, parse integers, set up HTTP
 * POST connections (direct or through the proxy) and read a whole response. Outgoing text passes
 * through encodeEntities, which turns characters above 255 into numeric entities. Incoming text
 * passes through decodeEntities, which reverses those and a few named entities after cutting out
 * any <p>…</p> body.
 */
package chat;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class QueryString {
    private String query = "";

  public final void setQuery(String query) {
    this.query = query;
  }

  public QueryString(String query) {
    this.query = query;
  }

  public QueryString() {
  }
	/**
	 * Example with ',': "a,,b" gives "a", "", "b", and ",a" gives "", "a". A trailing separator
	 * adds no empty element, so "a," gives just "a". A lone separator gives an empty Vector.
	 */
	public static final Vector split(String s, char sep) {
		Vector elements = new Vector();
		if(s==null||s.equals("")||s.equals(sep+""))
			return elements;
		int end = s.indexOf(sep);
		if(end!=-1){
			int start=0;
			int length=s.length();
			
			while(true){
				elements.addElement(s.substring(start, end));
				start=end+1;
				end=s.indexOf(sep, start);
				if (end==-1)
					end=length;
				if(start>=length)
					break;				

			}
		}else
			elements.addElement(s);
		return elements;
	}	
	
    public static final String decodeEntities(String s) {
      if (s==null)return "";
      StringBuffer b = new StringBuffer(50);
      // Only the text between the first "<p>" and the first "</p>" is kept, if both exist in that
      // order.
      int first = s.indexOf("<p>");
        int last = s.indexOf("</p>");
        if (first>-1&&last>first)
        s = s.substring(first+3, last);
      int pos =0;
      int end;
      int length=s.length();
      while (pos<s.length()) {
        // "&#20013;" becomes the char with code 20013. If there is no ';', the rest of the string
        // is taken as the number. When parsing fails, the digits are appended without the "&#".
        if (s.startsWith("&#", pos)) {
          end = s.indexOf(";", pos);
          if (end < pos + 2)
            end = length;
          String c = "";
          try {
            c=s.substring(pos + 2, end);
            b.append((char)
                Integer.parseInt(c));
          }catch(Exception e){
            b.append(c);
          }
          if (end < 1)
            pos = length;
          else
            pos = end+1;
        } else if (s.startsWith("&", pos)) {
        	// Only amp, lt and gt are mapped. Any other name is kept with its '&' but loses the
        	// ';', so "&quot;" becomes "&quot".
        	end = s.indexOf(";", pos);
        	if (end < pos + 2)
        		end = length;
          try {
            String entity = s.substring(pos + 1, end);
            if (entity.equals("amp"))
              b.append('&');
            else if (entity.equals("lt"))
              b.append('<');
            else if (entity.equals("gt"))
              b.append('>');
            else
              b.append('&').append(entity);
          } catch (Exception ex) {
            return s;
          }
          if (end < 1)
            pos = length;
          else
            pos = end+1;
        } else {
          b.append(s.charAt(pos));
          pos++;
        }
      }
      return b.toString();
    }
    /**
     * Parses the part before the first '&': "5&x=1" gives 5, and a non-numeric part gives -1.
     */
    public final int getInt() {
    	int end=query.indexOf("&");
    	try{
    		return end==-1?Integer.parseInt(query):Integer.parseInt(query.substring(0, end));
    	}catch (Exception e) {
			return -1;
		}
    }    	    
      	        
    /**
     * The key must follow an '&', so the leading segment never matches. Example: "1&uid=7&v=2"
     * with "uid" gives "7". A missing key gives "".
     */
    public final String getParam(String key) {
        String value="";
        try {
        	int keyStart=query.indexOf("&"+key+"=");
        	if (keyStart==-1)return value;
        	int start= query.indexOf("=", keyStart)+1;
        	int end = query.indexOf("&", keyStart+1);
        	if (end==-1)end= query.length();
        	value=query.substring(start, end);
        }catch(Exception e) {}
        return value;
    }
    public final int getIntParam(String key) {
        // A missing or non-numeric value yields 0.
        return parseInt(getParam(key));
    }
    public final String getQuery() {
        return query;
    }
	
	
    public static final HttpConnection openConnection(String path,String host) throws IOException {
    	// With the proxy on, the URL targets Options.proxy. The real host is always sent in
    	// X-Online-Host, and Accept is set to match the mode.
    	String url="http://"+(GameMidlet.useProxy?Options.proxy:host)+path;
    	HttpConnection c =
    		(HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
    	c.setRequestMethod(HttpConnection.POST);
    	c.setRequestProperty("X-Online-Host", host);
    	if (GameMidlet.useProxy)
    		c.setRequestProperty("Accept", "text/vnd.wap.wml");
    	else
    		c.setRequestProperty("Accept", "text/plain");
    	c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

    return c;
    }
    public static final HttpConnection openDefaultConnection() throws IOException {
    	return openConnection(Options.requestPath, Options.serverHost+Options.serverPort);
    }	
	
	public static final int parseIntOr(String value, int defaultValue) {
	    try {
	    	return Integer.parseInt(value);
	    }
	    catch(Exception ex) {
	      return defaultValue;
	    }
	  }
	  
	  public static final int parseInt(String value) {
	   return parseIntOr(value, 0);
	}
	
	
	/**
	 * Each byte read until end of stream becomes one char, and the whole text is then
	 * entity-decoded.
	 */
	public static final String readResponse(DataInputStream is) throws IOException{
		StringBuffer b = new StringBuffer(500);
		int i;
		while ((i = is.read()) != -1) {
			  b.append((char) i);
		  }
		  
		  return decodeEntities(b.toString());
	}		
		
    public static final byte[] encodeToBytes(String s) {
        // getBytes uses the platform default encoding.
        return encodeEntities(s).getBytes();
      }
      public static final String decodeBytes(byte[] a) {
        return decodeEntities(new String(a,0,a.length));
      }
    public static final String encodeEntities(String s) {        
          if (s==null) return "";
          StringBuffer b = new StringBuffer(50);
          char ch;

         for (int i = 0; i < s.length(); i++) {                
           ch=s.charAt(i);
           // Example: '中' (20013) becomes "&#20013;". Chars up to 255 pass through unchanged.
           if (ch > 255) {
              b.append("&#");
               b.append(String.valueOf((int)ch));
              b.append(";");
           } 
           else {
              b.append(ch);
           }
         }
         return b.toString();
    }
	  
}
