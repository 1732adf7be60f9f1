/*
 * Drives the payment form's fee arithmetic on a product built in the test with a single fee rule,
 * and reads the derived amount back from the form. One emulator run and the controller of the
 * login menu serve every case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FeeRulesTest {
    private static StoreController controller;
    private static MenuScreen menu;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        menu = Emulator.waitFor("Вход в систему");
        controller = (StoreController) Emulator.field(menu, "app");
    }

    /** Opens the form for a product with one fee rule over 1..500 грн, types the amount, returns the other one. */
    private static String derive(int fixed, int percent, String amount) {
        Bounds rule = new Bounds();
        rule.setMinAmount(100);
        rule.setMaxAmount(50000);
        rule.setFixedFee(fixed);
        rule.setPercentFee(percent);
        ReportItem account = new ReportItem();
        account.setFormat("********");
        account.setName("Лицевой счет");
        account.setCode(1);
        Settings product = new Settings();
        product.setOperatorName("Тест");
        product.setAccountTypes(new ReportItem[] {account});
        product.setFeeRules(new Bounds[] {rule});
        PaymentDataScreen form = new PaymentDataScreen(controller, menu, product);
        form.selectService(product);
        // A positive fee is added on top, so the account amount is typed and the client's total is
        // read; otherwise the client amount is typed and the amount reaching the account is read.
        boolean onTop = fixed + percent > 0;
        EditField typed = (EditField) Emulator.field(form, onTop ? "accountAmountField" : "clientAmountField");
        form.selectItem(typed);
        for (int i = 0; i < amount.length(); i++) {
            char c = amount.charAt(i);
            // The right key moves entry from the грн part to the коп part.
            Emulator.key(c == '.' ? Emulator.canvas.getKeyCode(Canvas.RIGHT) : c);
        }
        String[] parts = amount.split("\\.");
        assertEquals(parts[0] + " грн " + parts[1] + " коп", typed.getText());
        return onTop ? (String) Emulator.field(Emulator.field(form, "clientAmountLabel"), "text")
            : ((EditField) Emulator.field(form, "accountAmountField")).getText();
    }

    @Test
    public void clientPaysFeeOnTop() {
        // 1.5% of 100.34 is 1.5051 and of 100.30 is 1.5045, giving fees of 1.51 and 1.50: the fee
        // rounds to the nearest kopeck.
        assertEquals("101 грн 85 коп", derive(0, 150, "100.34"));
        assertEquals("101 грн 80 коп", derive(0, 150, "100.30"));
        assertEquals("102 грн 34 коп", derive(200, 0, "100.34"));
        // 600 грн lies above the rule's 500 грн ceiling, so no fee is added.
        assertEquals("600 грн 00 коп", derive(0, 150, "600.00"));
    }

    @Test
    public void feeTakenFromTheAmount() {
        // 100.25 less 2% (2.005) comes out as 98.24.
        assertEquals("98 грн 24 коп", derive(0, -200, "100.25"));
        assertEquals("98 грн 25 коп", derive(-200, 0, "100.25"));
        // 1.50 less a fixed 2.00 is shown as zero rather than as a negative amount.
        assertEquals("0 грн 00 коп", derive(-200, 0, "1.50"));
        assertEquals("0 грн 00 коп", derive(0, -200, "600.00"));
    }
}
