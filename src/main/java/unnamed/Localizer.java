package unnamed;

/**
 * Text lookup. The game's texts are written in Chinese in the code and there is no translation
 * table, so the lookup returns its argument unchanged (never null for a non-null key); menu
 * entries are matched by the returned text, so it must stay deterministic. The four names are one
 * lookup. The constants are the texts the code refers to by name.
 */
public final class Localizer {

    /** Description of service 0, buying potential (ServiceMenu.itemNames[0]). */
    public static final String nameKey0 = "获得潜力丸3颗,服用后增加潜能.背包需空出2格.";
    /** Description of service 1 (and 12), exchanging for gold. */
    public static final String nameKey1 = "立即获得10000金币,另赠智慧丸1颗.";
    /** Description of service 2, permanent double experience. */
    public static final String nameKey2 = "战斗获得的经验永久双倍,另赠智慧丸1颗.";
    /** Description of service 3, the paid treasure chests. */
    public static final String nameKey3 = "开启收费宝箱,取得其中的宝物,另赠智慧丸1颗.";
    /** Description of service 4, five levels for the whole party. */
    public static final String nameKey4 = "队伍中所有角色立即连升5级.";
    /** Description of service 5, activating no random encounters. */
    public static final String nameKey5 = "激活后可随时开关不遇敌,行走时不再遇到敌人.另赠智慧丸1颗.";
    /** Description of service 6, reviving the whole party in battle. */
    public static final String nameKey6 = "全体队员立即复活,继续战斗.";
    /** Description of service 7, permanent double gold. */
    public static final String nameKey7 = "战斗获得的金钱永久双倍,另赠智慧丸1颗.";
    /** Description of service 8, permanent double drop rate. */
    public static final String nameKey8 = "敌人掉落物品的几率永久双倍.";
    /**
     * Description of service 10, upgrading skills: ServiceMenu stores nameKey9 at itemNames[10].
     */
    public static final String nameKey9 = "全体角色所学技能立即提升到最高等级.";
    /**
     * Description of service 9, permanent double potential: ServiceMenu stores nameKey10 at
     * itemNames[9].
     */
    public static final String nameKey10 = "战斗获得的潜能永久双倍,另赠智慧丸1颗.";
    /** Info text of BookMenu's first row, which buys potential (service 0). */
    public static final String defaultHint = nameKey0;
    /** Info text of SkillPanel's first row, which upgrades skills (service 10). */
    public static final String upgradeSkillText = nameKey9;

    /**
     * Holds constants and static lookups only; no instances.
     */
    private Localizer() {
    }

    /**
     * Returns the text shown for key: the key itself.
     */
    public static String get(String key) {
        // A null key returns null; equal keys always give equal texts, which menu matching depends
        // on.
        return key;
    }

    /**
     * localize, text and translate are aliases of get and must return the same as it.
     */
    public static String localize(String key) {
        return get(key);
    }

    public static String text(String key) {
        return get(key);
    }

    public static String translate(String key) {
        return get(key);
    }

    /**
     * Called once while loading. The texts are compiled in, so there is no table to read.
     */
    public static void loadStrings() {
    }
}
