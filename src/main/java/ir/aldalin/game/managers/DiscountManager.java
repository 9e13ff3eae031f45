/*
 * Checks the parent dashboard's discount codes. An accepted code gets a token that carries the
 * code and its price in tomans; a price of 0 grants the subscription at once. No accepted code
 * ships with the game, so every code is refused unless a subclass fills acceptedCodes.
 */
package ir.aldalin.game.managers;

import java.util.HashMap;
import java.util.Map;

public class DiscountManager {
    private static final String TOKEN_SEPARATOR = ":";

    /** Accepted codes, each mapped to the price its token carries. */
    protected final Map<String, Integer> acceptedCodes = new HashMap<>();

    /** Returns a token for an accepted code, or null for a refused one. */
    public String validateAndGetToken(String code) {
        if (code == null) return null;
        Integer price = acceptedCodes.get(code.trim().toUpperCase());
        if (price == null) return null;
        return code.trim().toUpperCase() + TOKEN_SEPARATOR + price;
    }

    /** Returns the price a token carries, or -1 for a token this manager did not make. */
    public int getPriceFromToken(String token) {
        if (token == null) return -1;
        int split = token.lastIndexOf(TOKEN_SEPARATOR);
        if (split < 0 || validateAndGetToken(token.substring(0, split)) == null) return -1;
        try {
            return Integer.parseInt(token.substring(split + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
