/*
 * Part of the stand-in for the agency's servers (see StubServer): the XML and JSON feeds, each
 * computed from the request's parameters and stubs/data.
 */
package hk.obvotix.stubserver;

import hk.obvotix.stubserver.StubServer.Answer;
import hk.obvotix.stubserver.StubServer.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class Feeds {

	private static final Map<String, String[]> DISTRICTS = Map.of(
			"KDH", new String[] { "Diamond Hill", "鑽石山" }, "KKC", new String[] { "Kowloon City", "九龍城" },
			"KKL", new String[] { "Kowloon Tong", "九龍塘" }, "KNC", new String[] { "Ngau Chi Wan", "牛池灣" },
			"KSP", new String[] { "Sham Shui Po", "深水埗" }, "KTW", new String[] { "To Kwa Wan", "土瓜灣" },
			"KWH", new String[] { "Whampoa", "黃埔" }, "KWT", new String[] { "Wong Tai Sin", "黃大仙" });
	private static final Map<String, String[]> USAGES = Map.of(
			"R", new String[] { "Residential", "住宅" }, "H", new String[] { "HOS", "居屋" }, "C", new String[] { "Commercial", "商舖" },
			"O", new String[] { "Office", "寫字樓" }, "I", new String[] { "Industrial", "工業" }, "P", new String[] { "Parking", "車位" },
			"V", new String[] { "Village House", "村屋" });

	static String name(Map<String, String[]> names, String code, Request req) {
		String[] pair = names.get(code);
		return pair == null ? code : pair[req.english ? 0 : 1];
	}

	/** The English or the Chinese field, the other one where it is empty. */
	static String pick(Map<String, String> r, String en, String zh, Request req) {
		String first = r.getOrDefault(req.english ? en : zh, "");
		return first.length() > 0 ? first : r.getOrDefault(req.english ? zh : en, "");
	}

	static double num(Map<String, String> r, String key) {
		try {
			return Double.parseDouble(r.getOrDefault(key, ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String plain(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	/** An element per entry; a blank field is sent as an empty element, an absent (null) one not at all. */
	static String element(String tag, Map<String, String> fields) {
		StringBuilder xml = new StringBuilder("<" + tag + ">");
		for (Map.Entry<String, String> f : fields.entrySet())
			if (f.getValue() != null)
				xml.append('<').append(f.getKey()).append('>').append(escape(f.getValue())).append("</").append(f.getKey()).append('>');
		return xml.append("</").append(tag).append(">\n").toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String thumbnail(Map<String, String> r) {
		return num(r, "photos") > 0 ? StubServer.IMAGES + "photo/" + r.get("ref") + "_1_tn.png" : "";
	}

	// ---- home ----

	/** item1 and item2: the two hot tabs; itemfh1..4: the first-hand tabs. */
	static Answer hotList(Request req) {
		StringBuilder xml = new StringBuilder("<hotlist>\n");
		for (String tab : new String[] { "1", "2" })
			for (Map<String, String> r : StubServer.filter(StubServer.records("listings.xml"), r -> tab.equals(r.get("hot"))))
				xml.append(hotItem("item" + tab, r, req));
		for (Map<String, String> r : StubServer.records("firsthand.xml")) {
			Map<String, String> f = new LinkedHashMap<>();
			f.put("ref", r.get("ref"));
			f.put("building", pick(r, "building", "cbuilding", req));
			f.put("thumbnail", StubServer.IMAGES + "firsthand/" + r.get("ref") + ".png");
			xml.append(element("itemfh" + r.get("tab"), f));
		}
		return Answer.xml(xml.append("</hotlist>\n").toString());
	}

	/** Every field of a hot row is sent, a blank one as a space, since the home screen reads them all. */
	private static String hotItem(String tag, Map<String, String> r, Request req) {
		String unit = req.english ? " sq.ft." : "呎";
		Map<String, String> f = new LinkedHashMap<>();
		f.put("ref", r.get("ref"));
		f.put("district", name(DISTRICTS, r.get("dcode"), req));
		f.put("building", pick(r, "building", "cbuilding", req));
		f.put("gross", num(r, "gross") > 0 ? plain(num(r, "gross")) + unit : "");
		f.put("gdn", num(r, "saleable") > 0 ? plain(num(r, "saleable")) + unit : "");
		f.put("price", money10k(num(r, "price"), req));
		f.put("hosprice", money10k(num(r, "hosprice"), req));
		f.put("greenform", "Y".equals(r.get("greenform")) ? "Y" : "N");
		f.put("rent", num(r, "rent") > 0 ? String.format("$%,d", (long) num(r, "rent")) : "");
		f.put("floor", r.getOrDefault("floor", ""));
		f.put("room", r.getOrDefault("rooms", ""));
		f.put("thumbnail", thumbnail(r));
		f.replaceAll((k, v) -> v == null || v.isEmpty() ? " " : v);
		return element(tag, f);
	}

	/** A price in units of HK$10,000: "$520萬", or "$5.2M" in English. */
	static String money10k(double price, Request req) {
		if (price <= 0)
			return "";
		return req.english ? "$" + plain(price / 100) + "M" : "$" + plain(price) + "萬";
	}

	// ---- property search, favourites, detail, map ----

	/** The listings the criteria of PropList and MyFavList select; prices in millions. */
	static Answer propertySearch(Request req) {
		List<Map<String, String>> rows = StubServer.filter(StubServer.records("listings.xml"), r -> matches(r, req));
		StringBuilder xml = new StringBuilder("<results>\n");
		for (Map<String, String> r : StubServer.page(rows, req)) {
			Map<String, String> f = new LinkedHashMap<>();
			f.put("ref", r.get("ref"));
			f.put("thumbnail", thumbnail(r));
			f.put("address", pick(r, "building", "cbuilding", req) + " " + pick(r, "street", "cstreet", req));
			f.put("gross", num(r, "gross") > 0 ? plain(num(r, "gross")) : "");
			f.put("saleable", num(r, "saleable") > 0 ? plain(num(r, "saleable")) : "");
			f.put("price", num(r, "price") > 0 ? plain(num(r, "price")) : "");
			f.put("floor", r.get("floor"));
			f.put("rent", num(r, "rent") > 0 ? plain(num(r, "rent")) : "");
			f.put("update", r.get("update"));
			f.put("cestate", r.get("cbuilding"));
			f.put("greenform", "Y".equals(r.get("greenform")) ? "Y" : "");
			f.put("hosprice", num(r, "hosprice") > 0 ? plain(num(r, "hosprice")) : "");
			xml.append(element("result", f));
		}
		return Answer.xml(xml.append("</results>\n").toString());
	}

	static boolean matches(Map<String, String> r, Request req) {
		String myfav = req.param("myfav");
		if (myfav.length() > 0 && !Arrays.asList(myfav.split(",")).contains(r.get("ref")))
			return false;
		if (req.param("district").length() > 0 && !req.param("district").equals(r.get("dcode")))
			return false;
		if (req.param("usage").length() > 0 && !req.param("usage").equals(r.get("usage")))
			return false;
		String bldg = req.param("bldg").toLowerCase();
		if (bldg.length() > 0 && !(r.get("building") + " " + r.get("cbuilding")).toLowerCase().contains(bldg))
			return false;
		if (req.param("webselect").length() > 0 && !Arrays.asList(r.getOrDefault("webselect", "").split(" ")).contains(req.param("webselect")))
			return false;
		if (req.param("greenform").equals("1") && !"Y".equals(r.get("greenform")))
			return false;
		return within(num(r, "saleable"), "saleable1", "saleable2", req) && within(num(r, "gross"), "area1", "area2", req)
				&& within(num(r, "price") / 100, "price1", "price2", req) && within(num(r, "rent"), "rent1", "rent2", req);
	}

	/** A bound that is asked for also rules out a listing without that value. */
	static boolean within(double value, String low, String high, Request req) {
		if (req.param(low).length() > 0 && (value <= 0 || value < req.number(low, 0)))
			return false;
		return req.param(high).length() == 0 || (value > 0 && value <= req.number(high, 0));
	}

	static Answer propertyDetail(Request req) {
		StringBuilder xml = new StringBuilder("<detail>\n");
		for (Map<String, String> r : StubServer.filter(StubServer.records("listings.xml"), r -> r.get("ref").equals(req.param("ref")))) {
			Map<String, String> f = new LinkedHashMap<>(r);
			f.keySet().removeAll(List.of("photos", "hot", "webselect", "dcode", "eremark"));
			f.put("dcode", r.get("dcode"));
			f.put("district", name(DISTRICTS, r.get("dcode"), req));
			f.put("usage", name(USAGES, r.get("usage"), req));
			f.put("remark", pick(r, "eremark", "remark", req));
			double price = num(r, "price"), rent = num(r, "rent"), gross = num(r, "gross"), saleable = num(r, "saleable");
			f.put("unitpriceg", price > 0 && gross > 0 ? plain(Math.round(price * 10000 / gross)) : "");
			f.put("unitprices", price > 0 && saleable > 0 ? plain(Math.round(price * 10000 / saleable)) : "");
			f.put("unitrentg", rent > 0 && gross > 0 ? String.format("%.2f", rent / gross) : "");
			f.put("unitrents", rent > 0 && saleable > 0 ? String.format("%.2f", rent / saleable) : "");
			f.put("staticmap", StubServer.IMAGES + "map/" + r.get("ref") + ".png");
			StringBuilder item = new StringBuilder(element("item", f));
			item.setLength(item.length() - "</item>\n".length());
			for (int i = 1; i <= num(r, "photos"); i++)
				item.append("<tnphoto>").append(StubServer.IMAGES).append("photo/").append(r.get("ref")).append('_').append(i).append("_tn.png</tnphoto>")
						.append("<largephoto>").append(StubServer.IMAGES).append("photo/").append(r.get("ref")).append('_').append(i).append(".png</largephoto>");
			for (Map<String, String> t : StubServer.filter(StubServer.records("transactions.xml"), t -> t.get("cbuilding").equals(r.get("cbuilding")))) {
				Map<String, String> tf = new LinkedHashMap<>();
				tf.put("tran_ref", t.get("ref"));
				tf.put("tran_input", t.get("input"));
				tf.put("tran_address", pick(t, "building", "cbuilding", req));
				tf.put("tran_floor", t.get("floor"));
				tf.put("tran_blockno", t.get("block_no"));
				tf.put("tran_price", t.get("price"));
				tf.put("tran_gross", t.get("gross"));
				tf.put("tran_year", t.get("year"));
				item.append(element("tran_item", tf));
			}
			xml.append(item).append("</item>\n");
		}
		return Answer.xml(xml.append("</detail>\n").toString());
	}

	/** Each building with listings inside the region, with how many it has. */
	static Answer mapSearch(Request req) {
		Map<String, List<Map<String, String>>> buildings = new LinkedHashMap<>();
		for (Map<String, String> r : StubServer.records("listings.xml")) {
			double lat = num(r, "latitude"), lng = num(r, "longitude");
			if (lat >= req.number("lat1", 0) && lat <= req.number("lat2", 0) && lng >= req.number("long1", 0) && lng <= req.number("long2", 0))
				buildings.computeIfAbsent(pick(r, "building", "cbuilding", req), k -> new ArrayList<>()).add(r);
		}
		StringBuilder xml = new StringBuilder("<map>\n");
		for (Map.Entry<String, List<Map<String, String>>> b : buildings.entrySet()) {
			Map<String, String> f = new LinkedHashMap<>();
			f.put("cbsname", b.getKey());
			f.put("count", String.valueOf(b.getValue().size()));
			f.put("latitude", b.getValue().get(0).get("latitude"));
			f.put("longitude", b.getValue().get(0).get("longitude"));
			xml.append(element("item", f));
		}
		return Answer.xml(xml.append("</map>\n").toString());
	}

	// ---- transactions ----

	static Answer tranSearch(Request req) {
		List<Map<String, String>> rows = StubServer.filter(StubServer.records("transactions.xml"), t -> {
			String bldg = req.param("bldg").toLowerCase();
			return (req.param("district").isEmpty() || req.param("district").equals(t.get("dcode")))
					&& (req.param("usage").isEmpty() || req.param("usage").equals(t.get("usage")))
					&& (req.param("yr").isEmpty() || req.param("yr").equals(t.get("year")))
					&& (req.param("mth").isEmpty() || (int) req.number("mth", 0) == Integer.parseInt(t.get("input").substring(5, 7)))
					&& (bldg.isEmpty() || (t.get("building") + " " + t.get("cbuilding")).toLowerCase().contains(bldg))
					&& within(num(t, "gross"), "area1", "area2", req);
		});
		StringBuilder xml = new StringBuilder("<results>\n");
		for (Map<String, String> t : StubServer.page(rows, req)) {
			Map<String, String> f = new LinkedHashMap<>();
			f.put("ref", t.get("ref"));
			f.put("year", t.get("year"));
			f.put("input", t.get("input"));
			f.put("district", name(DISTRICTS, t.get("dcode"), req));
			f.put("address", pick(t, "building", "cbuilding", req));
			f.put("gross", t.get("gross"));
			f.put("price", t.get("price"));
			f.put("floor", t.get("floor"));
			f.put("block_no", t.get("block_no"));
			xml.append(element("result", f));
		}
		return Answer.xml(xml.append("</results>\n").toString());
	}

	static Answer tranDetail(Request req) {
		StringBuilder xml = new StringBuilder("<detail>\n");
		for (Map<String, String> t : StubServer.filter(StubServer.records("transactions.xml"),
				t -> t.get("ref").equals(req.param("ref")) && t.get("year").equals(req.param("yr")))) {
			Map<String, String> f = new LinkedHashMap<>(t);
			f.remove("dcode");
			f.put("district", name(DISTRICTS, t.get("dcode"), req));
			f.put("usage", name(USAGES, t.get("usage"), req));
			f.put("caddress", t.get("cbuilding") + " " + t.get("cstreet"));
			f.put("eaddress", t.get("building") + " " + t.get("street"));
			double price = num(t, "price"), gross = num(t, "gross"), saleable = num(t, "saleable");
			f.put("unitpriceg", gross > 0 ? plain(Math.round(price * 10000 / gross)) : "");
			f.put("unitpricesprh", saleable > 0 ? plain(Math.round(price * 10000 / saleable)) : "");
			f.put("prhgarden", saleable > 0 ? plain(saleable) : "");
			xml.append(element("item", f));
		}
		return Answer.xml(xml.append("</detail>\n").toString());
	}

	// ---- branches, news, rates ----

	static Answer branches(Request req) {
		StringBuilder xml = new StringBuilder("<branches>\n");
		for (Map<String, String> b : StubServer.records("branches.xml")) {
			Map<String, String> f = new LinkedHashMap<>(b);
			f.put("photo", StubServer.IMAGES + "branch/" + b.get("ref") + ".png");
			f.put("map", StubServer.IMAGES + "branchmap/" + b.get("ref") + ".png");
			xml.append(element("item", f));
		}
		return Answer.xml(xml.append("</branches>\n").toString());
	}

	/** News rows, newest first as the data keeps them, in the language asked, paged. */
	static Answer news(String file, Predicate<Map<String, String>> keep, Request req) {
		StringBuilder xml = new StringBuilder("<results>\n");
		for (Map<String, String> n : StubServer.page(StubServer.filter(StubServer.records(file), keep), req)) {
			Map<String, String> f = new LinkedHashMap<>();
			f.put("sno", n.get("sno"));
			f.put("newsdate", n.get("newsdate"));
			f.put("newstitle", pick(n, "etitle", "title", req));
			f.put("link", "http://www.agency-site.example/news.php?sno=" + n.get("sno") + "&lang=" + req.param("lang"));
			xml.append(element("result", f));
		}
		return Answer.xml(xml.append("</results>\n").toString());
	}

	static Answer exchangeRate(Request req) {
		StringBuilder json = new StringBuilder("{\"results\":[");
		for (Map<String, String> r : StubServer.filter(StubServer.records("exrate.xml"), r -> r.get("id").equals(req.param("id"))))
			json.append("{\"hkdcny\":\"").append(r.get("rate")).append("\",\"date\":\"").append(r.get("date")).append("\",\"time\":\"").append(r.get("time")).append("\"}");
		return new Answer(200, "application/json", json.append("]}").toString());
	}
}
