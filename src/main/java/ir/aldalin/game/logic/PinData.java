/*
 * Ties a pin id to a letter id and a game type, with the pin's index and a round count.
 */
package ir.aldalin.game.logic;

public class PinData {
    public String pinId;
    public String letterId;
    public String gameType;
    public int pinIndex;
    public int totalRounds;
}
