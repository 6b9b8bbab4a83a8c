package unnamed;

/**
 * Item type 9: a passive skill (特技), ids 800-825; its effect is keyed by getCode (the id) in
 * Player.learnSkill and in the battle checks. Held directly in Player's skill list.
 * <p>
 * /ps.dat: byte count, then count entries of byte type (9) and the head of Item (short id, UTF
 * name, UTF description, int price, unused); no body. write gives byte type + short id.
 */
public class Skill extends Item {
    /**
     * The type byte is handed to Item unchanged; /ps.dat entries carry 9.
     */
    public Skill(byte type) {
        super(type);
    }
}
