/*
 * Collects an account number, two amounts and a comment for one service, derives one amount from
 * the other through the service's fee rules as the user types, and turns the input into a Payment
 * when pay is chosen. chargesClientFee picks the layout: when true the account amount is typed and
 * the client amount is derived and shown as a read-only label, otherwise the client amount is
 * typed and the account amount is derived. selectService has to run before paying, because it sets
 * accountTypeChoice, which the pay path reads, and it resets every mask. After checks pass,
 * onCommand fills the transaction and starts a ServiceRunner, while submitPayment sends, stores
 * and shows the payment and then clears the busy flag.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class PaymentDataScreen extends BaseScreen {

	private static final Command backCommand = new Command("Назад",
			Command.BACK, 5);

	private static final Command payCommand = new Command("Оплатить",
			Command.OK, 5);
	private final EditorScreen logoLabel;
	private final EditField numberField;
	private final EditField commentField;
	private final EditField clientAmountField;
	private final EditorScreen clientAmountLabel;
	private final EditField accountAmountField;
	private ChoiceItem accountTypeChoice;

	private final SaleConfirmScreen paymentProcessor;
	private final StoreController controller;

	private Settings service;
	private MenuScreen menuScreen;
	private Payment transaction;
	/**
	 * Set while a payment is being checked or submitted, so a second pay press is ignored; every
	 * early return in the pay path resets it, and so does the finally block in submitPayment.
	 */
	private boolean busy = false;

	/**
	 * Each mask backs the field built with it, and amounts and the number are read from and
	 * written to the masks rather than the fields.
	 */
	private final MaskedTextField numberMask = new MaskedTextField();
	private final MaskedTextField clientAmountMask = new MaskedTextField();
	private final MaskedTextField accountAmountMask = new MaskedTextField();

	private final EditorScreen payLabel = new EditorScreen(
			canvas, "", "Оплатить", 3);

	public PaymentDataScreen(StoreController midlet, MenuScreen screen,
			Settings service) {
		super("Данные платежа", midlet.getMidletHost(),
				screen);

		busy = false;
		this.service = service;

		logoLabel = new EditorScreen(canvas, "", "");

		numberField = new EditField(
				canvas, "Номер", "", 15,
				3, numberMask);

		accountAmountField = new EditField(canvas, "Сумма на счет",
				"", 12, 2, accountAmountMask);
		accountAmountField.setLocked(true);

		clientAmountField = new EditField(canvas, "Сумма от клиента", "",
				12, 2, clientAmountMask);

		// Holds the derived client amount as plain text in the layout where the client pays the
		// fee on top.
		clientAmountLabel = new EditorScreen(canvas, clientAmountField.getValueText(), "");

		commentField = new EditField(canvas, "Комментарий", "",
				1024, 0);
		// A bad amount mask is reported through loadData and construction still goes on.
		try {
			clientAmountMask.setMask("{5} грн [2:0] коп");
			accountAmountMask.setMask("{5} грн [2:0] коп");
		} catch (AreaFormatException ex) {
			midlet.loadData("Bad format", "Ошибка формата суммы "
					+ ex.toString(), null, screen);
		}
		paymentProcessor = new SaleConfirmScreen(
				midlet, screen);

		controller = midlet;
		menuScreen = screen;

		payLabel.setCommand(payCommand);

		clientAmountField.setLocked(false);
		commentField.setLocked(false);
		numberField.setLocked(false);
		addItem(logoLabel);
		addItem(numberField);
		// A null service falls to the second layout, where the client amount is typed and the
		// account amount is derived.
		if (this.service != null && chargesClientFee(this.service)) {
			clientAmountField.setLocked(true);
			accountAmountField.setLocked(false);
			addItem(accountAmountField);
			addItem(clientAmountLabel);
		} else {
			clientAmountField.setLocked(false);
			accountAmountField.setLocked(true);
			addItem(clientAmountField);
			addItem(accountAmountField);
		}
		addItem(payLabel);
		addItem(commentField);
		addCommand(backCommand);
		addCommand(payCommand);
		setCommandListener(this);
		// Only the editable amount field reports to this screen, so its edits arrive in onCommand
		// as EditField.changeCommand and trigger recalculateAmounts.
		if (this.service != null && chargesClientFee(this.service)) {
			accountAmountField.setListener(this);
		} else {
			clientAmountField.setListener(this);
		}
	}

	/**
	 * Parses the editable amount from its mask label, applies the first matching fee rule and
	 * writes the derived amount into the other mask, left-padded with '0' to at least three
	 * digits, so 5 becomes "005". Example with a 1.5% rule: a typed 10000 becomes a client amount
	 * of 10150.
	 */
	private void recalculateAmounts() {
		try {
			int i;

			if (service != null && chargesClientFee(service)) {
				i = Integer.parseInt(accountAmountMask.getCurrentLabel());
			} else {
				i = Integer.parseInt(clientAmountMask.getCurrentLabel());
			}
			// Without a service there are no fee rules, so nothing is derived, but an unparsable
			// label still reaches the catch below.
			if (service == null) {
				return;
			}
			if (service != null && chargesClientFee(service)) {
				clientAmountMask.acceptInput(Base64Util.padLeft(
						"" + toClientAmount(i, service), 3, '0'));
				clientAmountLabel.setText(clientAmountMask.getDisplayText());
			} else {
				accountAmountMask.acceptInput(Base64Util.padLeft(
						"" + toAccountAmount(i, service), 3, '0'));
			}
		} catch (NumberFormatException ex) {
			// The derived amount is reset; the typed one stays as it is.
			if (service != null && chargesClientFee(service)) {
				clientAmountMask.acceptInput("000");
				clientAmountLabel.setText(clientAmountMask.getDisplayText());
			} else {
				accountAmountMask.acceptInput("000");
			}
		}
	}

	// The sign of the first non-zero fee rule decides whether the client pays the fee on top
	private static boolean chargesClientFee(Settings service) {
		// Rules with both fees zero are skipped, and a non-zero percent fee decides before the
		// fixed fee is looked at.
		for (int i = 0; i < service.getFeeRules().length; i++) {
			Bounds feeRule = service.getFeeRules()[i];

			if (feeRule.getPercentFee() != 0 || feeRule.getFixedFee() != 0) {
				if (feeRule.getPercentFee() != 0) {
					if (feeRule.getPercentFee() > 0) {
						return true;
					} else {
						return false;
					}
				} else {
					if (feeRule.getFixedFee() > 0) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		// An empty rule list, or rules that are all zero, counts as the client paying on top.
		return true;
	}

	/**
	 * The first rule whose minAmount..maxAmount range holds i applies; with no match the amount passes
	 * through unchanged.
	 */
	private static int toClientAmount(int i, Settings service) {
		for (int j = 0; j < service.getFeeRules().length; j++) {
			Bounds feeRule = service.getFeeRules()[j];

			if (i >= feeRule.getMinAmount() && i <= feeRule.getMaxAmount()) {
				if (feeRule.getPercentFee() != 0) {
					// percentFee is in hundredths of a percent, computed in long to avoid overflow,
					// and +5 rounds half up. Example: i=10000, percentFee=150 gives
					// 10000*10*150/10000=1500, then (1500+5)/10=150, so the result is 10150.
					return (int) (i + (i * 10L * feeRule.getPercentFee() / 10000L + 5L) / 10L);
				} else {
					// The fixed fee is in the same units as i, so i=10000 with fixedFee=200 gives
					// 10200.
					return i + feeRule.getFixedFee();
				}
			}
		}
		return i;
	}

	/**
	 * Takes the fee out of the client's sum: only the first rule whose range holds i applies, no
	 * matching rule gives 0 rather than i, and a negative result is raised to 0.
	 */
	private static int toAccountAmount(int i, Settings service) {
		int accountAmount = 0;

		for (int j = 0; j < service.getFeeRules().length; j++) {
			Bounds feeRule = service.getFeeRules()[j];

			if (i >= feeRule.getMinAmount() && i <= feeRule.getMaxAmount()) {
				if (feeRule.getPercentFee() != 0) {
					// Here -5 rounds a negative fee away from zero. Example: i=10000, percentFee=-150
					// gives (-1500-5)/10=-150 under truncation, so the result is 9850.
					accountAmount = (int) (i + (i * 10L * feeRule.getPercentFee()
							/ 10000L - 5L) / 10L);
				} else {
					// A negative fixed fee lowers the amount, so i=10000 with fixedFee=-300 gives
					// 9700.
					accountAmount = i + feeRule.getFixedFee();
				}
				break;
			}
		}
		// A fee larger than the sum, such as i=200 with fixedFee=-300 giving -100, ends as 0.
		if (accountAmount < 0) {
			accountAmount = 0;
		}
		return accountAmount;
	}

	/**
	 * Points the screen at a new service: it drops any earlier transaction, clears busy, sets the
	 * logo, rebuilds the account type choice, sets the number mask from the first type, resets all
	 * inputs, focuses the number field and then calls release.
	 */
	public final void selectService(Settings service) {
		this.service = service;
		transaction = null;
		busy = false;
		final Image logo = controller.getProductStore().loadImage(
				service.getIconName());
		// When the product store has no image for the icon name, getIconSecond attaches its own to
		// the label.
		if (logo != null) {
			logoLabel.setImage( logo );
		} else {
			controller.getIconSecond().attach(logoLabel);
		}
		final String[] names = new String[this.service.getAccountTypes().length];
		for (int j = 0; j < names.length; j++) {
			names[j] = this.service.getAccountTypes()[j].getName();
		}
		// The previous service's choice is replaced, and the new one is inserted at position 1,
		// just below the logo.
		removeItem(accountTypeChoice);
		accountTypeChoice = new ChoiceItem(
				canvas, "Тип счета:", 1, names);
		insertItem(1, accountTypeChoice);
		accountTypeChoice.setSelectedIndex(0, true);
		accountTypeChoice.setListener(this);

		try {
			ReportItem accountType = this.service.getAccountTypes()[accountTypeChoice
					.getSelectedIndex()];
			numberField.setValue(accountType.getName());
			// The number mask comes from the selected type's format through toMask, and a bad
			// format is reported through loadData.
			numberMask.setMask(toMask(accountType.getFormat()));
			// Account types with act code 4 or more use input mode 0, all others mode 3.
			if (accountType.getCode() >= 4) {
				numberField.setInputMode(0);
			} else {
				numberField.setInputMode(3);
			}
		} catch (AreaFormatException ex) {
			controller.loadData("Bad format", "Ошибка формата номера "
							+ this.service.getAccountTypes()[accountTypeChoice.getSelectedIndex()]
									.getFormat(), null, menuScreen);
		}
		// The derived amount starts as "000", which is zero, and the typed amount starts empty.
		numberMask.acceptInput("");
		if (this.service != null && chargesClientFee(this.service)) {
			clientAmountMask.acceptInput("000");
			accountAmountMask.acceptInput("");
		} else {
			clientAmountMask.acceptInput("");
			accountAmountMask.acceptInput("000");
		}
		commentField.setText("");
		// A single account type needs no choice on screen; accountTypeChoice stays referenced with
		// index 0 selected.
		if (this.service.getAccountTypes().length == 1) {
			removeItem(accountTypeChoice);
		}

		logoLabel.setValue(this.service.getOperatorName());
		selectItem(numberField);

		release();
	}

	// Turns a number template into mask syntax: a run of '_' becomes [n], a run of '*' becomes {n}
	private static String toMask(String template) {
		if (TextUtil.isEmpty(template)) {
			return "";
		}
		// Example: the template "AB__-**" gives "AB[2]-{2}", because each run is flushed when a
		// different character arrives or at the end.
		StringBuffer buffer = new StringBuffer();
		int underscores = 0;
		int stars = 0;
		for (int index = 0; index < template.length(); index++) {
			boolean consumed = false;
			if (template.charAt(index) == '_') {
				underscores++;
				consumed = true;
			} else if (underscores > 0) {
				buffer.append("[" + underscores + "]");
				underscores = 0;
			}
			if (template.charAt(index) == '*') {
				stars++;
				consumed = true;
			} else if (stars > 0) {
				buffer.append("{" + stars + "}");
				stars = 0;
			}
			// A character that belongs to neither run is copied as it is, after any pending run
			// has been flushed.
			if (!consumed) {
				buffer.append(template.charAt(index));
			}
		}
		if (underscores > 0) {
			buffer.append("[" + underscores + "]");
		}
		if (stars > 0) {
			buffer.append("{" + stars + "}");
		}
		return buffer.toString();
	}

	public final void onCommand(Command command, Object screen) {
		if (command == backCommand) {
			menuScreen.release();
		}
		if (command == payCommand) {
			if (busy) {
				return;
			}
			busy = true;

			// A space in the input text is taken as an unfilled mask position, so any space
			// rejects the number as incomplete.
			final String number = numberMask.getInputText();
			if (TextUtil.isEmpty(number)) {
				controller.loadData("Bad number", "Номер не может быть пустым",
						null, this);
				busy = false;
				return;

			} else {
				int i = 0;
				for (int j = 0; j < number.length(); j++) {
					if (number.charAt(j) == ' ')
						i++;
				}
				if (i > 0) {
					controller.loadData("Bad number", "Номер заполнен не полностью",
							null, this);
					busy = false;
					return;
				}
			}

			// i is the client amount and j the account amount, both in hundredths of a грн, as the
			// 100-unit check below shows.
			int i;
			int j;

			try {
				i = Integer.parseInt(clientAmountMask.getCurrentLabel());
				j = Integer.parseInt(accountAmountMask.getCurrentLabel());
			} catch (NumberFormatException e) {
				controller.loadData("Bad amount", "Неверное значение суммы"
						+ clientAmountMask.getCurrentLabel(), null, this);
				busy = false;
				return;
			}

			if (j < 100) {
				controller.loadData("Bad amount",
						"Сума на счет должна быть не менее 1 грн", null,
						this);
				busy = false;
				return;
			}
			// The client's sum has to cover the account sum, so the commission i - j is never
			// negative; for example i=10150 and j=10000 give 150.
			if (j > i) {
				controller.loadData("Bad amount",
						"Сума от клиента должна быть больше суммы на счет", null,
						this);
				busy = false;
				return;
			}

			// The transaction is created once after each selectService, so a repeated pay press
			// keeps the id it got from nextId and only refreshes the other fields.
			if (transaction == null) {
				transaction = new Payment();
				transaction.setMillis(controller.nextId());
				transaction.setCounterparty(new Account());
			}
			transaction.setQuantity(j);
			transaction.setCommission(i - j);
			transaction.setAccountNumber(number);
			if (service != null) {
				transaction.setProductId(service.getProductId());
				transaction.setAddress(service.getOperatorName());
				transaction.setEmail(service.getTemplateName());
			}
			transaction.setComment(commentField.getText());
			transaction.setType(PaymentStatus.CREATED);
			transaction.setAccountType(service
					.getAccountTypes()[accountTypeChoice.getSelectedIndex()].getCode());

			// busy stays set on this path, and submitPayment clears it in its finally block.
			new ServiceRunner(this).start();
			return;
		}
		// Removes the service from the product list, or removes by the transaction's product id
		// when there is no service; an AppException is ignored.
		if (command == ServerClient.saleForbiddenCommand) {
			try {
				if (service != null) {
					controller.getProductList().remove(
							service);
				} else {
					controller.getProductList().removeByProductId(
							transaction.getProductId());
				}
			} catch (AppException nodata) {
				return;
			}
			return;
		}
		if (command == EditField.changeCommand) {
			recalculateAmounts();
		}
	}

	/**
	 * The payment is sent first, then added to the payment manager, then shown as confirmed; an
	 * exception at any step skips the steps after it. The status is cleared and busy is reset in
	 * every case.
	 */
	static void submitPayment(PaymentDataScreen payservices) {
		try {
			payservices.controller.setStatus("Проверка платежа");

			payservices.controller.getUpdater().sendPayment(payservices.transaction,
					payservices);

			payservices.controller.getPaymentManager().add(payservices.transaction);

			payservices.paymentProcessor.show(payservices.transaction,
					null, true);
		} catch (ApiException e) {
			payservices.controller.loadData("Server error", "Ошибка проведения транзакции "
					+ e.getMessage(), null, payservices);
		} catch (AppException nodata) {
			// Only the store error path calls showProgress(-1, null) before the message.
			payservices.canvas.showProgress(-1, null);
			payservices.controller.loadData("Store error", "Ошибка сохранения транзакции "
					+ nodata.getMessage(), null, payservices);
		} finally {
			payservices.controller.clearStatus();
			payservices.busy = false;
		}
	}
}
