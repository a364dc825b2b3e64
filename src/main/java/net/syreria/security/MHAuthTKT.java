package net.syreria.security;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Generates and validates mod_auth_tkt compatible cookies.
 * <p>
 * Options are read from an Apache mod_auth_tkt style configuration file.
 *
 */
public class MHAuthTKT {
	private static Logger logger = Logger.getLogger(MHAuthTKT.class);
	private InetAddress ipAddress = getInetAddress("0.0.0.0");
	private String TKTAuthSecret = "";
	private String userId = "";
	private String[] tokenList = {};
	private String userData = "";
	/**
	 * Seconds since the epoch at construction time, used when no positive timestamp is given.
	 */
	private long timestamp = (new Date().getTime() / 1000);
	private HashMap<String, String> configOptions = new HashMap<String, String>(4);
	/**
	 * validateCookie returns these very instances, so callers may compare against them with either
	 * == or equals.
	 */
	public static final String COOKIE_OK = new String("COOKIE_OK");
	public static final String COOKIE_INVALID = new String("COOKIE_INVALID");
	public static final String COOKIE_TIMEOUT = new String("COOKIE_TIMEOUT");

	/**
	 * Sets up Log4J support. Called in each constructor
	 */
	private static final void init() {
		String[] logConfig = { "log4j.xml", "log4j.properties" };
		for (String file : logConfig) {
			// Looks for class-specific resources such as
			// "/net.syreria.security.MHAuthTKT.log4j.xml". XML is tried first, and the loop stops
			// at the first one found; if neither exists, log4j is left unchanged.
			URL url = MHAuthTKT.class.getResource("/" + MHAuthTKT.class.getName().concat("." + file));
			if (url != null) {
				if (file.equals("log4j.xml")) {
					DOMConfigurator.configure(url);
				} else if (file.equals("log4j.properties")) {
					PropertyConfigurator.configure(url);
				}
				break;
			}
		}
	}

	/**
	 * 
	 * @param s
	 *            Time interval in shorthand notation (eg. '2d' 2 days), if only a numeric number is given it is assumed to be in seconds.
	 * @return time in seconds
	 * 
	 * @throws IllegalArgumentException
	 *             thrown if s arg is not in the format '[0-9]+[smhdwMy]'
	 */
	private static final long convertToSeconds(String s) throws IllegalArgumentException {
		// If s contains only numbers assume its just seconds
		if (s.matches("\\d+") && s.equals(Long.valueOf(s).toString())) {
			// Reached only for a canonical decimal. "0120" fails the equals test, then fails the
			// unit pattern below and throws.
			return Long.parseLong(s);
		}
		HashMap<String, Integer> timeMap = new HashMap<String, Integer>(7);
		timeMap.put("s", 1);
		timeMap.put("m", 60);
		timeMap.put("h", 60 * 60);
		timeMap.put("d", 24 * (60 * 60));
		timeMap.put("w", 7 * (24 * (60 * 60)));
		timeMap.put("M", 30 * (24 * (60 * 60)));
		timeMap.put("y", 365 * (24 * (60 * 60)));
		// Tokens are split on whitespace: "1d 2h" gives 86400 + 7200 = 93600. "1d2h" is one token
		// and throws, and an empty string returns 0.
		Scanner interval = new Scanner(s);
		long timeOutSeconds = 0;
		try {
			while (interval.hasNext()) {
				String token = interval.next();
				if (token.matches("^\\d+[smhdwMy]$")) {
					timeOutSeconds += Integer.parseInt(token.substring(0, token.length() - 1)) * timeMap.get(token.substring(token.length() - 1));
				} else {
					throw new IllegalArgumentException("Invalid time definition format");
				}
			}
		} finally {
			interval.close();
		}
		return timeOutSeconds;
	}

	/**
	 * Helper method to return MessageDigest instance
	 * 
	 * @param digesttype
	 *            Valid digest type (eg. MD5, SHA-1, etc)
	 * @return Instance of MessageDigest
	 */
	private static final MessageDigest getMDInstance(String digesttype) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(digesttype);
		} catch (Exception e) {
			logger.warn("Exception", e);
		}
		md.reset();
		return md;
	}

	/**
	 * This method hexdigest cookie data based on the TKTAuthSecret & the digest type specified in options
	 * 
	 * @return hexdigest
	 */
	private final String getDigest() {
		MessageDigest dig = getMDInstance(getTKTAuthConfigValue("TKTAuthDigestType"));
		StringBuffer hexdigest = new StringBuffer(32);
		// The final digest hashes the hex text of the first digest followed by the secret again.
		dig.update(getDigest0().getBytes());
		dig.update(getTKTAuthConfigValue("TKTAuthSecret").getBytes());
		for (byte b : dig.digest()) {
			// Two lowercase hex characters per byte, so MD5's 16 bytes give the 32 characters that
			// parseCookie expects.
			hexdigest.append(String.format("%02x", b & 0xff));
		}
		return hexdigest.toString();
	}

	/**
	 * Calculates cookie data into a hexdigest based on the users IP, a timestamp & the user supplied secret
	 * 
	 * @return hexdigest
	 */
	private final String getDigest0() {
		MessageDigest dig = getMDInstance(getTKTAuthConfigValue("TKTAuthDigestType"));
		StringBuffer strTokenList = new StringBuffer();
		StringBuffer digest0 = new StringBuffer(32);
		Iterator<String> it = Arrays.asList(tokenList).iterator();
		dig.update(ipAddress.getAddress());
		// toByteArray gives the shortest big-endian two's-complement form: 0x12345678 hashes as
		// the bytes 12 34 56 78, and a value with its top bit set gets a leading zero byte.
		dig.update(new BigInteger(Long.toString(timestamp)).toByteArray());
		dig.update(getTKTAuthConfigValue("TKTAuthSecret").getBytes());
		dig.update(userId.getBytes());
		// Each NUL closes a field, so user "ab" with token "c" and user "a" with token "bc" hash
		// to different digests even though the joined bytes would otherwise match.
		dig.update("\000".getBytes());
		while (it.hasNext()) {
			strTokenList.append(it.next().concat(it.hasNext() ? "," : ""));
		}
		dig.update(strTokenList.toString().getBytes());
		dig.update("\000".getBytes());
		dig.update(userData.getBytes());
		for (byte b : dig.digest()) {
			digest0.append(String.format("%02x", b & 0xff));
		}
		return digest0.toString();
	}

	/**
	 * Attempts to resolve supplied ipstring to an IP
	 * 
	 * @param ipstr
	 *            IP Address as a String
	 * @return InetAddress object
	 */
	private static final InetAddress getInetAddress(String ipstr) {
		try {
			return InetAddress.getByName(ipstr);
		} catch (Exception e) {
			logger.warn("Exception", e);
		}
		return null;
	}

	/**
	 * Parses supplied &lt;File name&gt; for Apache mod_auth_tkt options that will be used in generating cookie.
	 * 
	 * @param configFile
	 *            file path
	 */
	private final void parseAuthTKTConfigFile(String configFile) {
		File f = new File(configFile);
		// Without the file, no options are set and every getTKTAuthConfigValue call returns null.
		if (f.exists()) {
			logger.debug("Found Configuration File: " + configFile);
			// DEVNOTE: Catch FNFE here, would only occur if someone deletes the config file before this point
			try {
				Scanner optionsSC = new Scanner(f);
				while (optionsSC.hasNextLine()) {
					String curLine = optionsSC.nextLine().trim();
					if (curLine.length() == 0 || curLine.matches("^#.*"))
						continue;
					Scanner line = new Scanner(curLine);
					try {
						// The first token must match TKTAuth followed only by word characters;
						// every other line is ignored.
						if (line.hasNext(Pattern.compile("TKTAuth\\w+"))) {
							Matcher options = Pattern.compile("^\\s*([^\\s]+)\\s+(.+)$").matcher(curLine);
							while (options.find()) {
								String key = options.group(1).trim();
								String value = options.group(2).trim();
								// Both the first and the last character are dropped, so "\"abc\""
								// becomes abc.
								if (value.startsWith("\"")) {
									value = value.substring(1, value.length() - 1);
								}
								// "on" in any case becomes "true" so that Boolean.parseBoolean
								// reads it as set, while "off" stays as it is and reads as false.
								if (value.equalsIgnoreCase("on")) {
									value = Boolean.TRUE.toString();
								}
								// A repeated key keeps the value from its last line.
								this.configOptions.put(key, value);
							}
						}
					} finally {
						line.close();
					}
				}
				optionsSC.close();
				// MessageDigest might not like any value for TKTAuthDigestType. Assume if anything its most likely MD5
				if (this.getTKTAuthConfigValue("TKTAuthDigestType") != "") {
					this.configOptions.put("TKTAuthDigestType", "MD5");
				}
			} catch (FileNotFoundException e) {
				logger.warn("Exception", e);
			}
			if (logger.isDebugEnabled()) {
				String message = "Parsed Configuration Options:\n";
				Iterator<Entry<String, String>> cs = configOptions.entrySet().iterator();
				while (cs.hasNext()) {
					Entry<String, String> option = cs.next();
					// never write the shared secret to the log
					String shown = "TKTAuthSecret".equals(option.getKey()) ? option.getKey() + "=*****" : option.toString();
					message = message.concat("\t" + shown + (cs.hasNext() ? "\n" : ""));
				}
				logger.debug(message);
			}
		}
	}

	/**
	 * Produces the user cookie.
	 * 
	 * @return cookie string
	 */
	public final String getCookieValue() {
		// A timestamp of 305419896 is formatted as "12345678". Values below 0x10000000 give fewer
		// than the 8 characters that parseCookie reads.
		String cookieValue = getDigest().concat(String.format("%02x", timestamp)).concat(userId);
		// The three shapes are "userId!" with neither part, "userId!data" with data only, and
		// "userId!a,b!data" with tokens; parseCookie splits them back the same way.
		if (Arrays.asList(tokenList).isEmpty() && userData.length() <= 0) {
			cookieValue = cookieValue.concat("!");
		} else {
			if (!Arrays.asList(tokenList).isEmpty()) {
				cookieValue = cookieValue.concat("!");
				Iterator<String> it = Arrays.asList(tokenList).iterator();
				while (it.hasNext()) {
					cookieValue = cookieValue.concat(it.next().concat(it.hasNext() ? "," : ""));
				}
			}
			cookieValue = cookieValue.concat("!").concat(userData);
		}
		if (logger.isDebugEnabled()) {
			String message = "Calculated Cookie Components:\n";
			Iterator<Entry<String, String>> cs = configOptions.entrySet().iterator();
			while (cs.hasNext()) {
				Entry<String, String> option = cs.next();
				// never write the shared secret to the log
				String shown = "TKTAuthSecret".equals(option.getKey()) ? option.getKey() + "=*****" : option.toString();
				message = message.concat("\t" + shown + (cs.hasNext() ? "\n" : ""));
			}
			logger.debug(message);
		}
		return cookieValue;
	}

	/**
	 * Parse supplied cookie and attempt to validate using settings object is created with
	 * 
	 * @param cookie
	 *            Value of Cookie as supplied by user agent
	 * @return String containing validation status
	 */
	public final String validateCookie(String cookie) {
		try {
			// If decoding fails, the raw value is used as it is.
			cookie = new String(URLCodec.decodeUrl(cookie.getBytes()));
		} catch (DecoderException e) {
			logger.warn("Exception", e);
		}
		// Every plain ticket contains '!', which is outside the Base64 alphabet, so only an
		// encoded ticket is decoded here.
		if (Base64.isArrayByteBase64(cookie.getBytes())) {
			cookie = new String(Base64.decodeBase64(cookie));
		}
		HashMap<String, Object> hmCookie;
		long timestamp;
		try {
			hmCookie = parseCookie(cookie);
			// The 8 timestamp characters are read as base 16; non-hex text throws
			// NumberFormatException, which is an IllegalArgumentException.
			timestamp = Long.parseLong((String) hmCookie.get("hextimestamp"), 16);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			// a short, malformed or non-hex cookie is not a ticket
			return MHAuthTKT.COOKIE_INVALID;
		}
		// The ticket is rebuilt from the parsed fields with this object's options, this object's
		// IP and the cookie's own timestamp. Only the digest part can differ, so an equal string
		// means the digest matched.
		MHAuthTKT compareCookie = new MHAuthTKT(configOptions, (String) hmCookie.get("userId"), ipAddress.getHostAddress(), (String[]) hmCookie.get("tokenList"),
				(String) hmCookie.get("userData"), timestamp);
		String ccString = compareCookie.getCookieValue();
		// compare in constant time, so that the time taken shows nothing of the expected digest
		if (!MessageDigest.isEqual(cookie.toLowerCase().getBytes(), ccString.toLowerCase().getBytes())) {
			if (logger.isDebugEnabled()) {
				String message = "Cookie Validation Failed [Cookie invalid]:\n";
				message = message.concat("\tPassed cookie: " + cookie + "\n");
				message = message.concat("\tGenerated cookie: " + ccString);
				logger.debug(message);
			}
			return MHAuthTKT.COOKIE_INVALID;
		}
		// without TKTAuthTimeout, mod_auth_tkt's default of 2h applies
		if (((new Date().getTime() / 1000) - timestamp) > MHAuthTKT.convertToSeconds(configOptions.getOrDefault("TKTAuthTimeout", "2h"))) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cookie Validation Failed [TKTAuthTimeout]");
			}
			// Reached only after the digest matched, so a forged ticket reports COOKIE_INVALID and
			// never COOKIE_TIMEOUT. A malformed TKTAuthTimeout throws IllegalArgumentException out
			// of this method.
			return MHAuthTKT.COOKIE_TIMEOUT;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Cookie Validation Success");
		}
		return MHAuthTKT.COOKIE_OK;
	}

	private MHAuthTKT(HashMap<String, String> configOptions, String TKTAuthUserId, String TKTAuthIPAddress, String[] TKTAuthTokenList, String TKTAuthUserData,
			long timestamp) {
		MHAuthTKT.init();
		this.configOptions = configOptions;
		this.userId = TKTAuthUserId;
		if (!Boolean.parseBoolean(getTKTAuthConfigValue("TKTAuthIgnoreIP"))) {
			ipAddress = getInetAddress(TKTAuthIPAddress);
		}
		// Null or empty arguments keep the field defaults, and a timestamp of zero or less keeps
		// the construction time.
		if (TKTAuthTokenList != null && TKTAuthTokenList.length > 0) {
			tokenList = TKTAuthTokenList;
		}
		if (TKTAuthUserData != null && TKTAuthUserData.length() > 0) {
			userData = TKTAuthUserData;
		}
		if (timestamp > 0) {
			this.timestamp = timestamp;
		}
	}

	/**
	 * Create an MHAuthTKT object with options from <tt>MHAuthTKT(String, String, String, String[], String, long)</tt> defaults.
	 * 
	 * @param configFile
	 *            location of Apache auth_tkt compatible configuration settings
	 * @see #MHAuthTKT(String, String, String, String[], String, long)
	 */
	public MHAuthTKT(String configFile) {
		this(configFile, null, "0.0.0.0", null, null, 0L);
	}

	/**
	 * Create an MHAuthTKT object with options from <tt>MHAuthTKT(String, String, String, String[], String, long)</tt> defaults.
	 * 
	 * @param configFile
	 *            location of Apache auth_tkt compatible configuration settings
	 * @param TKTAuthIPAddress
	 *            user IP Address
	 * @see #MHAuthTKT(String, String, String, String[], String, long)
	 */
	public MHAuthTKT(String configFile, String TKTAuthIPAddress) {
		this(configFile, null, TKTAuthIPAddress, null, null, 0L);
	}

	/**
	 * Create an MHAuthTKT object with options from <tt>MHAuthTKT(String, String, String, String[], String, long)</tt> defaults.
	 * 
	 * @param configFile
	 *            location of Apache auth_tkt compatible configuration settings
	 * @param TKTAuthUserId
	 *            user identifier
	 * @see #MHAuthTKT(String, String, String, String[], String, long)
	 */
	public MHAuthTKT(String configFile, String TKTAuthUserId, String TKTAuthIPAddress) {
		this(configFile, TKTAuthUserId, TKTAuthIPAddress, null, null, 0L);
	}

	/**
	 * Create an MHAuthTKT object with options from <tt>MHAuthTKT(String, String, String, String[], String, long)</tt> defaults.
	 * 
	 * @param configFile
	 *            location of Apache auth_tkt compatible configuration settings
	 * @param TKTAuthUserId
	 *            user identifier
	 * @param TKTAuthUserData
	 *            user definable data
	 * @see #MHAuthTKT(String, String, String, String[], String, long)
	 */
	public MHAuthTKT(String configFile, String TKTAuthUserId, String TKTAuthIPAddress, String TKTAuthUserData) {
		this(configFile, TKTAuthUserId, TKTAuthIPAddress, null, TKTAuthUserData, 0L);
	}

	/**
	 * Create an MHAuthTKT object with options from <tt>MHAuthTKT(String, String, String, String[], String, long)</tt> defaults.
	 * 
	 * @param configFile
	 *            location of Apache auth_tkt compatible configuration settings
	 * @param TKTAuthUserId
	 *            user identifier
	 * @param TKTAuthIPAddress
	 *            user IP Address
	 * @param TKTAuthUserData
	 *            user definable data
	 * @param timestamp
	 *            epoch time
	 * @see #MHAuthTKT(String, String, String, String[], String, long)
	 */
	public MHAuthTKT(String configFile, String TKTAuthUserId, String TKTAuthIPAddress, String TKTAuthUserData, long timestamp) {
		this(configFile, TKTAuthUserId, TKTAuthIPAddress, null, TKTAuthUserData, timestamp);
	}

	/**
	 * Create an MHAuthTKT object with options from <tt>MHAuthTKT(String, String, String, String[], String, long)</tt> defaults.
	 * 
	 * @param configFile
	 *            location of Apache auth_tkt compatible configuration settings
	 * @param TKTAuthUserId
	 *            user identifier
	 * @param TKTAuthIPAddress
	 *            user IP Address
	 * @param TKTAuthTokenList
	 *            user definable token list
	 * @param TKTAuthUserData
	 *            user definable data
	 * @see #MHAuthTKT(String, String, String, String[], String, long)
	 */
	public MHAuthTKT(String configFile, String TKTAuthUserId, String TKTAuthIPAddress, String[] TKTAuthTokenList, String TKTAuthUserData) {
		this(configFile, TKTAuthUserId, TKTAuthIPAddress, TKTAuthTokenList, TKTAuthUserData, 0L);
	}

	/**
	 * MHAuthTKT constructor. Mostly you will be using this constructor as it allows you to specify all optional arguments that the cookie generation method uses.
	 * 
	 * @param configFile
	 *            location of Apache auth_tkt compatible configuration settings
	 * @param TKTAuthUserId
	 *            user identifier
	 * @param TKTAuthIPAddress
	 *            user IP Address
	 * @param TKTAuthTokenList
	 *            user definable token list
	 * @param TKTAuthUserData
	 *            user definable data
	 * @param timestamp
	 *            epoch time
	 */
	public MHAuthTKT(String configFile, String TKTAuthUserId, String TKTAuthIPAddress, String[] TKTAuthTokenList, String TKTAuthUserData, long timestamp) {
		MHAuthTKT.init();
		// Parse config file first to allow override by constructor opts
		parseAuthTKTConfigFile(configFile);
		userId = TKTAuthUserId;
		if (!Boolean.parseBoolean(getTKTAuthConfigValue("TKTAuthIgnoreIP"))) {
			ipAddress = getInetAddress(TKTAuthIPAddress);
		}
		if (TKTAuthTokenList != null && TKTAuthTokenList.length > 0) {
			tokenList = TKTAuthTokenList;
		}
		if (TKTAuthUserData != null && TKTAuthUserData.length() > 0) {
			userData = TKTAuthUserData;
		}
		if (timestamp > 0) {
			this.timestamp = timestamp;
		}
	}

	/**
	 * This method is used to parse a given cookie. Returns a HashMap containing Cookie parts.<br>
	 * HashMap containing the following keys:
	 * <ul>
	 * <li>digest</li>
	 * <li>hextimestamp</li>
	 * <li>userId</li>
	 * <li>userData</li>
	 * <li>tokenList (optional)</li>
	 * </ul>
	 * 
	 * @param cookie
	 *            Cookie value: digest, hex timestamp and userid followed by !tokens!data
	 * @return hashMap of strings
	 * @throws java.lang.IllegalArgumentException
	 *             thrown if supplied cookie value is invalid
	 */
	public static final HashMap<String, Object> parseCookie(String cookie) throws IllegalArgumentException {
		HashMap<String, Object> cookieElements = new HashMap<String, Object>(5);
		if (cookie.indexOf("!") == -1) {
			throw new IllegalArgumentException("Invalid Cookie");
		}
		// The layout is fixed: 32 hex digest characters, then 8 hex timestamp characters, then
		// userId up to the first '!'. A cookie shorter than 40 characters, or with '!' inside
		// them, throws IndexOutOfBoundsException, which validateCookie reports as COOKIE_INVALID.
		cookieElements.put("digest", cookie.substring(0, 32));
		cookieElements.put("hextimestamp", cookie.substring(cookieElements.get("digest").toString().length(),
				cookieElements.get("digest").toString().length() + 8));
		cookieElements.put(
				"userId",
				cookie.substring(
						cookieElements.get("digest").toString().length() + cookieElements.get("hextimestamp").toString().length(),
						cookie.indexOf("!")));
		// With limit 2, "a,b!data" gives tokens [a, b] and data "data", while "data" alone gives
		// no tokenList key. A trailing "a,b!" still gives two parts, the second empty.
		String[] tokenAr = cookie.substring(cookie.indexOf("!") + 1).split("!", 2);
		if (tokenAr.length == 1) {
			cookieElements.put("userData", tokenAr[0]);
		} else if (tokenAr.length == 2) {
			cookieElements.put("tokenList", tokenAr[0].split(","));
			cookieElements.put("userData", tokenAr[1]);
		}
		if (logger.isDebugEnabled()) {
			String message = "Parsed Cookie Components:\n";
			Iterator<Entry<String, Object>> cs = cookieElements.entrySet().iterator();
			while (cs.hasNext()) {
				message = message.concat("\t" + cs.next() + (cs.hasNext() ? "\n" : ""));
			}
			logger.debug(message);
		}
		return cookieElements;
	}

	/**
	 * Sets the userId parameter.
	 * 
	 * @param userId
	 *            a value
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the value of the userId parameter.
	 * 
	 * @return the value of the userId parameter.
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Sets IP address for internal use.<br>
	 * Ignores if file includes option TKTAuthIgnoreIP
	 * 
	 * @param addr
	 *            IP address
	 */
	public void setIPAddress(String addr) {
		setIPAddress(getInetAddress(addr));
	}

	/**
	 * Sets IP address for internal use.<br>
	 * Ignores if file includes option TKTAuthIgnoreIP
	 * 
	 * @param addr
	 *            IP address
	 */
	public void setIPAddress(InetAddress addr) {
		// With TKTAuthIgnoreIP on, the address already held is kept.
		if (!Boolean.parseBoolean(getTKTAuthConfigValue("TKTAuthIgnoreIP"))) {
			ipAddress = addr;
		} else {
			logger.warn("TKTAuthIgnoreIP set to " + getTKTAuthConfigValue("TKTAuthIgnoreIP") + ". Ignoring IP");
		}
	}

	/**
	 * Returns the user IP address.
	 * 
	 * @return the user IP address.
	 */
	public String getIPAddress() {
		return ipAddress.getHostAddress();
	}

	/**
	 * Returns the value of any Apache Auth TKT option
	 * 
	 * @param key
	 *            option name (eg. &quot;TKTAuthSecret&quot;)
	 * @return the option value, or null if not set
	 */
	public String getTKTAuthConfigValue(String key) {
		return configOptions.get(key);
	}
}
