/*
 * Stand-in for the insurer's back-end servers (www.insurer.example, w3.insurer.example), which can't be had here.
 * One HTTPS server on port 443 of this machine, inside the JVM that runs the app (tests and the start runner); the JVM finds it
 * through -Djdk.net.hosts.file=stubs/server/hosts and trusts its certificate through
 * -Djavax.net.ssl.trustStore=stubs/server/truststore.p12. Each call is answered from the request and from the data in
 * stubs/server/seed.json (members, insured cars, policies, claims, push messages and tags, the app's credentials), and
 * what the app sends is kept: tokens, devices, read marks, subscriptions, reported cases, uploaded photos and claims.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

	private static BackendServer instance;

	private interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	/** The listening server, kept where every class loader of the JVM (each Robolectric sandbox) finds it. */
	private static final String LISTENING = "backend.stand-in.server";

	/**
	 * Starts the server once per class loader and returns it; a later call returns the running one. When another
	 * Robolectric sandbox of this JVM took the port since, this one listens again, so its own state is served.
	 */
	public static synchronized BackendServer start() {
		try {
			if (instance == null)
				instance = new BackendServer();
			if (instance.server == null || System.getProperties().get(LISTENING) != instance.server)
				instance.listen();
		} catch (Exception e) {
			throw new IllegalStateException("back-end stand-in did not start", e);
		}
		return instance;
	}

	private final JSONObject seed;
	private final Map<String, Handler> routes = new LinkedHashMap<>();
	private SSLContext ssl;
	private HttpsServer server;
	private final File dbFile = new File("src/main/assets/MOBILE_DB.sqlite");
	/** token → [member id, expiry ms] */
	public final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
	/** user id → device form (osType, token, deviceID) */
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
	/** user id + "/" + message id → read time */
	public final Map<String, String> reads = new ConcurrentHashMap<>();
	/** user id + "/" + tag id → subscribed */
	public final Map<String, Boolean> subscriptions = new ConcurrentHashMap<>();
	/** case number → report form (carNumber, address, …) */
	public final Map<String, Map<String, String>> cases = new ConcurrentHashMap<>();
	/** case number → names of the images in the uploaded zip */
	public final Map<String, List<String>> photos = new ConcurrentHashMap<>();
	/** report number → the claim application's JSON */
	public final Map<String, JSONObject> claims = new ConcurrentHashMap<>();
	/** every path asked for, in order */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** While not 0, every call is answered with this HTTP status, as a back end that is down. */
	public volatile int outage;
	private int serial;

	private BackendServer() throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
		relativeDates(seed);
		JSONObject paths = seed.getJSONObject("paths");
		routes.put(paths.getString("db") + "version.txt", ex -> reply(ex, 200, seed.getString("dbVersion") + "\n", "UTF-8", "text/plain"));
		routes.put(paths.getString("db") + "MOBILE_DB.sqlite", this::database);
		routes.put(paths.getString("campaign"), this::campaign);
		routes.put(paths.getString("memberLogin"), this::memberLogin);
		routes.put(paths.getString("checkCarNo"), this::checkCarNo);
		routes.put(paths.getString("photoUpload"), this::photoUpload);
		routes.put(paths.getString("policyQuery"), this::policyQuery);
		routes.put(paths.getString("claimQuery"), this::claimQuery);
		routes.put(paths.getString("validityCheck"), this::validityCheck);
		routes.put(paths.getString("carClaimUpload"), this::claimUpload);
		routes.put(paths.getString("pushRegister"), this::pushRegister);
		routes.put(paths.getString("pushMessageList"), this::pushMessageList);
		routes.put(paths.getString("pushReadMessage"), this::pushReadMessage);
		routes.put(paths.getString("pushTagList"), this::pushTagList);
		routes.put(paths.getString("pushTagSubscribe"), this::pushTagSubscribe);
		routes.put(paths.getString("pushContentAvailable"), this::pushMessageList);

		char[] pass = "insurer".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
	}

	private void listen() throws IOException {
		Object other = System.getProperties().get(LISTENING);
		if (other != null)
			((HttpsServer) other).stop(0);
		// Listens where the hosts setting points the insurer's names (stubs/server/hosts: this machine).
		server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("www.insurer.example"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			requests.add(path);
			Handler h = routes.get(path);
			try {
				if (outage != 0)
					reply(ex, outage, "service unavailable", "UTF-8", "text/plain");
				else if (h == null)
					reply(ex, 404, "not found", "UTF-8", "text/plain");
				else
					h.handle(ex);
			} catch (Exception e) {
				reply(ex, 500, String.valueOf(e), "UTF-8", "text/plain");
			}
		});
		server.start();
		System.getProperties().put(LISTENING, server);
	}

	// ---- offline database and campaign ----

	private void database(HttpExchange ex) throws IOException {
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(dbFile.lastModified())));
		byte[] body = Files.readAllBytes(dbFile.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
		if (!"HEAD".equals(ex.getRequestMethod()))
			ex.getResponseBody().write(body);
		ex.close();
	}

	private void campaign(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> form = form(body(ex), "Big5");
		if (!"android".equals(form.get("OS")) || !"mobileData".equals(form.get("jaction"))) {
			reply(ex, 400, "{}", "Big5", "application/json");
			return;
		}
		reply(ex, 200, seed.getJSONObject("campaign").toString(), "Big5", "application/json");
	}

	// ---- member login, by password and by token ----

	private void memberLogin(HttpExchange ex) throws IOException, JSONException {
		JSONObject result = new JSONObject();
		JSONObject req = authorizedJson(ex, "memberLogin");
		if (req == null)
			return;
		JSONObject app = seed.getJSONObject("app");
		if (!app.getString("serviceId").equals(req.optString("SERVICE_ID")) || !app.getString("serviceKey").equals(req.optString("SERVICE_KEY"))) {
			result.put("RETURN_CODE", "8000").put("returnMessage", "服務代碼錯誤");
			reply(ex, 200, result.toString(), "UTF-8", "application/json");
			return;
		}
		JSONObject in = req.getJSONArray("DATA").getJSONObject(0);
		JSONObject out = new JSONObject();
		String token = in.optString("MEMBER_TOKEN");
		if (!token.isEmpty()) {
			Object[] t = tokens.get(token);
			boolean valid = t != null && (Long) t[1] > System.currentTimeMillis();
			out.put("RETURN_CODE", t == null ? "9200" : "0000").put("IS_TOKEN_EXPIRED", valid ? "N" : "Y");
			if (valid)
				member(out, findMember((String) t[0]), token);
		} else {
			JSONObject m = findMember(in.optString("MEMBER_ID"));
			if (m == null) {
				out.put("RETURN_CODE", "9900");
			} else if (!m.getString("password").equals(in.optString("MEMBER_PWD"))) {
				out.put("RETURN_CODE", "9100");
			} else if (!m.optString("netInsurance").isEmpty()) {
				out.put("RETURN_CODE", m.getString("netInsurance"));
			} else {
				String code = m.optBoolean("temporaryPassword") ? "9110" : "0100";
				if (m.getInt("passwordAgeDays") > 183)
					code = "9120";
				String issued = UUID.randomUUID().toString().replace("-", "");
				tokens.put(issued, new Object[] {m.getString("id"), System.currentTimeMillis() + seed.getLong("tokenLifeMs")});
				out.put("RETURN_CODE", code);
				member(out, m, issued);
			}
		}
		result.put("RETURN_CODE", "0000").put("DATA", new JSONArray().put(out));
		reply(ex, 200, result.toString(), "UTF-8", "application/json");
	}

	private void member(JSONObject out, JSONObject m, String token) throws JSONException {
		String[] birthday = m.getString("birthday").split("-");
		out.put("MEMBER_ID", m.getString("id")).put("MEMBER_TOKEN", token)
				.put("BIRTHDAY_YY", Integer.parseInt(birthday[0])).put("BIRTHDAY_MM", birthday[1]).put("BIRTHDAY_DD", birthday[2]);
	}

	/** Makes the tokens of a member expire at once, as time would. */
	public void expireTokens(String memberId) {
		for (Object[] t : tokens.values())
			if (t[0].equals(memberId))
				t[1] = 0L;
	}

	private JSONObject findMember(String id) throws JSONException {
		JSONArray members = seed.getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			if (members.getJSONObject(i).getString("id").equalsIgnoreCase(id))
				return members.getJSONObject(i);
		return null;
	}

	// ---- accident report and photos ----

	private void checkCarNo(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> form = form(body(ex), "Big5");
		String car = form.getOrDefault("carNumber", "").toUpperCase(Locale.US);
		if (car.isEmpty() || form.get("latitude") == null || form.get("longitude") == null) {
			reply(ex, 400, "missing fields", "UTF-8", "text/plain");
			return;
		}
		Date now = new Date();
		String caseSn;
		synchronized (this) {
			caseSn = "A" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + String.format("%04d", ++serial);
		}
		cases.put(caseSn, form);
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		int dow = c.get(Calendar.DAY_OF_WEEK), minutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		boolean work = dow != Calendar.SATURDAY && dow != Calendar.SUNDAY && minutes >= 8 * 60 + 30 && minutes < 17 * 60 + 30;
		JSONObject out = new JSONObject().put("IS_CUSTOMER", insuredCar(car) != null ? "YES" : "NO").put("CASE_SN", caseSn)
				.put("REPORT_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)).put("IsWorkDate", work ? "Y" : "N");
		reply(ex, 200, out.toString(), "UTF-8", "application/json");
	}

	private void photoUpload(HttpExchange ex) throws IOException, JSONException {
		Map<String, byte[]> parts = multipart(ex);
		String caseSn = parts.containsKey("CarNumber") ? URLDecoder.decode(new String(parts.get("CarNumber"), StandardCharsets.UTF_8), "UTF-8") : "";
		List<String> images = images(parts.get("photo"));
		JSONObject out = new JSONObject();
		if (!cases.containsKey(caseSn)) {
			out.put("UPLOAD_MSG", "查無此案件").put("UPLOAD_COMPLETE", "N");
		} else if (images == null || images.isEmpty()) {
			out.put("UPLOAD_MSG", "檔案格式錯誤").put("UPLOAD_COMPLETE", "N");
		} else {
			photos.put(caseSn, images);
			out.put("UPLOAD_MSG", "上傳成功").put("UPLOAD_COMPLETE", "Y");
		}
		reply(ex, 200, out.toString(), "UTF-8", "application/json");
	}

	// ---- policy and claim queries ----

	private void policyQuery(HttpExchange ex) throws IOException, JSONException {
		JSONObject req = authorizedJson(ex, "policyQuery");
		if (req == null)
			return;
		JSONObject out = new JSONObject().put("returnCode", "0000").put("rReportDte", day(new Date()));
		JSONObject car = insuredCar(req.optString("CAR_NO"));
		if (car == null || !car.getString("holderId").equalsIgnoreCase(req.optString("CUSTOMER_ID"))
				|| !car.getString("birthday").equals(req.optString("BIRTHDAY"))) {
			out.put("rInsHolder", 0).put("rInsName", "").put("rPolicyType", new JSONArray()).put("rErrMsg", "查無保單資料，請確認輸入的資料");
		} else {
			out.put("rInsHolder", 1).put("rInsName", car.getString("name")).put("rPolicyType", car.getJSONArray("policies")).put("rErrMsg", "");
		}
		reply(ex, 200, out.toString(), "UTF-8", "application/json");
	}

	private void claimQuery(HttpExchange ex) throws IOException, JSONException {
		JSONObject req = authorizedJson(ex, "claimQuery");
		if (req == null)
			return;
		JSONObject out = new JSONObject().put("returnCode", "0000").put("rInsHolder", 0).put("rInsName", "").put("rClaimNo", "");
		JSONObject car = insuredCar(req.optString("CAR_NO"));
		JSONObject claim = car == null ? null : car.optJSONObject("claims") == null ? null
				: car.getJSONObject("claims").optJSONObject(req.optString("CLAIM_NO").trim().toUpperCase(Locale.US));
		if (claim == null || !car.getString("holderId").equalsIgnoreCase(req.optString("CUSTOMER_ID").trim())
				|| !car.getString("birthday").equals(req.optString("BIRTHDAY"))) {
			out.put("rErrMsg", "查無理賠案件，請確認輸入的資料");
		} else {
			out.put("rErrMsg", "").put("rInsHolder", 1).put("rInsName", car.getString("name")).put("rClaimNo", req.optString("CLAIM_NO").trim().toUpperCase(Locale.US));
			for (java.util.Iterator<String> it = claim.keys(); it.hasNext();) {
				String k = it.next();
				out.put(k, claim.get(k));
			}
		}
		reply(ex, 200, out.toString(), "UTF-8", "application/json");
	}

	// ---- claim application ----

	private void validityCheck(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> form = form(body(ex), "Big5");
		JSONObject out = new JSONObject();
		JSONObject car = insuredCar(form.getOrDefault("CAR_NO", ""));
		String when = form.getOrDefault("INSURED_DATE_TIME", "");
		if (form.get("INSURED_ID") == null || form.get("INSURED_BIRTHDAY") == null || when.length() < 10) {
			out.put("RTN_CODE", 90).put("RTN_MSG", "資料不完整");
		} else if (car == null || !car.getString("holderId").equalsIgnoreCase(form.get("INSURED_ID"))
				|| !car.getString("birthday").equals(form.get("INSURED_BIRTHDAY"))) {
			out.put("RTN_CODE", 95).put("RTN_MSG", "查無此保戶資料");
		} else if (!covered(car, when.substring(0, 10))) {
			out.put("RTN_CODE", 96).put("RTN_MSG", "出險日不在保險期間內");
		} else {
			out.put("RTN_CODE", 0).put("RTN_MSG", "");
		}
		reply(ex, 200, out.toString(), "UTF-8", "application/json");
	}

	private void claimUpload(HttpExchange ex) throws IOException, JSONException {
		Map<String, byte[]> parts = multipart(ex);
		JSONObject out = new JSONObject();
		JSONObject param;
		try {
			param = new JSONObject(new String(parts.getOrDefault("param", new byte[0]), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			param = null;
		}
		JSONObject head = param == null ? null : param.optJSONObject("DTAAA020");
		List<String> images = images(parts.get("uploadFile"));
		if (head == null || param.optJSONObject("DTAAA023") == null) {
			out.put("RTN_CODE", 90).put("RTN_MSG", "資料不完整");
		} else if (images == null || images.isEmpty()) {
			out.put("RTN_CODE", 91).put("RTN_MSG", "照片檔案錯誤");
		} else if (insuredCar(head.optString("CAR_NO")) == null) {
			out.put("RTN_CODE", 95).put("RTN_MSG", "查無此保戶資料");
		} else {
			String number;
			synchronized (this) {
				number = "C" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + String.format("%04d", ++serial);
			}
			claims.put(number, param);
			out.put("RTN_CODE", 0).put("RTN_MSG", "").put("REPORT_NUMBER", number);
		}
		reply(ex, 200, out.toString(), "UTF-8", "application/json");
	}

	private boolean covered(JSONObject car, String day) throws JSONException {
		JSONArray policies = car.getJSONArray("policies");
		for (int i = 0; i < policies.length(); i++) {
			JSONObject p = policies.getJSONObject(i);
			if (p.getString("rInsSDte").substring(0, 10).compareTo(day) <= 0 && day.compareTo(p.getString("rInsEDte").substring(0, 10)) <= 0)
				return true;
		}
		return false;
	}

	private JSONObject insuredCar(String carNo) throws JSONException {
		JSONArray cars = seed.getJSONArray("cars");
		for (int i = 0; i < cars.length(); i++)
			if (cars.getJSONObject(i).getString("carNo").equalsIgnoreCase(carNo.trim()))
				return cars.getJSONObject(i);
		return null;
	}

	// ---- push messages ----

	/** Checks "POB_APP" + access key + ":" + hex HmacSHA256(secret, form string) and returns the form, or null. */
	private Map<String, String> signedForm(HttpExchange ex) throws IOException, JSONException {
		String body = new String(body(ex), StandardCharsets.UTF_8);
		JSONObject push = seed.getJSONObject("push");
		String expected = "POB_APP" + push.getString("accessKey") + ":" + hmac(push.getString("secretKey"), body);
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, 401, "{\"returnCode\":\"4010\"}", "UTF-8", "application/json");
			return null;
		}
		return form(body.getBytes(StandardCharsets.UTF_8), "UTF-8");
	}

	private void pushRegister(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> f = signedForm(ex);
		if (f == null)
			return;
		boolean ok = f.get("userID") != null && f.get("token") != null && !f.get("token").isEmpty() && f.get("deviceID") != null;
		if (ok)
			devices.put(f.get("userID"), f);
		reply(ex, 200, "{\"returnCode\":\"" + (ok ? "0000" : "9001") + "\"}", "UTF-8", "application/json");
	}

	private void pushMessageList(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> f = signedForm(ex);
		if (f == null)
			return;
		String user = f.getOrDefault("userID", "");
		JSONArray all = seed.getJSONArray("messages"), result = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			String to = m.optString("to");
			if (!to.isEmpty() && !to.equalsIgnoreCase(user))
				continue;
			JSONObject out = new JSONObject(m.toString());
			out.remove("to");
			out.put("isPersonal", to.isEmpty() ? "false" : "true");
			String read = reads.get(user + "/" + m.getString("messageID"));
			if (read != null)
				out.put("readDateTime", read);
			result.put(out);
		}
		reply(ex, 200, new JSONObject().put("result", result).toString(), "UTF-8", "application/json");
	}

	private void pushReadMessage(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> f = signedForm(ex);
		if (f == null)
			return;
		reads.put(f.getOrDefault("userID", "") + "/" + f.getOrDefault("msgID", ""), String.valueOf(System.currentTimeMillis()));
		reply(ex, 200, "{\"returnCode\":\"0000\"}", "UTF-8", "application/json");
	}

	private void pushTagList(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> f = signedForm(ex);
		if (f == null)
			return;
		String user = f.getOrDefault("userID", "");
		JSONArray tags = seed.getJSONArray("tags"), result = new JSONArray();
		for (int i = 0; i < tags.length(); i++) {
			JSONObject t = new JSONObject(tags.getJSONObject(i).toString());
			Boolean s = subscriptions.get(user + "/" + t.getString("tagID"));
			t.put("isSubscribed", s != null ? s : t.optBoolean("isSubscribed"));
			result.put(t);
		}
		reply(ex, 200, new JSONObject().put("result", result).toString(), "UTF-8", "application/json");
	}

	private void pushTagSubscribe(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> f = signedForm(ex);
		if (f == null)
			return;
		boolean known = false;
		JSONArray tags = seed.getJSONArray("tags");
		for (int i = 0; i < tags.length(); i++)
			known |= tags.getJSONObject(i).getString("tagID").equals(f.get("tagID"));
		if (known)
			subscriptions.put(f.getOrDefault("userID", "") + "/" + f.getOrDefault("tagID", ""), "true".equals(f.get("isSubscribed")));
		reply(ex, 200, "{\"returnCode\":\"" + (known ? "0000" : "9001") + "\"}", "UTF-8", "application/json");
	}

	/** The campaign reply of the seed (VersionCode, title, content, campaign); a test may change it for the calls that follow. */
	public JSONObject campaign() throws JSONException {
		return seed.getJSONObject("campaign");
	}

	/** The push messages of the seed, for a test to compare with what the app shows. */
	public JSONArray messages() throws JSONException {
		return seed.getJSONArray("messages");
	}

	/** The push tags of the seed; a test may drop one for the calls that follow. */
	public JSONArray tags() throws JSONException {
		return seed.getJSONArray("tags");
	}

	// ---- helpers ----

	/** The JSON body of a call that carries one of its accepted Basic-auth pairs; otherwise answers 401 and gives null. */
	private JSONObject authorizedJson(HttpExchange ex, String call) throws IOException, JSONException {
		if (!basicAuth(ex, call)) {
			reply(ex, 401, "unauthorized", "UTF-8", "text/plain");
			return null;
		}
		return new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
	}

	private boolean basicAuth(HttpExchange ex, String call) throws JSONException {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic "))
			return false;
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		JSONArray accepted = seed.getJSONObject("basicAuth").getJSONArray(call);
		for (int i = 0; i < accepted.length(); i++)
			if (accepted.getString(i).equals(pair))
				return true;
		return false;
	}

	private static String hmac(String secret, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Seed dates are written as days from today ("-20d", "+165d"), so the data keeps its meaning on any day. */
	private static void relativeDates(Object node) throws JSONException {
		if (node instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) node).length(); i++)
				relativeDates(((JSONArray) node).get(i));
		if (!(node instanceof JSONObject))
			return;
		JSONObject o = (JSONObject) node;
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			Object v = o.get(k);
			if (v instanceof String && ((String) v).matches("[+-]\\d+d")) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(((String) v).replaceAll("[+d]", "")));
				if (k.equals("sendDateTime"))
					o.put(k, String.valueOf(c.getTimeInMillis()));
				else
					o.put(k, k.startsWith("rIns") ? day(c.getTime()) : day(c.getTime()) + " 10:00:00");
			} else {
				relativeDates(v);
			}
		}
	}

	private static String day(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static Map<String, String> form(byte[] body, String charset) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(decode(pair.substring(0, eq), charset), decode(pair.substring(eq + 1), charset));
		}
		return form;
	}

	/** A form value's bytes (escapes and '+' undone) read in the charset, as a server does; URLDecoder would split a
	 * two-byte Big5 character whose second byte is a plain letter. */
	private static String decode(String s, String charset) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bytes.write(c == '+' ? ' ' : c);
			}
		}
		return new String(bytes.toByteArray(), charset);
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		byte[] body = body(ex);
		if (b < 0)
			return parts;
		byte[] delimiter = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd > 0 && headerEnd < next) {
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (m.find()) {
					int end = next - 2; // the CRLF before the next delimiter
					parts.put(m.group(1), java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end)));
				}
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** The names of the JPEG or PNG images in a zip, or null when it is no zip. */
	private static List<String> images(byte[] zip) {
		if (zip == null)
			return null;
		List<String> names = new java.util.ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				byte[] head = in.readNBytes(4);
				boolean jpeg = head.length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8;
				boolean png = head.length >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
				if (jpeg || png)
					names.add(e.getName());
			}
		} catch (IOException e) {
			return null;
		}
		return names;
	}

	private static void reply(HttpExchange ex, int status, String text, String charset, String type) throws IOException {
		byte[] body = text.getBytes(charset);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=" + charset);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
