/*
 * Exercises MHAuthTKT end to end: each test writes a small Apache-style config to a temporary
 * file, issues tickets from it with one instance and checks them with another instance built from
 * the same config and a client IP. Issuing with a fixed timestamp pins the exact cookie text.
 * Validation is checked for IP binding, timeouts, encodings and malformed input. Separate tests
 * cover ticket parsing, config reading and masking of the secret in the debug log.
 */
package net.syreria.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MHAuthTKTTest {
	/**
	 * Written into every config built by the two-argument helper; the log test searches for it to
	 * prove it never appears in plain text.
	 */
	private static final String SECRET = "0e1d79e1-c18b-43c5-bfd6-a396e13bf39c";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes each argument as one line of a new file in the per-test temporary folder and returns
	 * its path, so a test can put comments, quoting or any option in the config.
	 */
	private String config(String... lines) throws IOException {
		File f = folder.newFile();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	/**
	 * Timeout and ignoreIP are copied verbatim after their option names, so callers pass
	 * Apache-style values such as 2h, 1h 30m, on or off.
	 */
	private String config(String timeout, String ignoreIP) throws IOException {
		return config("TKTAuthSecret \"" + SECRET + "\"", "TKTAuthTimeout " + timeout, "TKTAuthIgnoreIP " + ignoreIP);
	}

	/**
	 * Seconds since the epoch, the unit ticket timestamps use, so now() minus an age gives an
	 * issue time that many seconds in the past.
	 */
	private static long now() {
		return new Date().getTime() / 1000;
	}

	@Test
	public void issuesTicketsThatModAuthTktComputes() throws IOException {
		String conf = config("2h", "off");
		String[] tokens = { "admin", "edit" };
		// Fixing the timestamp at 1700000000 makes the cookie deterministic: it appears as hex
		// 6553f100 after the 32-character digest, followed by the user id, a '!', the comma-joined
		// tokens, another '!' and the user data.
		assertEquals("52dc6d46d3258bcc90b0883b9eae075a6553f100bob!admin,edit!Bob Smith",
				new MHAuthTKT(conf, "bob", "127.0.0.1", tokens, "Bob Smith", 1700000000L).getCookieValue());
		// With neither tokens nor data, only one '!' follows the user id.
		assertEquals("354d68d3392c4e39894b86b1310af0646553f100bob!", new MHAuthTKT(conf, "bob", "127.0.0.1", null, null, 1700000000L).getCookieValue());
		// With tokens but no data, the second '!' is still written, leaving the data part empty.
		assertEquals("1428e728b1a19b8216f51f8f157fcac26553f100bob!admin!",
				new MHAuthTKT(conf, "bob", "127.0.0.1", new String[] { "admin" }, null, 1700000000L).getCookieValue());
	}

	@Test
	public void validatesTicketRawUrlEncodedAndBase64() throws IOException {
		String conf = config("2h", "off");
		MHAuthTKT issuer = new MHAuthTKT(conf);
		issuer.setUserId("bob");
		issuer.setIPAddress("127.0.0.1");
		String ticket = issuer.getCookieValue();
		MHAuthTKT checker = new MHAuthTKT(conf, "127.0.0.1");
		assertEquals(MHAuthTKT.COOKIE_OK, checker.validateCookie(ticket));
		assertEquals(MHAuthTKT.COOKIE_INVALID, new MHAuthTKT(conf, "127.0.0.2").validateCookie(ticket));
		ticket = new MHAuthTKT(conf, "bob", "127.0.0.1", new String[] { "admin", "edit" }, "Bob Smith").getCookieValue();
		// The same ticket must also pass when URL-encoded or Base64-encoded.
		assertEquals(MHAuthTKT.COOKIE_OK, checker.validateCookie(URLEncoder.encode(ticket, "UTF-8")));
		assertEquals(MHAuthTKT.COOKIE_OK, checker.validateCookie(Base64.encodeBase64String(ticket.getBytes())));
		// These lack the digest-and-timestamp prefix, are too short, or have a non-hex timestamp;
		// each must yield COOKIE_INVALID rather than throw.
		for (String malformed : new String[] { "junk", "short!x", "0123456789abcdef0123456789abcdefzzzzzzzzbob!" }) {
			assertEquals(MHAuthTKT.COOKIE_INVALID, checker.validateCookie(malformed));
		}
	}

	@Test
	public void validatesTicketWithTokensAndNoData() throws IOException {
		String conf = config("2h", "off");
		String ticket = new MHAuthTKT(conf, "alice", "127.0.0.1", new String[] { "admin" }, null).getCookieValue();
		assertEquals(MHAuthTKT.COOKIE_OK, new MHAuthTKT(conf, "127.0.0.1").validateCookie(ticket));
	}

	@Test
	public void validateHonoursTimeoutUnits() throws IOException {
		// 1h 30m is 5400 seconds, so a ticket 5410 seconds old has expired, while one 5390 seconds
		// old is 10 seconds inside the limit and passes.
		String conf = config("1h 30m", "off");
		MHAuthTKT checker = new MHAuthTKT(conf, "127.0.0.1");
		assertEquals(MHAuthTKT.COOKIE_TIMEOUT, checker.validateCookie(new MHAuthTKT(conf, "bob", "127.0.0.1", null, now() - 5410).getCookieValue()));
		assertEquals(MHAuthTKT.COOKIE_OK, checker.validateCookie(new MHAuthTKT(conf, "bob", "127.0.0.1", null, now() - 5390).getCookieValue()));
		// With no TKTAuthTimeout line, a ticket 7210 seconds old still times out, so a default
		// limit no longer than that applies.
		String noTimeout = config("TKTAuthSecret \"" + SECRET + "\"");
		assertEquals(MHAuthTKT.COOKIE_TIMEOUT,
				new MHAuthTKT(noTimeout, "127.0.0.1").validateCookie(new MHAuthTKT(noTimeout, "bob", "127.0.0.1", null, now() - 7210).getCookieValue()));
		// An unknown unit suffix must raise IllegalArgumentException rather than be read as some
		// number.
		String bad = config("2x", "off");
		try {
			new MHAuthTKT(bad, "127.0.0.1").validateCookie(new MHAuthTKT(bad, "bob", "127.0.0.1").getCookieValue());
			fail("unreadable TKTAuthTimeout accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void validateIgnoresIPWhenTKTAuthIgnoreIPIsOn() throws IOException {
		String conf = config("2h", "on");
		String ticket = new MHAuthTKT(conf, "bob", "127.0.0.1").getCookieValue();
		assertEquals(MHAuthTKT.COOKIE_OK, new MHAuthTKT(conf, "127.0.0.2").validateCookie(ticket));
	}

	@Test
	public void parsesTicketIntoItsParts() {
		// Tokens come back as a String array; a trailing '!' gives empty user data, and a ticket
		// with no '!' is rejected.
		HashMap<String, Object> parts = MHAuthTKT.parseCookie("52dc6d46d3258bcc90b0883b9eae075a6553f100bob!admin,edit!Bob Smith");
		assertEquals("52dc6d46d3258bcc90b0883b9eae075a", parts.get("digest"));
		assertEquals("6553f100", parts.get("hextimestamp"));
		assertEquals("bob", parts.get("userId"));
		assertArrayEquals(new String[] { "admin", "edit" }, (String[]) parts.get("tokenList"));
		assertEquals("Bob Smith", parts.get("userData"));
		parts = MHAuthTKT.parseCookie("1428e728b1a19b8216f51f8f157fcac26553f100bob!admin!");
		assertArrayEquals(new String[] { "admin" }, (String[]) parts.get("tokenList"));
		assertEquals("", parts.get("userData"));
		try {
			MHAuthTKT.parseCookie("52dc6d46d3258bcc90b0883b9eae075a6553f100bob");
			fail("ticket without '!' accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void readsConfigOptions() throws IOException {
		// Covers a commented-out line being skipped, quotes being stripped, On reading back as
		// true, leading whitespace being allowed and AuthType returning null.
		MHAuthTKT tkt = new MHAuthTKT(config("# TKTAuthTimeout 5m", "TKTAuthSecret \"two words\"", "AuthType None", "  TKTAuthIgnoreIP On"));
		assertEquals("two words", tkt.getTKTAuthConfigValue("TKTAuthSecret"));
		assertEquals("true", tkt.getTKTAuthConfigValue("TKTAuthIgnoreIP"));
		assertNull(tkt.getTKTAuthConfigValue("TKTAuthTimeout"));
		assertNull(tkt.getTKTAuthConfigValue("AuthType"));
	}

	@Test
	public void debugLogNeverShowsSecret() throws IOException {
		// Validation logs to this fixed path, not the temporary folder, so the file is deleted
		// first to keep earlier runs out of the check.
		File logFile = new File("target/MHAuthTKT-test.log");
		Files.deleteIfExists(logFile.toPath());
		String conf = config("2h", "off");
		MHAuthTKT checker = new MHAuthTKT(conf, "127.0.0.1");
		checker.validateCookie(new MHAuthTKT(conf, "bob", "127.0.0.1", "Bob Smith").getCookieValue());
		// This ticket is bound to another IP, so validation fails and must log the failure
		// message.
		checker.validateCookie(new MHAuthTKT(conf, "bob", "127.0.0.2", "Bob Smith").getCookieValue());
		String log = new String(Files.readAllBytes(logFile.toPath()));
		assertTrue(log.contains("TKTAuthSecret=*****"));
		assertTrue(log.contains("Cookie Validation Failed"));
		assertFalse(log.contains(SECRET));
	}
}
