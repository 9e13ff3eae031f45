/*
 * Checks that a plain DiscountManager accepts no code and prices no token. Codes added to
 * acceptedCodes become tokens whose price getPriceFromToken reads back, while unknown or altered
 * tokens give -1.
 */
package ir.aldalin.game.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DiscountManagerTest {
    /** Accepted codes exist only here, among the tests. */
    private static DiscountManager withTestCodes() {
        // The double-brace initializer subclasses DiscountManager and fills acceptedCodes after
        // the base constructor has run.
        return new DiscountManager() {{
            acceptedCodes.put("FREE2026", 0);
            acceptedCodes.put("HALF2026", 150000);
        }};
    }

    @Test
    public void shippedManagerRefusesEveryCode() {
        DiscountManager manager = new DiscountManager();
        assertNull(manager.validateAndGetToken("FREE2026"));
        assertNull(manager.validateAndGetToken("12345678"));
        assertEquals(-1, manager.getPriceFromToken("FREE2026:0"));
    }

    @Test
    public void acceptedCodesCarryTheirPrice() {
        DiscountManager manager = withTestCodes();
        String free = manager.validateAndGetToken("FREE2026");
        String paid = manager.validateAndGetToken("HALF2026");
        assertNotNull(free);
        assertEquals(0, manager.getPriceFromToken(free));
        assertEquals(150000, manager.getPriceFromToken(paid));
        // Code matching is case-sensitive, so the lowercase spelling is refused.
        assertNull(manager.validateAndGetToken("free2026"));
    }

    @Test
    public void forgedTokenCarriesNoPrice() {
        DiscountManager manager = withTestCodes();
        assertEquals(-1, manager.getPriceFromToken("NOTACODE:0"));
        assertEquals(-1, manager.getPriceFromToken("FREE2026"));
        // An accepted code paired with a price other than its own, 0 instead of 150000, still
        // prices to -1.
        assertEquals(-1, manager.getPriceFromToken("HALF2026:0"));
        assertEquals(-1, manager.getPriceFromToken(null));
    }
}
