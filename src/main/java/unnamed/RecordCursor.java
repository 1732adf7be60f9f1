package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Walks every record of a RecordCodecBase's record store, loading each through
 * RecordCodecBase.loadRecord. Record store exceptions become AppException carrying only their
 * message.
 */
public class RecordCursor {
	
	private final RecordCodecBase store;
	
	private RecordEnumeration enumerator;
	
	public RecordCursor(final RecordCodecBase store) throws AppException {
		this.store = store;
		try {
			// No filter and no comparator, so records come in the store's own order; the
			// enumeration is not kept updated with later changes.
			this.enumerator = store.recordStore.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException e) {
			throw new AppException(e.getMessage());
		}
	}
	
	public boolean hasMore() {
		return this.enumerator.hasNextElement();
	}
	
	public Ranked nextRecord() throws AppException {
		if (this.enumerator.hasNextElement()) {
			try {
				return RecordCodecBase.loadRecord(this.store, this.enumerator.nextRecordId());
			} catch (RecordStoreException e) {
				throw new AppException(e.getMessage());
			}
		} else {
			// Running past the end throws rather than returning null, so callers check hasMore
			// first.
			throw new AppException("Next element is not available");
		}
	}
	
	/**
	 * Frees the enumeration; call once iteration is finished.
	 */
	public void close() {
		this.enumerator.destroy();
	}
}
