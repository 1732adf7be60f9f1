/*
 * Implements the terminal side of a JSON-over-HTTP payment protocol: registering the terminal,
 * logging in, loading products, icons, transactions and reports, and creating, checking,
 * performing and cancelling payments. Each public operation builds a JsonObject tagged with a
 * numeric "msg" code and hands it to sendRequest. sendRequest adds the protocol, terminal and
 * session fields, optionally signs the body with an HMAC header, POSTs it, checks the reply's
 * signature and parses it. Callers then treat a nonzero "error" as failure and copy the reply
 * fields into model objects or settings. register stores the terminal id and key that signed
 * requests use, and login stores the session that every later request carries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

public final class ServerClient {
	/**
	 * Source of settings, the server URL, progress messages, the product store and the product
	 * list; every request and every parsed result goes through it.
	 */
	private final StoreController context;
	/**
	 * Null until login succeeds and again after clearSession; while it is non-empty, sendRequest
	 * adds it to every request as "session".
	 */
	private String sessionKey;
	/**
	 * Element 0 holds the local epoch seconds of the last successful time sync and element 1 holds
	 * the server's "time" value; zero in element 0 means no sync has happened yet.
	 */
	private int[] serverTime = new int[2];

	/**
	 * Public so a CommandListener2 that receives it from sendPayment can tell which server refusal
	 * occurred.
	 */
	public static final Command saleForbiddenCommand = new Command(
			"Продажа продукта запрещена", Command.OK, 0);

	/**
	 * Delivered to the payment's listener when the server answers a payment with error 20015.
	 */
	private static Command badCommissionCommand = new Command(
			"Некорректная комиссия", Command.OK, 0);

	public ServerClient(StoreController context) {
		this.context = context;
	}

	/**
	 * Built on the first signed request from the stored private key and then reused; register sets
	 * it to null so the key it stores takes effect.
	 */
	private HmacSigner signer;

	/**
	 * Mutates request in place before sending it. Any failure, from building the body to parsing
	 * the reply, surfaces as ApiException, and the connection is closed on every path.
	 */
	private JsonObject sendRequest(JsonObject request, boolean useAuthorization,
			String signPass) throws ApiException {
		System.gc();

		try {
			// Every request carries protocol version 2.
			request.putInt("proto", 2);
			// The terminal id is left out while the stored id is empty; after register stores one,
			// it goes with every request.
			if (context.getSettings().getImei().length() > 0)
				request.putString("term",
						context.getSettings().getImei());
			if (sessionKey != null && sessionKey.length() > 0)
				request.putString("session", sessionKey);
		} catch (JsonException e) {
			throw new ApiException("Ошибка установки атрибутов пакета");
		}
		context.showProgress("Открытие соединения");

		HttpConnection connection;
		try {
			// Connector.open returns a generic Connection, so a URL with a non-HTTP scheme fails
			// on the cast and is reported as its own error.
			connection = (HttpConnection) Connector.open(context.getServerUrl());
		} catch (ClassCastException e) {
			throw new ApiException("URL запроса не http");
		} catch (IOException e) {
			throw new ApiException("Не могу открыть соединение: "
					+ e.getMessage());
		}

		// This outer try exists only for the finally block that closes the connection, including
		// when an ApiException is thrown inside.
		try {
			try {
				connection.setRequestMethod(HttpConnection.POST);
			} catch (IOException e) {
				throw new ApiException("Ошибочный метод HTTP: "
						+ HttpConnection.POST);
			}

			context.showProgress("Посылка запроса");
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				byte[] requestData;
				try {
					// The body is the JSON text followed by a newline, encoded as UTF-8. The same
					// bytes are both signed and sent, so the signature covers the newline.
					stream.write((request.toString() + "\n").getBytes("UTF-8"));
					stream.flush();
					requestData = stream.toByteArray();
				} finally {
					stream.close();
				}
				// A signed request uses the signer keyed by the stored private key, which register
				// sets; before that key exists the signer is built from whatever settings return.
				if (useAuthorization) {
					if (signer == null)
						signer = new HmacSigner(context.getSettings().getPrivateKey());
					// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
					// the full body here.
					connection.setRequestProperty("X-Spek-Signature",
							signer.computeMac(stream.toByteArray()));
				}
				// A non-empty signPass signs this one request with a throwaway signer keyed by the
				// pass's bytes in the platform default encoding; register relies on this because
				// it sends useAuthorization as false.
				if (signPass != null && !signPass.equals("")) {
					connection.setRequestProperty("X-Spek-Signature",
							new HmacSigner(signPass.getBytes()).computeMac(stream.toByteArray()));
				}
				connection.setRequestProperty("Content-Type",
						"application/json; charset=UTF-8");
				// The body is written and its stream closed before the response code is read.
				OutputStream out = connection.openOutputStream();
				try {
					out.write(requestData);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new ApiException("Ошибка записи запроса: "
						+ e.getMessage());
			}

			context.showProgress("Получение ответа");
			int responseCode;
			try {
				responseCode = connection.getResponseCode();
			} catch (IOException e) {
				throw new ApiException("Ошибка получения запроса: "
						+ e.getMessage());
			}

			// Only HTTP 200 is accepted; any other status becomes an ApiException that carries the
			// code.
			if (responseCode != HttpConnection.HTTP_OK)
				throw new ApiException("Ошиибочный код HTTP: " + responseCode);

			context.showProgress("Получение ответа");
			String responseString;
			try {
				InputStream in = connection.openInputStream();
				try {
					// Read response data
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					try {
						byte[] buffer = new byte[1024];
						int read;
						// Reads until end of stream, so the whole reply is held in memory before
						// it is verified and parsed.
						while ((read = in.read(buffer)) >= 0)
							data.write(buffer, 0, read);
					} finally {
						data.close();
					}
					// verify signature
					if (useAuthorization && signer != null) {
						String signature = connection
								.getHeaderField("X-Spek-Signature");
						signer.verify(data.toByteArray(), signature);
					}
					// Decode as UTF-8
					responseString = new String(data.toByteArray(), "UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new ApiException("Ошибка чтения ответа: "
						+ e.getMessage());
			}

			System.gc();

			JsonObject response;
			try {
				response = new JsonObject(responseString);
			} catch (JsonException e) {
				throw new ApiException("Ошибка разбора данных ответа: "
						+ e.getMessage());
			}
			return response;
		} finally {
			// Close connection
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Builds the exception for a server-reported error; a blank text is replaced, e.g. code 7 with
	 * empty "error-text" gives "Неопределенная ошибка 7".
	 */
	private static ApiException makeError(int errorCode, String errorMessage) {
		if (Base64Util.isBlank(errorMessage))
			errorMessage = "Неопределенная ошибка " + errorCode;
		return new ApiException(errorCode, errorMessage);
	}

	/**
	 * Registration order: sync time, send msg 1000 signed with the registration code, decrypt the
	 * key chain from the reply, check it, and only then persist the terminal id and key.
	 */
	public final void register(String registrationCode, String version)
			throws ApiException {
		syncTime();

		JsonObject request = new JsonObject();
		try {
			byte[] rcode = registrationCode.getBytes();

			// Drops the cached signer, so the next signed request builds one from the key that
			// is stored below.
			signer = null;
			request.putInt("msg", 1000);
			// Only a CRC-16 of the registration code goes over the wire. Its full bytes are used as
			// the first decryption key and as the HMAC pass for this request.
			request.putInt("rcode", Base64Util.crc16(rcode, rcode.length));
			request.putString("version", version);

			JsonObject response = sendRequest(request, false, registrationCode);

			// The convention used by every call: a nonzero "error" in the reply is turned into an
			// ApiException with the server's code and text.
			if (response.optInt("error") != 0)
				throw makeError(response.optInt("error"),
						response.optString("error-text"));

			// Each output buffer is 8 bytes, and the loop below checks all 8 bytes of checkValue.
			byte[] rkey = new byte[8];
			byte[] akey = new byte[8];
			byte[] checkValue = new byte[8];
			byte[] mk = Base64Util.decodeBase64(response.getString("mk"));
			byte[] sk = Base64Util.decodeBase64(response.getString("sk"));
			byte[] enccv = Base64Util.decodeBase64(response.getString("enccv"));
			String tid = response.getString("term");

			// The reply's mk, sk and enccv are decrypted as a chain. The code bytes decrypt
			// mk into rkey, rkey decrypts sk into akey, and akey decrypts enccv.
			new BlockCipher(false, rcode).processBlock(mk, 0, rkey, 0);

			new BlockCipher(false, rkey).processBlock(sk, 0, akey, 0);

			new BlockCipher(false, akey).processBlock(enccv, 0, checkValue, 0);

			// Any nonzero byte in the decrypted check value rejects the reply before anything is
			// stored, so a failed registration leaves the previous terminal id and key in place.
			for (int i = 0; i < 8; i++)
				if (checkValue[i] != 0)
					throw new ApiException("Ошибка подписи");

			// The terminal id becomes the "term" that sendRequest adds from now on, and akey
			// becomes the HMAC key the next signed request loads into a new signer.
			context.getSettings().setImei(tid);
			context.getSettings().setPrivateKey(akey);
		} catch (JsonException e) {
			throw new ApiException("Ошибка регистрации");
		}
	}

	public final boolean login(String login, String password,
			String terminalId, String version) throws ApiException {
		// The time sync runs first and may send its own unsigned request.
		syncTime();

		// Prepare request
		JsonObject request = new JsonObject();
		try {
			request.putInt("msg", 1);
			request.putString("login", login);
			request.putString("pwd", password);
			request.putString("term", terminalId);
			request.putString("version", version);
		} catch (JsonException e) {
			throw new ApiException("Ошибка задания параметров аутентификации");
		}

		// Send request
		JsonObject response = sendRequest(request, true, null);
		boolean resetRequired = false;

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));
		try {
			// The session key kept here is attached by sendRequest to all later requests; a reply
			// without it fails the login.
			sessionKey = response.getString("session");
		} catch (JsonException e) {
			throw new ApiException(
					"Ошибка пакета аутентификации, не задан ключ сессии");
		}
		return resetRequired;
	}

	/**
	 * Requests the server time, at most once per 30 minutes.
	 */
	private void syncTime() throws ApiException {
		// The interval is measured on the device clock in seconds, e.g. with the last sync at
		// 1000000, a call at 1001799 sends nothing and a call at 1001800 syncs again.
		long nowEpochSec = System.currentTimeMillis() / 1000;
		int[] nowTime = new int[] { (int) nowEpochSec, 0 };

		if (serverTime[0] == 0 || nowTime[0] - serverTime[0] >= 60 * 30) {
			JsonObject request = new JsonObject();
			try {
				request.putInt("msg", 12);
			} catch (JsonException e) {
				throw new ApiException("Ошибка параметров " + e.getMessage());
			}

			// The time request is unsigned and carries only msg 12 plus the fields sendRequest
			// adds.
			JsonObject response = sendRequest(request, false, null);

			if (response.optInt("error") != 0)
				throw makeError(response.optInt("error"),
						response.optString("error-text"));
			try {
				nowTime[1] = response.getInt("time");
			} catch (JsonException e) {
				throw new ApiException("Ошибка данных времени "
						+ e.getMessage());
			}

			// The stored array is replaced only after a complete, error-free reply, so a failed
			// sync is retried on the next call.
			serverTime = nowTime;
		}
	}

	/**
	 * Requests as many history entries as the settings' item count and appends each parsed one to
	 * destination. A malformed entry stops the loop with its 1-based position, and entries added
	 * before it stay in destination.
	 */
	public final void loadTransactions(PaymentList destination)
			throws ApiException {
		// Prepare request
		JsonObject request = new JsonObject();
		try {
			request.putInt("msg", 19);
			request.putInt("i-cnt", context.getSettings().getHistoryItemCount());
		} catch (JsonException e) {
			throw new ApiException("Ошибка установки параметров "
					+ e.getMessage());
		}

		// Send request
		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));

		context.showProgress("Запись транзакций");
		// A reply without "trans" adds nothing and is not an error.
		JsonArray transactions = response.optArray("trans");
		if (transactions != null)
			for (int i = 0; i < transactions.length(); i++)
				try {
					destination.add(parseTransaction(transactions.getObject(i)));
				} catch (JsonException e) {
					throw new ApiException("Ошибка формата транзакции "
							+ (i + 1) + " " + e.getMessage());
				}
	}

	/**
	 * Loads the product configuration; when bit 3 of the options is set,
	 * the product icons are reloaded as well.
	 */
	public final void loadConfig(int options) throws ApiException {

		System.gc();
		final int DEFAULT_PAGE_SIZE = 5;
		int iconpackCount = DEFAULT_PAGE_SIZE;
		int options1;
		// Bit 3 (value 8) selects icon loading, e.g. options 9 gives loadIcons true and options1
		// equal to 1. The bit is stripped from the first request because icons are fetched by
		// separate paged requests.
		boolean loadIcons = (options & (1 << 3)) == (1 << 3);

		// Prepare request
		JsonObject request = new JsonObject();
		try {
			options1 = options & ~(1 << 3);
			request.putInt("msg", 1001);
			request.putInt("last-prod-ver", context.getSettings().getProductsVersion());
			request.putInt("update-options", options1);
			request.putInt("supported-comms", 1);
		} catch (JsonException e) {
			throw new ApiException("Ошибка установки параметров "
					+ e.getMessage());
		}

		// Send request
		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));

		context.showProgress("Запись конфигурации");

		// The saved version never moves backwards, even when the reply's version is lower or
		// missing.
		int productsVersion = Math.max(response.optInt("last-prod-ver"),
				context.getSettings().getProductsVersion());

		JsonArray products = response.optArray("prod");
		JsonArray iconPack = response.optArray("prod-icon-names");

		// The products are parsed against the reply's icon-name list, and a bad product aborts
		// with its 1-based position.
		if (products != null)
			// Заполнение продуктов
			for (int i = 0; i < products.length(); i++)
				try {
					parseProduct(products.getObject(i), iconPack);
				} catch (JsonException e) {
					throw new ApiException("Ошибка формата продукта "
							+ (i + 1) + " " + e.getMessage());
				}

		// When "icons-qnty" is absent or zero, the paging loop below does not run.
		int iconCount = response.optInt("icons-qnty");
		System.gc();
		// Загрузка изображений
		if (loadIcons) {
			// The store is emptied before the first page, so a failure partway leaves only the
			// pages that did arrive.
			context.getProductStore().clear(true);
			// Pages start at 1 in steps of 5, e.g. icons-qnty 11 or 12 requests starts 1, 6 and 11.
			for (int start = 1; start <= iconCount; start += DEFAULT_PAGE_SIZE) {
				// The same request object is passed on each time, and loadIcons rewrites its
				// paging fields for each page.
				loadIcons(request, start, iconpackCount);
			}

		}
		// Установить параметры
		context.getSettings().setProductsVersion(productsVersion);
		context.getSettings().setProductsMetadataVersion(5);
		context.getSettings().setImagesMetadataVersion(4);
	}

	/**
	 * Each page is a separate signed request. The shared request's "update-options" is replaced by
	 * the icon bit alone, and "icon-start" and "icon-qnty" are set, so the page size sent is 5
	 * whatever count holds.
	 */
	private void loadIcons(JsonObject request, int start, int count)
			throws ApiException {
		System.gc();
		try {
			request.remove("update-options");
			request.putInt("update-options", (1 << 3));
			request.putInt("icon-start", start);
			request.putInt("icon-qnty", 5);
		} catch (JsonException e) {
			throw new ApiException("Ошибка установки параметров "
					+ e.getMessage());
		}

		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));

		context.showProgress("Запись картинок");

		response.optArray("icon");
		JsonArray iconData = response.optArray("icon-data");

		// Every "icon-data" entry becomes an ImageResource holding its name and decoded Base64
		// bytes and is added to the product store; a malformed entry aborts with its 1-based
		// position.
		if (iconData != null)
			for (int i = 0; i < iconData.length(); i++)
				try {
					JsonObject item = iconData.getObject(i);
					ImageResource iconImage = new ImageResource();
					iconImage.setName(item.getString("img-name"));
					iconImage.setImageData(Base64Util.decodeBase64(item
							.getString("img")));
					context.getProductStore().add(iconImage);
				} catch (JsonException e) {
					throw new ApiException("Ошибка формата иконки "
							+ (i + 1) + " " + e.getMessage());
				}

		System.gc();
	}

	/**
	 * Builds one Settings record per product and saves it to the product list. "act-data" is
	 * required and "comm" is optional.
	 */
	private void parseProduct(JsonObject productData, JsonArray imagesArr)
			throws JsonException {
		// A fresh Settings object serves as the record for a single product, filled from the reply
		// and then saved.
		Settings productConfig = new Settings();

		// Идентификатор продукта
		short productId = (short) productData.getInt("pid");
		productConfig.setProductId(productId);

		// Наименование
		productConfig.setOperatorName(productData.getString("name"));
		// The order value is narrowed to short; "product-type" defaults to 3002 and "nom" to 0
		// when absent.
		productConfig.setSortOrder((short) productData.getInt("sq"));
		productConfig.setProductType((short) productData.intOrDefault("product-type", 3002));
		productConfig.setNominal(productData.intOrDefault("nom", 0));
		productConfig.setTemplateName(productData.getString("template-name"));
		// Имя иконки продукта
		if (imagesArr != null)
			for (int i = 0; i < imagesArr.length(); i++) {
				// The first icon entry whose "pid" matches this product, compared as short, gives
				// the icon name. Malformed entries are skipped silently, and with no match the
				// icon name stays unset.
				try {
					JsonObject iconEntry = imagesArr.getObject(i);
					if (productId == (short) iconEntry.getInt("pid")) {
						productConfig
								.setIconName(iconEntry.getString("img-name"));
						break;
					}
				} catch (JsonException ignore) {
				}
			}
		@SuppressWarnings("unchecked")
		Vector accountTypeList = new Vector();
		// getArray fails when "act-data" is missing, and the JsonException reaches loadConfig,
		// which reports the product's position.
		JsonArray actDataArr = productData.getArray("act-data");
		for (int i = 0; i < actDataArr.length(); i++) {
			JsonObject actData = actDataArr.getObject(i);

			ReportItem accountType = new ReportItem();
			accountType.setCode(actData.getInt("act"));
			accountType.setName(actData.getString("name"));
			accountType.setFormat(actData.optString("format"));
			accountTypeList.addElement(accountType);
		}
		// The Vector is copied into a typed array because the setter takes ReportItem[].
		ReportItem accountTypes[] = new ReportItem[accountTypeList.size()];
		accountTypeList.copyInto(accountTypes);
		productConfig.setAccountTypes(accountTypes);
		@SuppressWarnings("unchecked")
		Vector feeRuleList = new Vector();
		// Without "comm" the product gets an empty fee-rule array rather than null.
		JsonArray commsArr = productData.optArray("comm");
		if (commsArr != null)
			for (int i = 0; i < commsArr.length(); i++) {
				JsonObject commData = commsArr.getObject(i);

				Bounds feeRule = new Bounds();
				feeRule.setFixedFee(commData.optInt("cm-am"));
				feeRule.setPercentFee(commData.optInt("cm-p"));
				feeRule.setMinAmount(commData.optInt("cm-l"));
				feeRule.setMaxAmount(commData.optInt("cm-h"));

				feeRuleList.addElement(feeRule);
			}
		Bounds feeRules[] = new Bounds[feeRuleList.size()];
		feeRuleList.copyInto(feeRules);
		productConfig.setFeeRules(feeRules);

		// Saved immediately, so products parsed before a later failing one stay in the list.
		context.getProductList().addOrReplace(productConfig);
	}

	/**
	 * Copies a history entry into a Payment. The commission is derived as "amount" minus
	 * "nominal", e.g. amount 10500 and nominal 10000 give 500; the date string goes through
	 * Account.parseDate into setCounterparty, and "state-id" goes through PaymentStatus.fromCode.
	 */
	private static Payment parseTransaction(JsonObject transactionData)
			throws ApiException {

		Payment transaction = new Payment();

		try {
			// Идентификатор
			transaction.setSerial(transactionData.getInt("tran-id"));
			// Номер продукта
			transaction.setProductId(
					(short) transactionData.getInt("pid"));
			transaction.setAddress(
					transactionData.getString("name"));
			transaction.setAccountNumber(
					transactionData.getString("msisdn"));
			transaction.setQuantity(transactionData.getInt("nominal"));
			// Комиссия
			transaction.setCommission(transactionData.getInt("amount")
					- transaction.getQuantity());
			transaction.setMillis(transactionData
					.getInt("cl-tran"));
			transaction.setComment(
					transactionData.optString("comment"));
			transaction.setAccountType(transactionData.optInt("act"));
			// Дата
			transaction.setCounterparty(Account
					.parseDate(transactionData.getString("date")));
			// Статус
			transaction.setType(PaymentStatus.fromCode(transactionData
					.getInt("state-id")));

		} catch (JsonException e) {
			// A missing field and an unparsable value are reported with different messages.
			throw new ApiException("Ошибка получения данных "
					+ e.getMessage());
		} catch (DataFormatException e) {
			throw new ApiException("Ошибка разбора данных "
					+ e.getMessage());
		}
		return transaction;
	}

	/**
	 * Procedure for payment processing request
	 */

	public final void sendPayment(Payment payment, CommandListener2 destination)
			throws ApiException {
		// The sent "amount" is quantity plus commission, e.g. 10000 + 500 = 10500, and the
		// commission is sent again as "comm". On success the server's "tran-id" becomes the
		// payment's serial.
		try {
			JsonObject request = new JsonObject();
			try {
				request.putInt("msg", 10);
				request.putInt("pid",
						payment.getProductId());
				request.putString("msisdn", payment.getAccountNumber());
				request.putInt("nominal", payment.getQuantity());
				request.putInt("amount", payment.getQuantity()
						+ payment.getCommission());
				request.putLong("cl-tran", payment.getMillis());
				request.putString("comment", payment.getComment());
				request.putInt("act", payment.getAccountType());
				// Прописываем комиссии
				request.putInt("comm", payment.getCommission());
			} catch (JsonException e) {
				throw new ApiException("Ошибка установки параметров "
						+ e.getMessage());
			}

			JsonObject response = sendRequest(request, true, null);

			if (response.optInt("error") != 0) {
				ApiException error = makeError(response.optInt("error"),
						response.optString("error-text"));

				// Make server command if command destination specified
				if (destination != null)
					switch (error.getCode()) {
					case 20014:
						destination.onCommand(saleForbiddenCommand, payment
								.getAddress());
						break;
					case 20015:
						destination.onCommand(badCommissionCommand, payment
								.getAddress());
						break;
					}
				throw error;
			}

			try {
				payment.setSerial(response.getInt("tran-id"));
			} catch (JsonException e) {
				throw new ApiException("Ошибка получения параметров "
						+ e.getMessage());
			}
		} catch (Throwable t) {
			// Anything thrown in the block propagates unchanged, whether an ApiException or an
			// unchecked error.
			throw rethrow(t);
		}
	}

	public final void requestStatus(Payment payment) throws ApiException {

		// Payments of kind 3001 are skipped without contacting the server.
		if (payment.getKind() == 3001)
			return;

		JsonObject request = new JsonObject();
		try {
			request.putInt("msg", 11);
			request.putInt("tran-id", payment.getSerial());
		} catch (JsonException e) {
			throw new ApiException("Ошибка установки параметров "
					+ e.getMessage());
		}

		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));

		try {
			// The setters run in order, so a malformed "add-info" after a valid "state-id" leaves
			// the type and reference already updated.
			payment.setType(PaymentStatus.fromCode(response
					.getInt("state-id")));
			// A missing "tn-error" leaves the reference as an empty string.
			payment.setReference(response.stringOrDefault("tn-error", ""));

			String[] paddingTags;
			JsonArray additionalTags = response.optArray("add-info");
			if (additionalTags == null) {
				paddingTags = new String[0];
			} else {
				paddingTags = new String[additionalTags.length()];
				for (int i = 0; i < paddingTags.length; i++)
					paddingTags[i] = additionalTags.getString(i);
			}
			payment.setTags(paddingTags);
		} catch (JsonException e) {
			throw new ApiException("Ошибка получения параметров "
					+ e.getMessage());
		}
	}

	/**
	 * Only CREATED payments may be cancelled; kind 3001 is skipped before that check.
	 */
	public final void cancelPayment(Payment payment) throws ApiException {

		if (payment.getKind() == 3001)
			return;

		if (payment.getType() != PaymentStatus.CREATED) {
			throw new ApiException(
					"Позволяется отменить только новую транзакцию");
		}

		JsonObject request = new JsonObject();
		try {
			request.putInt("msg", 4);
			// The server's id is used when known (serial above 0); otherwise the payment is named
			// by its client-side "cl-tran" value, e.g. serial 0 sends "cl-tran".
			if (payment.getSerial() > 0)
				request.putInt("tran-id", payment.getSerial());
			else {
				request.putLong("cl-tran", payment.getMillis());
			}
		} catch (JsonException e) {
			throw new ApiException("Ошибка установки параметров "
					+ e.getMessage());
		}

		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));

		// The status is set locally only after the server accepted the cancellation.
		payment.setType(PaymentStatus.CANCELLED);
	}

	public final void performPayment(Payment payment) throws ApiException {

		if (payment.getKind() == 3001)
			return;

		JsonObject request = new JsonObject();

		try {
			request.putInt("msg", 15);
			request.putInt("tran-id", payment.getSerial());
		} catch (JsonException e) {
			throw new ApiException("Ошибка параметров " + e.getMessage());
		}

		// msg 15 asks the server to carry out the payment identified by its serial.
		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0) {
			throw makeError(response.optInt("error"),
					response.optString("error-text"));
		} else {
			try {
				PaymentStatus state = PaymentStatus.fromCode(response
						.getInt("state-id"));
				String errorText = response.stringOrDefault("tn-error", "");

				String[] paddingTags;
				JsonArray additionalTags = response.optArray("add-info");

				if (additionalTags == null) {
					paddingTags = new String[0];
				} else {
					paddingTags = new String[additionalTags.length()];
					for (int i = 0; i < paddingTags.length; i++)
						paddingTags[i] = additionalTags.getString(i);
				}
				// All reply fields are read before any setter runs, so a malformed reply leaves
				// the payment unchanged.
				payment.setTags(paddingTags);
				payment.setType(state);
				payment.setReference(errorText);
			} catch (JsonException e) {
				throw new ApiException("Ошибка получения параметров "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Sends the stored terminal id together with old and new credentials; nothing beyond the error
	 * field is read from the reply.
	 */
	public final void changeLogin(String login, String newLogin,
			String password, String newPassword)
			throws ApiException {
		JsonObject request = new JsonObject();
		try {
			request.putInt("msg", 9);
			request.putString("term", context.getSettings().getImei());
			request.putString("login", login);
			request.putString("pwd", password);
			request.putString("new-login", newLogin);
			request.putString("new-pwd", newPassword);
		} catch (JsonException e) {
			throw new ApiException("Ошибка параметров " + e.getMessage());
		}

		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));
	}

	public final String[] loadCollectionReport() throws ApiException {
		JsonObject request = new JsonObject();
		try {
			request.putInt("msg", 1014);
		} catch (JsonException e) {
			throw new ApiException("Ошибка параметров " + e.getMessage());
		}

		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));

		String[] result;
		// The report's lines come from "text"; when it is absent the result is an empty array,
		// never null.
		JsonArray array = response.optArray("text");
		if (array == null) {
			result = new String[0];
		} else {
			result = new String[array.length()];
			for (int i = 0; i < array.length(); i++)
				result[i] = array.optString(i);
		}
		return result;
	}

	public final String[] loadDailyReport()
			throws ApiException {
		JsonObject request = new JsonObject();
		try {
			request.putInt("msg", 1015);
			Calendar calendar = Calendar.getInstance();
			// The date is four-digit year, two-digit month and two-digit day, then six zeros for
			// midnight. Calendar months count from 0, hence the +1, e.g. month index 2 is sent as
			// "03".
			request.putString(
					"date",
					Base64Util.padLeft(calendar.get(Calendar.YEAR) + "", 4, '0')
							+ Base64Util.padLeft(
									(calendar.get(Calendar.MONTH) + 1) + "", 2,
									'0')
							+ Base64Util.padLeft(
									calendar.get(Calendar.DAY_OF_MONTH) + "",
									2, '0') + "000000");
		} catch (JsonException e) {
			throw new ApiException("Ошибка установки параметров "
					+ e.getMessage());
		}

		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));

		String[] result;
		JsonArray array = response.optArray("text");
		if (array == null) {
			result = new String[0];
		} else {
			result = new String[array.length()];
			for (int i = 0; i < array.length(); i++)
				result[i] = array.optString(i);
		}
		return result;
	}

	/**
	 * Loops over the first paramCount entries, skipping any with a null value or blank tag. Only
	 * type 1, whose value must be a Calendar, is accepted; any other type throws, and the request
	 * is never sent.
	 */
	public final String[] loadReport(int reportId, Object[] paramValues,
			String[] paramTags, int[] paramTypes, int paramCount)
			throws ApiException {
		JsonObject request = new JsonObject();
		try {
			request.putInt("msg", 14);
			request.putInt("report-id", reportId);
			for (int i = 0; i < paramCount; i++)
				if (paramValues[i] != null && !Base64Util.isBlank(paramTags[i]))
					switch (paramTypes[i]) {
					case 1:
						// Date parameter
						Calendar calendar = (Calendar) paramValues[i];
						String date = Base64Util.padLeft(
								calendar.get(Calendar.YEAR) + "", 4, '0')
								+ Base64Util.padLeft(
										(calendar.get(Calendar.MONTH) + 1) + "",
										2, '0')
								+ Base64Util.padLeft(
										calendar.get(Calendar.DAY_OF_MONTH)
												+ "", 2, '0') + "000000";
						JsonObject reportParam = new JsonObject();
						reportParam.putInt("param-type", paramTypes[i]);
						reportParam.putString("param", date);
						reportParam.putString("param-tag", paramTags[i]);
						// Each date parameter is stored in a nested object under the request key
						// "param".
						request.putObject("param", reportParam);
						break;
					default:
						throw new ApiException("Invalid param type "
								+ paramTags[i]);
					}
		} catch (JsonException e) {
			throw new ApiException("Ошибка установки параметров "
					+ e.getMessage());
		}

		JsonObject response = sendRequest(request, true, null);

		if (response.optInt("error") != 0)
			throw makeError(response.optInt("error"),
					response.optString("error-text"));

		String[] result;
		JsonArray array = response.optArray("text");
		if (array == null) {
			result = new String[0];
		} else {
			result = new String[array.length()];
			for (int i = 0; i < array.length(); i++)
				result[i] = array.optString(i);
		}
		return result;
	}

	/**
	 * Later requests go without "session" until login stores a new key.
	 */
	public final void clearSession() {
		sessionKey = null;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased and so checks nothing at run time; the original throwable is
		// thrown as is, and the RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
