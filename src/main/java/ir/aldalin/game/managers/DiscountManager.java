/*
 * Checks the parent dashboard's discount codes. An accepted code gets a token that carries the
 * code and its price; a price of 0 grants the subscription at once. No accepted code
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
        Integer price = acceptedCodes.get(code);
        if (price == null) return null;
        return code + TOKEN_SEPARATOR + price;
    }

    /** Returns the price a token carries, or -1 for a token this manager did not make. */
    public int getPriceFromToken(String token) {
        if (token == null) return -1;
        int split = token.lastIndexOf(TOKEN_SEPARATOR);
        if (split < 0) return -1;
        String code = token.substring(0, split);
        // Only a token this manager would make for that code counts, so its price can't be changed.
        if (!token.equals(validateAndGetToken(code))) return -1;
        return acceptedCodes.get(code);
    }
}
