/*
 * Fixed set of payment statuses, each a short code with a Russian label. The constructor is
 * private, so the constants are the only instances and contains can compare by identity. fromCode
 * maps any code missing from knownStatuses, including -1, to IN_PROCESS rather than UNKNOWN.
 * CANCELLED and CANCELLED_AUTO share a label but differ in code.
 */
package unnamed;

public final class PaymentStatus {

	private final short code;
	private final String label;

	public static final PaymentStatus UNKNOWN = new PaymentStatus((short) -1, "Неизвестен");

	public static final PaymentStatus CREATED = new PaymentStatus((short)1, "Создан");

	public static final PaymentStatus CANCELLED = new PaymentStatus((short)2, "Отменен");

	public static final PaymentStatus PERFORMED = new PaymentStatus((short)3, "Проведен");

	public static final PaymentStatus IN_PROCESS = new PaymentStatus((short)28, "В обработке");

	public static final PaymentStatus NOT_CONFIRMED = new PaymentStatus((short)25, "Не подтвержден");

	public static final PaymentStatus CONFIRMED = new PaymentStatus((short)26, "Подтвержден");

	public static final PaymentStatus CANCELLED_AUTO = new PaymentStatus((short)27, "Отменен");

	public static final PaymentStatus FINISHED_WITH_ERROR = new PaymentStatus((short)29, "Завершен с ошибкой");

	private PaymentStatus(short code, String label) {
		this.code = code;
		this.label = label;
	}

	public final short getCode() {
		return code;
	}

	public final String getLabel() {
		return label;
	}

	/**
	 * UNKNOWN is not listed, so fromCode never returns it.
	 */
	private static PaymentStatus[] knownStatuses = new PaymentStatus[] { CREATED, PERFORMED, CANCELLED, NOT_CONFIRMED,
			CONFIRMED, CANCELLED_AUTO, FINISHED_WITH_ERROR, IN_PROCESS };

	public static PaymentStatus fromCode(int code) {
		for (int i = 0; i < knownStatuses.length; i++) {
			if (knownStatuses[i].code == code) return knownStatuses[i];
		}
		return IN_PROCESS;
	}

	public static boolean contains(PaymentStatus status, PaymentStatus[] statuses) {
		for (int i = 0; i < statuses.length; i++) {
			if (statuses[i] == status) return true;
		}
		return false;
	}

}
