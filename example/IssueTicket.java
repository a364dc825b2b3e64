import java.util.HashMap;
import java.util.Map.Entry;

import net.syreria.security.MHAuthTKT;

/**
 * Issues a mod_auth_tkt ticket, prints it and its parts, and checks it as Apache would when the browser sends it back.
 * <p>
 * Usage: IssueTicket &lt;config file&gt; &lt;user id&gt; &lt;IP address&gt; [tokens,comma,separated] [user data]
 */
public class IssueTicket {
	/**
	 * Prints the ticket, its parsed parts, then checks it from the same IP it was issued for, so a
	 * correct ticket should validate.
	 */
	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println("usage: IssueTicket <config file> <user id> <IP address> [tokens] [user data]");
			System.exit(2);
		}
		// An empty fourth argument means no tokens: null rather than a list holding one empty
		// token.
		String[] tokens = args.length > 3 && args[3].length() > 0 ? args[3].split(",") : null;
		String userData = args.length > 4 ? args[4] : null;
		String ticket = new MHAuthTKT(args[0], args[1], args[2], tokens, userData).getCookieValue();
		System.out.println("ticket: " + ticket);
		HashMap<String, Object> parts = MHAuthTKT.parseCookie(ticket);
		for (Entry<String, Object> part : parts.entrySet()) {
			Object value = part.getValue();
			// The token list comes back as a String[], joined here for printing.
			System.out.println("  " + part.getKey() + ": " + (value instanceof String[] ? String.join(",", (String[]) value) : value));
		}
		System.out.println("validateCookie from " + args[2] + ": " + new MHAuthTKT(args[0], args[2]).validateCookie(ticket));
	}
}
