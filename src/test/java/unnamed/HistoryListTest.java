/*
 * Tests the stored payment history directly. A list built with true as its third argument is read
 * back from the record store and must match the live list after every add, newest first and
 * trimmed to the configured size. Storing history is switched on once for the whole class.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HistoryListTest {
    private static StoreController controller;
    private static AppSettings settings;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        controller = (StoreController) Emulator.field(Emulator.waitFor("Вход в систему"), "app");
        settings = controller.getSettings();
        settings.setStoreTransHistory(true);
    }

    private static String serials(PaymentList list) {
        StringBuffer sb = new StringBuffer();
        for (short i = 0; i < list.getCount(); i++) {
            sb.append(list.get(i).getSerial()).append(' ');
        }
        return sb.toString().trim();
    }

    private static PaymentList filled(int size, int payments) {
        settings.setHistoryItemCount(size);
        PaymentList list = new PaymentList(settings, controller, false, false);
        list.clear();
        for (int i = 1; i <= payments; i++) {
            Payment p = new Payment();
            p.setSerial(i);
            list.add(p);
            // RMS enumerates by record id hash, so as ids grow the loaded order needs the sort
            assertEquals(serials(list), serials(new PaymentList(settings, controller, true, false)));
        }
        return list;
    }

    private static int stored() {
        // Counts the records actually kept in the record store.
        return new RecordCodec(null).getRecordCount();
    }

    @Test
    public void newestFirstWithRolloverAndRemoveAlsoInTheStore() {
        // Twelve adds to a list of size three keep serials 12, 11 and 10, and only three records
        // remain.
        PaymentList list = filled(3, 12);
        assertEquals("12 11 10", serials(list));
        assertEquals(3, stored());
        // Index 1 is serial 11, and the removal also reaches the store, as the reload shows.
        list.remove(1);
        assertEquals("12 10", serials(list));
        assertEquals("12 10", serials(new PaymentList(settings, controller, true, false)));
        try {
            // Only indexes 0 and 1 remain, so index 2 throws AppException.
            list.remove(2);
            fail("removed past the end");
        } catch (AppException expected) {
        }
    }

    @Test
    public void storeLargerThanTheHistorySizeLoadsWholeAndTrimsOnTheNextAdd() {
        filled(4, 4);
        settings.setHistoryItemCount(2);
        // Lowering the size to 2 does not drop stored records on load; adding serial 5 trims to 5
        // and 4, both in memory and in the store.
        PaymentList list = new PaymentList(settings, controller, true, false);
        assertEquals("4 3 2 1", serials(list));
        Payment p = new Payment();
        p.setSerial(5);
        list.add(p);
        assertEquals("5 4", serials(list));
        assertEquals(2, stored());
        assertEquals("5 4", serials(new PaymentList(settings, controller, true, false)));
    }
}
