package com.zalbezo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalbezo.gp.utils.AESEncode;
import com.zalbezo.gp.utils.MD5Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game company's backend server (and, at molpay/pay, for the MOLPay payment
 * gateway's page and, at user/login, for the sign-in service). An in-process HTTP server on the
 * loopback port that the app's zalbezo_url setting names. It keeps its state in memory, as its
 * starter configures it (game id and secret, lost-bill sign key, accounts, gift activities), and
 * computes each answer from the request and that state.
 */
public class BackendServer {

	private final String gameId;
	private final String clientSecret;
	private final String signKey;
	private HttpServer server;

	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private String[] inviteActivity;
	private final List<String[]> inviteTargets = new ArrayList<String[]>();
	private final List<String[]> likeGifts = new ArrayList<String[]>();
	private boolean shareEvent;
	private final Map<String, Set<String>> savedInvites = new HashMap<String, Set<String>>();
	private final Set<String> sharedRoles = new HashSet<String>();
	private final Set<String> deliveredOrders = new HashSet<String>();
	private final Set<String> usedGids = new HashSet<String>();

	/** Paths of the requests received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Texts received at the error-log address. */
	public final List<String> errorLogs = Collections.synchronizedList(new ArrayList<String>());
	/** A test's own setting: when not 0, every answer carries this HTTP status (a failing server). */
	public volatile int failStatus;

	public BackendServer(String gameId, String clientSecret, String signKey) {
		this.gameId = gameId;
		this.clientSecret = clientSecret;
		this.signKey = signKey;
	}

	public synchronized void addAccount(String username, String password, String uid) {
		accounts.put(username, new String[] { password, uid });
	}

	public synchronized void setInviteActivity(String id, String explain, int maxInviteNum, String inviteLang) {
		inviteActivity = new String[] { id, explain, String.valueOf(maxInviteNum), inviteLang };
	}

	public synchronized void addInviteTarget(int targetNum, String packContent, String targetLogo) {
		inviteTargets.add(new String[] { String.valueOf(targetNum), packContent, targetLogo });
	}

	public synchronized void addLikeGift(String title, String direction, boolean reached) {
		likeGifts.add(new String[] { title, direction, reached ? "1" : "0" });
	}

	public synchronized void setShareEvent(boolean shareEvent) {
		this.shareEvent = shareEvent;
	}

	public synchronized boolean isDelivered(String coOrderId) {
		return deliveredOrders.contains(coOrderId);
	}

	public synchronized void markDelivered(String coOrderId) {
		deliveredOrders.add(coOrderId);
	}

	/** Listens on the port of the given base address, e.g. http://127.0.0.1:18431/. */
	public void start(String baseUrl) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					String path = exchange.getRequestURI().getPath();
					Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
					params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
					String body;
					String type = "application/json; charset=utf-8";
					synchronized (BackendServer.this) {
						requests.add(path);
						body = answer(path, params);
					}
					if (body.startsWith("<")) {
						type = "text/html; charset=utf-8";
					}
					byte[] bytes = body.getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", type);
					exchange.sendResponseHeaders(failStatus != 0 ? failStatus : body.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
					OutputStream out = exchange.getResponseBody();
					out.write(bytes);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					exchange.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private String answer(String path, Map<String, String> p) throws Exception {
		if (path.endsWith("/facebook/quantity")) {
			String role = checkRole(p);
			if (role.startsWith("{")) {
				return role;
			}
			return new JSONObject().put("Status", "1")
					.put("Share", shareEvent && !sharedRoles.contains(role) ? "1" : "0")
					.put("Invite", inviteActivity != null && invites(role).size() < Integer.parseInt(inviteActivity[2]) ? "1" : "0")
					.put("Like", likeGifts.isEmpty() ? "0" : "1").toString();
		} else if (path.endsWith("/facebook/invite")) {
			return invite(p);
		} else if (path.endsWith("/facebook/like")) {
			String role = checkRole(p);
			if (role.startsWith("{") || likeGifts.isEmpty()) {
				return role.startsWith("{") ? role : status("1");
			}
			JSONArray data = new JSONArray();
			for (String[] gift : likeGifts) {
				data.put(new JSONObject().put("title", gift[0]).put("direction", gift[1]).put("reach", gift[2]));
			}
			return new JSONObject().put("Status", "2").put("data", data).toString();
		} else if (path.endsWith("/facebook/share")) {
			String role = checkRole(p);
			if (role.startsWith("{") || !shareEvent) {
				return role.startsWith("{") ? role : status("1");
			}
			if ("1".equals(p.get("saveshare"))) {
				sharedRoles.add(role);
			}
			return new JSONObject().put("Status", "2").put("sended", sharedRoles.contains(role) ? "1" : "0").toString();
		} else if (path.endsWith("/google/check")) {
			return new JSONObject().put("status", verify(p.get("data"), p.get("signture"), p.get("key")) ? "1" : "0").toString();
		} else if (path.endsWith("/pay/deliver")) {
			return deliver(p.get("Orderinfo"));
		} else if (path.endsWith("/pay/check")) {
			if (empty(p.get("gameId")) || empty(p.get("coOrderId"))) {
				return error("2001");
			}
			return new JSONObject().put("Status", "1").put("Code", deliveredOrders.contains(p.get("coOrderId")) ? "100" : "102").toString();
		} else if (path.endsWith("/pay/lossbill")) {
			return lossBill(p);
		} else if (path.endsWith("/log/exception")) {
			errorLogs.add(p.get("log"));
			return status("1");
		} else if (path.endsWith("/user/login")) {
			return login(p);
		} else if (path.endsWith("/molpay/pay")) {
			return "<html><body><h3>MOLPay</h3><p>" + html("Uid=" + p.get("Uid") + " Lnid=" + p.get("Lnid")
					+ " serverId=" + p.get("serverId") + " Client_id=" + p.get("Client_id")) + "</p></body></html>";
		}
		return "";
	}

	/** The role's key, or the error answer for a missing or wrong field. */
	private String checkRole(Map<String, String> p) {
		String code = checkClient(p);
		if (code == null) {
			code = empty(p.get("uid")) ? "404" : empty(p.get("serverid")) ? "405" : empty(p.get("roleid")) ? "406" : null;
		}
		return code != null ? error(code) : p.get("uid") + "/" + p.get("serverid") + "/" + p.get("roleid");
	}

	private String checkClient(Map<String, String> p) {
		if (empty(p.get("Client_id"))) {
			return "401";
		} else if (empty(p.get("Client_secret"))) {
			return "402";
		} else if (!gameId.equals(p.get("Client_id")) || !clientSecret.equals(p.get("Client_secret"))) {
			return "403";
		}
		return null;
	}

	private Set<String> invites(String role) {
		Set<String> set = savedInvites.get(role);
		if (set == null) {
			set = new HashSet<String>();
			savedInvites.put(role, set);
		}
		return set;
	}

	private String invite(Map<String, String> p) throws Exception {
		String role = checkRole(p);
		if (role.startsWith("{")) {
			return role;
		}
		if (inviteActivity == null) {
			return status("1");
		}
		Set<String> invited = invites(role);
		if ("1".equals(p.get("saveinvite"))) {
			if (!inviteActivity[0].equals(p.get("activeid")) || empty(p.get("invitefbid")) || !invited.add(p.get("invitefbid"))) {
				return status("1");
			}
		}
		JSONArray data = new JSONArray();
		for (String[] target : inviteTargets) {
			data.put(new JSONObject().put("targetnum", target[0]).put("packcomtent", target[1]).put("targetlogo", target[2])
					.put("complete", invited.size() >= Integer.parseInt(target[0]) ? "1" : "0"));
		}
		return new JSONObject().put("Status", "2").put("id", inviteActivity[0]).put("explain", inviteActivity[1])
				.put("maxinvitenum", inviteActivity[2]).put("invitenum", String.valueOf(invited.size()))
				.put("invitelang", inviteActivity[3]).put("data", data).toString();
	}

	private String deliver(String orderInfo) {
		if (empty(orderInfo)) {
			return error("401");
		}
		Map<String, String> order = new HashMap<String, String>();
		try {
			for (String pair : new AESEncode().decrypt(orderInfo).split("&")) {
				int i = pair.indexOf('=');
				order.put(pair.substring(0, i), pair.substring(i + 1));
			}
		} catch (Exception e) {
			return error("402");
		}
		for (String field : new String[] { "Mode", "Uid", "Lnid", "ServerId", "Client_id", "Coorderid", "Amount" }) {
			if (empty(order.get(field)) || "null".equals(order.get(field))) {
				return error("406");
			}
		}
		if (!deliveredOrders.add(order.get("Coorderid"))) {
			return error("409");
		}
		return status("1");
	}

	private String lossBill(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(p).entrySet()) {
			if (!"sign".equals(entry.getKey())) {
				sb.append(entry.getValue());
			}
		}
		if (!MD5Utils.md5Sign(sb.append(signKey).toString()).equals(p.get("sign"))) {
			return error("404");
		}
		if (empty(p.get("gid")) || !usedGids.add(p.get("gid"))) {
			return error("405");
		}
		deliveredOrders.add(p.get("coorderid"));
		return status("1");
	}

	private String login(Map<String, String> p) throws Exception {
		String code = checkClient(p);
		String[] account = accounts.get(p.get("username"));
		if (code == null) {
			code = account == null ? "1001" : !account[0].equals(p.get("password")) ? "1002" : null;
		}
		if (code != null) {
			return error(code);
		}
		return new JSONObject().put("Status", "1").put("Access_token", UUID.randomUUID().toString())
				.put("Uid", account[1]).put("Username", p.get("username")).toString();
	}

	private static boolean verify(String data, String signature, String key) {
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	private static String status(String status) {
		return "{\"Status\":\"" + status + "\"}";
	}

	private static String error(String code) {
		return "{\"Status\":\"0\",\"Code\":\"" + code + "\"}";
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> parse(String query) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
