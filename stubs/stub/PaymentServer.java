// Stand-in for the payment server that ServerClient talks to, for tests and the demo. State lives
// in memory, seeded from seed.json; every reply is computed from the request and that state.
package stub;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PaymentServer {
	public static final String SIGNATURE = "X-Spek-Signature";

	/** One payment; state is a PaymentStatus code: 1 created, 2 cancelled, 3 performed. */
	public static class Tran {
		public int id, pid, act, state;
		public String name, msisdn, comment, term;
		public long nominal, amount, clTran;
		public Date date;
		public boolean encashed;
	}

	private static class Term {
		String id, session;
		byte[] key;
		Date since = new Date();
	}

	private static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	public String offeredVersion;
	/** login -> password */
	public final Map<String, String> users = new LinkedHashMap<>();
	private final List<String> codes = new ArrayList<>();
	private final List<JSONObject> products = new ArrayList<>();
	private final List<String> iconNames = new ArrayList<>();
	private final Map<String, byte[]> icons = new HashMap<>();
	private final int prodVer;
	private final Map<String, Term> terms = new HashMap<>();
	private final List<Tran> trans = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int nextTerm = 1, nextTran = 1001;
	private HttpServer http;

	public PaymentServer() {
		JSONObject seed = new JSONObject(new String(resource("seed.json"), UTF_8));
		offeredVersion = seed.getString("offer-version");
		prodVer = seed.getInt("prod-ver");
		for (Object code : seed.getJSONArray("codes"))
			codes.add((String) code);
		JSONObject seedUsers = seed.getJSONObject("users");
		for (String login : seedUsers.keySet())
			users.put(login, seedUsers.getString(login));
		for (Object name : seed.getJSONArray("icons")) {
			iconNames.add((String) name);
			icons.put((String) name, resource("icons/" + name + ".png"));
		}
		JSONArray prods = seed.getJSONArray("products");
		for (int i = 0; i < prods.length(); i++)
			products.add(prods.getJSONObject(i));
	}

	private static byte[] resource(String name) {
		try (InputStream in = PaymentServer.class.getResourceAsStream(name)) {
			if (in == null)
				throw new IllegalStateException("Нет ресурса " + name);
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized List<Tran> transactions() {
		return new ArrayList<>(trans);
	}

	public static void main(String[] args) throws Exception {
		PaymentServer server = new PaymentServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Сервер-заглушка слушает http://127.0.0.1:" + server.getPort() + "/");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] out;
			if ("GET".equals(ex.getRequestMethod())) {
				out = ("MIDlet-Name: PaysME\nMIDlet-Vendor: stub\nMIDlet-Version: " + offeredVersion + "\n")
						.getBytes(UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/vnd.sun.j2me.app-descriptor; charset=UTF-8");
			} else {
				byte[][] reply = answer(body, ex.getRequestHeaders().getFirst(SIGNATURE));
				out = reply[0];
				if (reply[1] != null)
					ex.getResponseHeaders().set(SIGNATURE, Des.mac(reply[1], out));
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			}
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
	}

	/** The reply body and the key to sign it with (null: unsigned). */
	private synchronized byte[][] answer(byte[] body, String sig) {
		Term term = null;
		JSONObject rep;
		try {
			JSONObject req;
			try {
				req = new JSONObject(new String(body, UTF_8));
			} catch (JSONException e) {
				throw new Fail(1, "Ошибка разбора запроса");
			}
			int msg = req.optInt("msg", -1);
			if (msg == 12) {
				rep = new JSONObject().put("time", System.currentTimeMillis() / 1000);
			} else if (msg == 1000) {
				rep = register(req, body, sig);
			} else {
				term = terms.get(req.optString("term"));
				if (term == null)
					throw new Fail(3, "Терминал не зарегистрирован");
				if (!Des.mac(term.key, body).equals(sig))
					throw new Fail(2, "Ошибка проверки подписи пакета");
				if (msg != 1 && (term.session == null || !term.session.equals(req.optString("session"))))
					throw new Fail(4, "Сессия не открыта, выполните вход в систему");
				rep = dispatch(msg, req, term);
			}
			rep.put("error", 0);
		} catch (Fail f) {
			rep = new JSONObject().put("error", f.code).put("error-text", f.getMessage());
		}
		return new byte[][] { rep.toString().getBytes(UTF_8), term == null ? null : term.key };
	}

	private JSONObject register(JSONObject req, byte[] body, String sig) throws Fail {
		int rcode = req.optInt("rcode", -1);
		for (String code : codes) {
			byte[] codeBytes = code.getBytes(US_ASCII);
			if (Des.crc16(codeBytes) == rcode && Des.mac(codeBytes, body).equals(sig)) {
				byte[] rkey = Des.randomKey(random), akey = Des.randomKey(random);
				Term term = new Term();
				term.id = "T" + nextTerm++;
				term.key = akey;
				terms.put(term.id, term);
				return new JSONObject().put("term", term.id).put("mk", b64(Des.encrypt(codeBytes, rkey)))
						.put("sk", b64(Des.encrypt(rkey, akey))).put("enccv", b64(Des.encrypt(akey, new byte[8])));
			}
		}
		throw new Fail(5, "Неверный код регистрации");
	}

	private JSONObject dispatch(int msg, JSONObject req, Term term) throws Fail {
		switch (msg) {
		case 1:
			checkUser(req);
			term.session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			return new JSONObject().put("session", term.session);
		case 9:
			checkUser(req);
			String login = req.optString("new-login");
			if (login.isEmpty())
				throw new Fail(6, "Не задан новый логин");
			users.remove(req.getString("login"));
			users.put(login, req.optString("new-pwd"));
			return new JSONObject();
		case 1001:
			return config(req);
		case 10:
			return pay(req, term);
		case 15: {
			Tran tran = find(term, req);
			if (tran.state != 1)
				throw new Fail(8, "Провести можно только новую транзакцию, состояние: " + label(tran.state));
			// a "delayed" product is still processing after the perform; a status request finishes it
			tran.state = product(tran.pid).optBoolean("delayed") ? 28 : 3;
			return status(tran);
		}
		case 11: {
			Tran tran = find(term, req);
			if (tran.state == 28)
				tran.state = 3;
			return status(tran);
		}
		case 4: {
			Tran tran = null;
			if (req.has("tran-id"))
				tran = find(term, req);
			else if (req.has("cl-tran"))
				for (Tran candidate : mine(term))
					if (candidate.clTran == req.optLong("cl-tran"))
						tran = candidate;
			if (tran == null)
				throw new Fail(7, "Транзакция не найдена");
			if (tran.state != 1)
				throw new Fail(8, "Отменить можно только новую транзакцию, состояние: " + label(tran.state));
			tran.state = 2;
			return new JSONObject().put("state-id", tran.state);
		}
		case 19:
			return history(req, term);
		case 1015:
			return text(shiftReport(term, day(req.optString("date"))));
		case 1014:
			return text(encash(term));
		case 14:
			return report(req, term);
		default:
			throw new Fail(1, "Неизвестный тип сообщения " + msg);
		}
	}

	private void checkUser(JSONObject req) throws Fail {
		String pwd = users.get(req.optString("login"));
		if (pwd == null || !pwd.equals(req.optString("pwd")))
			throw new Fail(5, "Неверный логин или пароль");
	}

	private JSONObject config(JSONObject req) throws Fail {
		int options = req.optInt("update-options");
		JSONObject rep = new JSONObject().put("last-prod-ver", prodVer).put("icons-qnty", iconNames.size());
		if ((options & 2) != 0) {
			JSONArray prod = new JSONArray(), names = new JSONArray();
			for (JSONObject product : products) {
				JSONObject copy = new JSONObject(product.toString());
				copy.remove("forbidden");
				copy.remove("delayed");
				copy.remove("icon");
				prod.put(copy);
				if (product.has("icon"))
					names.put(new JSONObject().put("pid", product.getInt("pid")).put("img-name", product.getString("icon")));
			}
			rep.put("prod", prod).put("prod-icon-names", names);
		}
		if (options == 8) {
			int start = req.optInt("icon-start"), qnty = req.optInt("icon-qnty");
			if (start < 1 || qnty < 1)
				throw new Fail(6, "Не заданы параметры страницы иконок");
			JSONArray page = new JSONArray();
			for (int i = start - 1; i < Math.min(iconNames.size(), start - 1 + qnty); i++) {
				String name = iconNames.get(i);
				page.put(new JSONObject().put("img-name", name).put("img", b64(icons.get(name))));
			}
			rep.put("icon-data", page);
		}
		return rep;
	}

	private JSONObject product(int pid) {
		for (JSONObject product : products)
			if (product.getInt("pid") == pid)
				return product;
		return null;
	}

	private JSONObject pay(JSONObject req, Term term) throws Fail {
		JSONObject product = product(req.optInt("pid", -1));
		if (product == null)
			throw new Fail(20013, "Продукт не найден");
		if (product.optBoolean("forbidden"))
			throw new Fail(20014, "Продажа продукта запрещена");
		long nominal = req.optLong("nominal"), amount = req.optLong("amount"), comm = req.optLong("comm");
		JSONArray rules = product.optJSONArray("comm");
		if (comm != expectedFee(rules == null ? new JSONArray() : rules, nominal, amount)
				|| amount != nominal + comm)
			throw new Fail(20015, "Некорректная комиссия");
		Tran tran = new Tran();
		tran.id = nextTran++;
		tran.term = term.id;
		tran.pid = product.getInt("pid");
		tran.name = product.getString("name");
		tran.msisdn = req.optString("msisdn");
		tran.nominal = nominal;
		tran.amount = amount;
		tran.clTran = req.optLong("cl-tran");
		tran.comment = req.optString("comment");
		tran.act = req.optInt("act");
		tran.date = new Date();
		tran.state = 1;
		trans.add(tran);
		return new JSONObject().put("tran-id", tran.id);
	}

	/** The fee the client computes (PaymentDataScreen.chargesClientFee / toClientAmount / toAccountAmount). */
	static long expectedFee(JSONArray rules, long nominal, long amount) {
		boolean onTop = true;
		for (int i = 0; i < rules.length(); i++) {
			long percent = rules.getJSONObject(i).optLong("cm-p"), fixed = rules.getJSONObject(i).optLong("cm-am");
			if (percent != 0 || fixed != 0) {
				onTop = percent != 0 ? percent > 0 : fixed > 0;
				break;
			}
		}
		JSONObject rule = null;
		long base = onTop ? nominal : amount;
		for (int i = 0; i < rules.length() && rule == null; i++)
			if (rules.getJSONObject(i).optLong("cm-l") <= base && base <= rules.getJSONObject(i).optLong("cm-h"))
				rule = rules.getJSONObject(i);
		if (onTop)
			return rule == null ? 0 : rule.optLong("cm-p") != 0 ? (nominal * 10 * rule.optLong("cm-p") / 10000 + 5) / 10
					: rule.optLong("cm-am");
		long account = 0;
		if (rule != null)
			account = amount + (rule.optLong("cm-p") != 0 ? (amount * 10 * rule.optLong("cm-p") / 10000 - 5) / 10
					: rule.optLong("cm-am"));
		return amount - Math.max(account, 0);
	}

	private Tran find(Term term, JSONObject req) throws Fail {
		if (!req.has("tran-id"))
			throw new Fail(6, "Не задан номер транзакции");
		for (Tran tran : mine(term))
			if (tran.id == req.optInt("tran-id"))
				return tran;
		throw new Fail(7, "Транзакция " + req.opt("tran-id") + " не найдена");
	}

	private List<Tran> mine(Term term) {
		List<Tran> list = new ArrayList<>();
		for (Tran tran : trans)
			if (tran.term.equals(term.id))
				list.add(tran);
		return list;
	}

	private List<Tran> between(Term term, Date from, Date to) {
		List<Tran> list = new ArrayList<>();
		for (Tran tran : mine(term))
			if (!tran.date.before(from) && tran.date.before(to))
				list.add(tran);
		return list;
	}

	private static JSONObject status(Tran tran) {
		JSONArray info = new JSONArray().put("Чек N " + tran.id).put(tran.name).put("Номер: " + tran.msisdn)
				.put("Сумма на счет: " + money(tran.nominal) + " грн")
				.put("Комиссия: " + money(tran.amount - tran.nominal) + " грн")
				.put("Итого: " + money(tran.amount) + " грн")
				.put("Дата: " + format("dd.MM.yyyy HH:mm:ss", tran.date)).put("Состояние: " + label(tran.state));
		return new JSONObject().put("state-id", tran.state).put("tn-error", "").put("add-info", info);
	}

	private JSONObject history(JSONObject req, Term term) throws Fail {
		int n = req.optInt("i-cnt");
		if (n <= 0)
			throw new Fail(6, "Не задано количество транзакций");
		List<Tran> list = mine(term);
		JSONArray rows = new JSONArray();
		for (Tran tran : list.subList(Math.max(0, list.size() - n), list.size()))
			rows.put(new JSONObject().put("tran-id", tran.id).put("pid", tran.pid).put("name", tran.name)
					.put("msisdn", tran.msisdn).put("nominal", tran.nominal).put("amount", tran.amount)
					.put("cl-tran", tran.clTran).put("comment", tran.comment).put("act", tran.act)
					.put("date", format("yyyyMMddHHmmss", tran.date)).put("state-id", tran.state));
		return new JSONObject().put("trans", rows);
	}

	private List<String> shiftReport(Term term, Date day) {
		List<Tran> list = between(term, day, plusDays(day, 1));
		List<String> lines = new ArrayList<>();
		lines.add("Отчет за смену " + format("dd.MM.yyyy", day));
		lines.add("Терминал " + term.id);
		for (int state = 1; state <= 3; state++) {
			int n = 0;
			long sum = 0;
			for (Tran tran : list)
				if (tran.state == state) {
					n++;
					sum += tran.amount;
				}
			lines.add(label(state) + ": " + n + " шт., " + money(sum) + " грн");
		}
		long[] s = sums(list);
		lines.add("Итого проведено: " + money(s[2]) + " грн, комиссия " + money(s[2] - s[1]) + " грн");
		return lines;
	}

	private List<String> encash(Term term) {
		List<Tran> list = new ArrayList<>();
		for (Tran tran : mine(term))
			if (tran.state == 3 && !tran.encashed) {
				tran.encashed = true;
				list.add(tran);
			}
		Date now = new Date();
		long[] s = sums(list);
		List<String> lines = new ArrayList<>();
		lines.add("Инкассация терминала " + term.id);
		lines.add("Период: " + format("dd.MM.yyyy HH:mm", term.since) + " - " + format("dd.MM.yyyy HH:mm", now));
		lines.add("Проведено платежей: " + s[0]);
		lines.add("Сумма: " + money(s[2]) + " грн");
		term.since = now;
		return lines;
	}

	private JSONObject report(JSONObject req, Term term) throws Fail {
		Map<String, Date> params = new HashMap<>();
		Object raw = req.opt("param");
		JSONArray paramList = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
		if (raw instanceof JSONObject)
			paramList.put(raw);
		for (int i = 0; i < paramList.length(); i++) {
			JSONObject param = paramList.optJSONObject(i);
			if (param == null || param.optInt("param-type") != 1)
				throw new Fail(6, "Неверный параметр отчета");
			params.put(param.optString("param-tag"), day(param.optString("param")));
		}
		// The client sends only its last parameter (see loadReport), so either end stands in for both.
		Date from = first(params, "dateFrom", "date", "dateTo"), to = first(params, "dateTo", "date", "dateFrom");
		if (from == null)
			throw new Fail(6, "Не заданы параметры отчета");
		List<Tran> list = between(term, from, plusDays(to, 1));
		String period = format("dd.MM.yyyy", from) + " - " + format("dd.MM.yyyy", to);
		List<String> lines = new ArrayList<>();
		switch (req.optInt("report-id", -1)) {
		case 0: {
			lines.add("Продажи за период " + period);
			Map<String, long[]> byProduct = new LinkedHashMap<>();
			for (Tran tran : list)
				if (tran.state == 3) {
					long[] s = byProduct.computeIfAbsent(tran.pid + " " + tran.name, k -> new long[2]);
					s[0]++;
					s[1] += tran.amount;
				}
			for (Map.Entry<String, long[]> e : byProduct.entrySet())
				lines.add(e.getKey() + ": " + e.getValue()[0] + " шт., " + money(e.getValue()[1]) + " грн");
			long[] s = sums(list);
			lines.add("Итого: " + s[0] + " шт., " + money(s[2]) + " грн");
			break;
		}
		case 1:
			lines.add("Детальные продажи за период " + period);
			for (Tran tran : list)
				lines.add("N " + tran.id + " " + format("dd.MM.yyyy HH:mm", tran.date) + " " + tran.name + " " + tran.msisdn
						+ " " + money(tran.amount) + " грн " + label(tran.state));
			lines.add("Всего транзакций: " + list.size());
			break;
		case 2: {
			long[] s = sums(list);
			lines.add("Финансовый отчет за " + (from.equals(to) ? format("dd.MM.yyyy", from) : period));
			lines.add("Проведено платежей: " + s[0]);
			lines.add("Сумма на счета: " + money(s[1]) + " грн");
			lines.add("Принято от клиентов: " + money(s[2]) + " грн");
			lines.add("Комиссия: " + money(s[2] - s[1]) + " грн");
			break;
		}
		default:
			throw new Fail(6, "Неизвестный отчет " + req.opt("report-id"));
		}
		return text(lines);
	}

	/** Performed transactions of the list: {count, sum of nominal, sum of amount}. */
	private static long[] sums(List<Tran> list) {
		long[] s = new long[3];
		for (Tran tran : list)
			if (tran.state == 3) {
				s[0]++;
				s[1] += tran.nominal;
				s[2] += tran.amount;
			}
		return s;
	}

	private static Date first(Map<String, Date> params, String... tags) {
		for (String tag : tags)
			if (params.get(tag) != null)
				return params.get(tag);
		return null;
	}

	private static JSONObject text(List<String> lines) {
		return new JSONObject().put("text", new JSONArray(lines));
	}

	/** "yyyyMMdd000000" -> local midnight of that day. */
	private static Date day(String value) throws Fail {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			f.setLenient(false);
			if (value.length() != 14)
				throw new ParseException(value, 0);
			return f.parse(value.substring(0, 8));
		} catch (ParseException e) {
			throw new Fail(6, "Неверная дата: " + value);
		}
	}

	private static Date plusDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	private static String money(long kop) {
		return (kop < 0 ? "-" : "") + Math.abs(kop) / 100 + "." + String.format("%02d", Math.abs(kop) % 100);
	}

	private static String label(int state) {
		return state == 1 ? "Создан" : state == 2 ? "Отменен" : state == 3 ? "Проведен" : state == 28 ? "В обработке" : "Неизвестен";
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
