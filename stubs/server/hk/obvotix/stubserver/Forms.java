/*
 * Part of the stand-in for the agency's servers (see StubServer): the forms the app posts, and a
 * plain stand-in for the administrators' sign-in.
 */
package hk.obvotix.stubserver;

import hk.obvotix.stubserver.StubServer.Answer;
import hk.obvotix.stubserver.StubServer.Request;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class Forms {

	static final String OK = "UPLOADCOMPLETE_200";
	static final String MISSING = "UPLOADERROR_400";

	/** An enquiry needs the listing, a name, a phone or e-mail, and a message or a viewing. */
	static Answer enquiry(Request req) {
		boolean complete = req.part("ref").length() > 0 && req.part("cid").length() > 0 && req.part("contactname").length() > 0
				&& (req.part("contacttel").length() > 0 || req.part("contactemail").length() > 0)
				&& (req.part("contactmsg").length() > 0 || req.part("contactview").equals("1"));
		return Answer.text(complete ? OK : MISSING);
	}

	/** A photo upload needs the listing and a JPEG image. */
	static Answer uploadPhoto(Request req) {
		byte[] image = req.parts.get("imgfile[]");
		boolean jpeg = image != null && image.length > 2 && (image[0] & 0xff) == 0xFF && (image[1] & 0xff) == 0xD8;
		boolean complete = req.param("ref").length() > 0 && req.param("cid").length() > 0
				&& (req.param("op").equals("upload_unit") || req.param("op").equals("upload_view"));
		return Answer.text(complete && jpeg ? OK : MISSING);
	}

	/**
	 * A listing needs what the form asks for: address, building, size, price, name and phone, each
	 * URL-encoded by the app and not blank.
	 */
	static Answer listing(Request req) {
		for (String part : new String[] { "cid", "ts", "propaddress", "building", "size", "price", "name", "tel" })
			if (URLDecoder.decode(req.part(part), StandardCharsets.UTF_8).trim().length() == 0)
				return Answer.text(MISSING);
		return Answer.text(OK);
	}

	/**
	 * Sign-in stand-in: asks for basic credentials, then answers the token the app expects for a
	 * sysid whose password matches an account in accounts.xml, and LOGIN_FAIL otherwise.
	 */
	static Answer adminLogin(Request req) {
		String password = StubServer.basicPassword(req.authorization);
		if (password == null) {
			Answer challenge = new Answer(401, "text/plain", "");
			challenge.headers.put("WWW-Authenticate", "Basic realm=\"admin\"");
			return challenge;
		}
		for (Map<String, String> a : StubServer.records("accounts.xml"))
			if (a.get("sysid").equals(req.param("sysid")) && a.get("password").equals(password))
				return Answer.text(StubServer.md5("LOGIN_OK_B7v" + req.param("agtcode") + req.param("sysid")));
		return Answer.text("LOGIN_FAIL");
	}
}
