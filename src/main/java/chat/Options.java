package chat;

/**
 * Connection settings and game options. Hosts, ports and the operator proxy may be given by JAD
 * properties (LoginHost, LoginPort, ServerHost, ServerPort, Proxy); a port is written with its
 * colon, as callers join host and port.
 */
public final class Options {

	public static String loginHost = property("LoginHost", "chatsite.example");
	public static String loginPort = property("LoginPort", ":80");
	public static String serverHost = property("ServerHost", "chatsite.example");
	public static String serverPort = property("ServerPort", ":80");
	/** The operator's WAP proxy, used when GameMidlet.useProxy is set. */
	public static String proxy = property("Proxy", "10.0.0.172:80");
	public static String requestPath = "/";
	public static String pid = "";
	public static boolean pidEnabled = false;
	/** Kept in record 10 of the record store. */
	public static int storedValue = 0;
	/** Seats at the table, given by the server's table message. */
	public static int playerCount = 2;

	private static final String property(String key, String value) {
		String s = GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty(key);
		return s == null ? value : s;
	}
}
