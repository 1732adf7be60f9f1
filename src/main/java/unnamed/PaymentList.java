/*
 * Keeps the payment history in memory and, when AppSettings enables stored history, mirrors it to
 * a RecordCodec store. The constructor fills the list from the store or the updater and sorts it.
 * add keeps the newest level-0 payment first and trims the list to the history size. The store is
 * created lazily on first use.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class PaymentList {

	private RecordCodec storage;

	public final boolean hasStorage() {
		if (storage != null) {
			return true;
		} else return false;
	}

	public final void saveAll() {
		// Rewrites the store from scratch, skipping null slots across the whole array.
		getStorage().deleteAll();
		for (int i = 0; i < payments.length; i++) {
			if (payments[i] == null) continue;
			getStorage().save(payments[i]);
		}
	}

	public final void add(Payment payment) {
		boolean historyRollover = false;
		// Only level-0 payments enter the in-memory list. Others are only saved to the store when
		// history is stored.
		if (payment.getLevel() == 0) {
			if (payments.length < source.getHistoryItemCount()) {
				Payment old[] = payments;
				payments = new Payment[source.getHistoryItemCount()];
				for (int i = 0; i < count; i++) {
					payments[i] = old[i];
				}
			}
			// Trims to one below the history size to make room. With size 5 and count 5, index 4
			// is dropped, count becomes 4, and the insert brings it back to 5.
			for (int i = count - 1; i > source.getHistoryItemCount() - 2; i--) {
				if (source.isStoreTransHistory()) getStorage().delete(payments[i]);
				payments[i] = null;
				count--;
			}
			historyRollover = true;
		}
		if (source.isStoreTransHistory()) getStorage().save(payment);
		if (historyRollover) {
			count++;
			// Shifts every entry one slot down so the new payment takes index 0.
			for (int i = count - 1; i > 0; i--) {
				payments[i] = payments[i - 1];
				payments[i - 1] = null;
			}
			payments[0] = payment;
		}
	}

	public final short getCount() {
		return count;
	}

	/**
	 * Any position outside 0..count-1 throws.
	 */
	public final Payment get(short position) {
		if (position >= 0 && position < count) {
			return payments[position];
		} else throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Empties only the store. The in-memory list is untouched.
	 */
	public final void commit() {
		getStorage().deleteAll();
	}

	public final void clear() {
		getStorage().deleteAll();
		for (int i = count - 1; i >= 0; i--) {
			payments[i] = null;
		}
		this.count = 0;
	}

	public final void remove(int index) throws AppException {
		if (index < count && index >= 0) {

			if (source.isStoreTransHistory()) getStorage().delete(payments[index]);
			for (int i = index + 1; i < count; i++) {
				payments[i - 1] = payments[i];
			}
			count--;
		} else throw new AppException("Номер платежа превышает границу " + count);
	}

	private Payment payments[];
	private short count;
	private AppSettings source;

	/**
	 * With reset, it loads from the store when history is stored (all of it, even past the history
	 * size; the next add trims), or asks the updater to collect when force is set, then sorts by
	 * rank.
	 */
	public PaymentList(AppSettings source, StoreController loading, boolean reset, boolean force) throws AppException {
		this.source = source;
		payments = new Payment[source.getHistoryItemCount()];

		if (reset) {
			if (source.isStoreTransHistory()) {
				int length = getStorage().getRecordCount();
				// The store may hold more records than the history size, so the array grows to fit
				// them all.
				if (length > payments.length) payments = new Payment[length];
				RecordCursor paymentIndex = getStorage().openCursor();
				try {
					while (paymentIndex.hasMore()) {
						payments[count] = (Payment) paymentIndex.nextRecord();
						count++;
						loading.showProgress(("Платеж " + count + " / " + length));
					}
				} finally {
					paymentIndex.close();
				}
			} else if (force) {
				try {
					loading.getUpdater().loadTransactions(this);
				} catch (ApiException ae) {
					throw new AppException(ae.getMessage());
				}
			}

			loading.showProgress("Сортировка платежей");
			// With count 0 the range is 0..-1 and the sort does nothing.
			PaymentList.quickSort(payments, 0, count - 1);
		}
	}

	// Sorts by rank, highest first.
	private static void quickSort(Payment array[], int left, int right) {
		Payment pivot;
		int x, y;
		while (right > left) {
			x = left - 1;
			pivot = array[y = right];
			for (;;) {
				// The pivot at right acts as a sentinel: it is never greater than itself, so x
				// stops by right at the latest, and the y scan stops at left.
				while (isGreater(array[++x], pivot))
					;
				while (isGreater(pivot, array[--y]) && (y != left))
					;

				if (x >= y) break;
				swap(array, x, y);
			}

			swap(array, x, right);
			quickSort(array, left, x - 1);
			left = x + 1;
		}
	}

	private static boolean isGreater(Payment p1, Payment p2) {
		if (p1.getLevel() > p2.getLevel()) return true;
		return false;
	}

	private static void swap(Payment array[], int i, int j) {
		Payment temp = array[i];
		array[i] = array[j];
		array[j] = temp;
	}

	/**
	 * Created on first use and then reused.
	 */
	private RecordCodec getStorage() {
		if (storage == null) {
			storage = new RecordCodec(this);
		}
		return storage;
	}

	/**
	 * Reads the MIDlet-Version property from the application descriptor.
	 */
	public static String describeVersion(MIDlet main) {
		return "Система мобильных платежей " + main.getAppProperty("MIDlet-Version");
	}

	public PaymentList() {
	}

}
