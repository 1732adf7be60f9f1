/*
 * Round-trips data through the MIDlet's record stores: a Payment through RecordCodec, products
 * through ProductList, icons through ProductStore and key-value settings through AppSettings. Each
 * test writes with one object and reads back with a fresh one, so the assertions check what was
 * stored and not what was held in memory. The MIDlet is started once and the login screen awaited
 * before any test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        Emulator.waitFor("Вход в систему");
    }

    @Test
    public void paymentRoundTrip() throws Exception {
        // Every field gets a distinct value, including non-ASCII text and a time zone, so a field
        // written or read in the wrong place shows up as a mismatch.
        Payment p = new Payment();
        p.setSerial(77);
        p.setProductId((short) 101);
        p.setAccountNumber("0671234567");
        p.setDescription("d");
        p.setPayee("pe");
        p.setCommission(150);
        p.setQuantity(10000);
        p.setComment("комментарий");
        p.setAddress("Мобильная связь");
        p.setEmail("mobile");
        p.setCounterparty(new Account(1700000000000L, TimeZone.getTimeZone("Asia/Tokyo")));
        p.setType(PaymentStatus.PERFORMED);
        p.setTimestamp(1700000000123L);
        p.setMillis(42);
        p.setReference("ok");
        p.setCategory("c");
        p.setMemo("m");
        p.setDate(123456789L);
        p.setKind((short) 3001);
        p.setFlag((short) 5);
        p.setTags(new String[] {"чек 1", "чек 2"});
        RecordCodec codec = new RecordCodec(null);
        codec.save(p);
        // getLevel() serves as the record id after save.
        Payment q = (Payment) RecordCodecBase.loadRecord(codec, p.getLevel());
        // The expected types follow the getters: 42 comes back as a long, and product id, kind and
        // flag come back as shorts.
        assertEquals(Arrays.asList(77, (short) 101, "0671234567", "d", "pe", 150, 10000, "комментарий", "Мобильная связь",
            "mobile", PaymentStatus.PERFORMED, 1700000000123L, 42L, "ok", "c", "m", 123456789L, (short) 3001, (short) 5),
            Arrays.asList(q.getSerial(), q.getProductId(), q.getAccountNumber(), q.getDescription(), q.getPayee(),
                q.getCommission(), q.getQuantity(), q.getComment(), q.getAddress(), q.getEmail(), q.getType(),
                q.getTimestamp(), q.getMillis(), q.getReference(), q.getCategory(), q.getMemo(), q.getDate(),
                q.getKind(), q.getFlag()));
        assertEquals(Arrays.asList(p.getTags()), Arrays.asList(q.getTags()));
        assertEquals(1700000000000L, q.getCounterparty().getTime());
        assertEquals("Asia/Tokyo", q.getCounterparty().getTimeZone().getID());
        // The source account was never set and stays null after loading.
        assertNull(q.getSourceAccount());
    }

    @Test
    public void recordWithAnInvalidTagFails() throws Exception {
        RecordCodec codec = new RecordCodec(null);
        // A hand-built six-byte record is added directly to the codec's store, bypassing save.
        int id = codec.recordStore.addRecord(new byte[] {2, 0, 0, 0, 1, 99}, 0, 6);
        try {
            // Loading must throw AppException; a normal return reaches fail, and any other
            // exception also fails the test.
            RecordCodecBase.loadRecord(codec, id);
            fail("tag 99 accepted");
        } catch (AppException expected) {
        }
    }

    /**
     * A product with two account formats and two fee bands: a percent band for 100..50000 with fee
     * -150, and a fixed fee of 200 above 50000.
     */
    private static Settings product(int pid, int sq, String name) {
        ReportItem phone = new ReportItem();
        phone.setFormat("(0__)___-__-__");
        phone.setName("Номер телефона");
        phone.setCode(1);
        ReportItem account = new ReportItem();
        account.setFormat("********");
        account.setName("Лицевой счет");
        account.setCode(2);
        Bounds percent = new Bounds();
        percent.setMinAmount(100);
        percent.setMaxAmount(50000);
        percent.setPercentFee(-150);
        Bounds fixed = new Bounds();
        fixed.setMinAmount(50001);
        fixed.setMaxAmount(100000000);
        fixed.setFixedFee(200);
        Settings s = new Settings();
        s.setProductId((short) pid);
        s.setSortOrder((short) sq);
        s.setOperatorName(name);
        s.setTemplateName("mobile");
        s.setIconName("mobile.png");
        s.setProductType((short) 3001);
        s.setNominal(5000);
        s.setAccountTypes(new ReportItem[] {phone, account});
        s.setFeeRules(new Bounds[] {percent, fixed});
        return s;
    }

    @Test
    public void productRoundTripSortedBySequence() {
        ProductList list = new ProductList();
        // Clears the stored products so that only this test's products appear.
        list.clear(true);
        list.addOrReplace(product(102, 2, "Домашний телефон"));
        // The same product id is added twice: 101 with order 9 is replaced by 101 with order 1, so
        // two products remain.
        list.addOrReplace(product(101, 9, "old"));
        list.addOrReplace(product(101, 1, "Мобильная связь"));
        ProductList loaded = new ProductList();
        assertEquals(2, loaded.getCount());
        // The loaded list is ordered by sort order, 101 (order 1) before 102 (order 2), whatever
        // the insertion order.
        Settings s = loaded.getProduct(0);
        assertEquals(Arrays.asList((short) 101, (short) 1, "Мобильная связь", "mobile", "mobile.png", (short) 3001, 5000),
            Arrays.asList(s.getProductId(), s.getSortOrder(), s.getOperatorName(), s.getTemplateName(), s.getIconName(),
                s.getProductType(), s.getNominal()));
        assertEquals("(0__)___-__-__ Номер телефона 1 / ******** Лицевой счет 2", s.getAccountTypes()[0].getFormat() + " "
            + s.getAccountTypes()[0].getName() + " " + s.getAccountTypes()[0].getCode() + " / " + s.getAccountTypes()[1].getFormat()
            + " " + s.getAccountTypes()[1].getName() + " " + s.getAccountTypes()[1].getCode());
        // Fields a band never set read back as 0 (the fixed fee of the percent band, the percent
        // of the fixed band), and the negative percent keeps its sign.
        assertEquals("100 50000 0 -150 / 50001 100000000 200 0", rule(s.getFeeRules()[0]) + " / " + rule(s.getFeeRules()[1]));
        assertEquals(102, loaded.getProduct(1).getProductId());
        loaded.removeByProductId((short) 102);
        // A fresh list confirms the removal was written to storage.
        assertEquals(1, new ProductList().getCount());
    }

    private static String rule(Bounds b) {
        // Joins min, max, fixed fee and percent with spaces, in that order.
        return b.getMinAmount() + " " + b.getMaxAmount() + " " + b.getFixedFee() + " " + b.getPercentFee();
    }

    @Test
    public void iconRoundTrip() throws Exception {
        byte[] png = StorageTest.class.getResourceAsStream("/stub/icons/mobile.png").readAllBytes();
        ProductStore store = new ProductStore();
        store.clear(true);
        // The same icon name is added twice; the cursor below must still find exactly one record.
        for (int i = 0; i < 2; i++) {
            ImageResource icon = new ImageResource();
            icon.setName("mobile");
            icon.setImageData(png);
            store.add(icon);
        }
        ProductStore loaded = new ProductStore();
        assertNotNull(loaded.loadImage("mobile"));
        assertNull(loaded.loadImage("phone"));
        // Reads the images store directly, apart from ProductStore, to count its records.
        RecordCursor records = new BlobRecordCodec(null, "images").openCursor();
        assertArrayEquals(png, ((ImageResource) records.nextRecord()).getImageData());
        assertFalse(records.hasMore());
    }

    @Test
    public void settingsReadBackAndDuplicateKeysCleaned() {
        AppSettings s = new AppSettings();
        s.setHistoryItemCount(7);
        s.setPasswordFieldNums(false);
        s.setImei("T9");
        s.setLogin("ivan");
        s.setProductsVersion(3);
        s.setProductsMetadataVersion(5);
        s.setImagesMetadataVersion(4);
        s.setImportantFieldsStyle(2);
        // 200 does not fit a signed byte (it is stored as -56), so this checks that such bytes
        // survive.
        s.setPrivateKey(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 200});
        s.setStoreTransHistory(false);
        AppSettings t = new AppSettings();
        assertEquals(Arrays.asList(7, false, "T9", "ivan", 3, 5, 4, 2, false), Arrays.asList(t.getHistoryItemCount(),
            t.isPasswordFieldNums(), t.getImei(), t.getLogin(), t.getProductsVersion(), t.getProductsMetadataVersion(),
            t.getImagesMetadataVersion(), t.getImportantFieldsStyle(), t.isStoreTransHistory()));
        assertArrayEquals(s.getPrivateKey(), t.getPrivateKey());
        // After 9, a fresh instance reads 0 rather than the earlier 2: the stored value changed,
        // yet it does not load back as 9.
        t.setImportantFieldsStyle(9);
        assertEquals(0, new AppSettings().getImportantFieldsStyle());

        int records = t.getRecordCount();
        // Writes a second login record directly, bypassing setLogin, so two records share the key.
        KeyValue duplicate = new KeyValue();
        duplicate.setKey("login");
        duplicate.setValue("petr");
        t.save(duplicate);
        AppSettings cleaned = new AppSettings();
        // Loading dropped the extra record, since the count equals the count before the duplicate
        // was written.
        assertEquals(records, cleaned.getRecordCount());
        // With the duplicate gone, a new login is the one read back.
        cleaned.setLogin("olga");
        assertEquals("olga", new AppSettings().getLogin());
    }
}
