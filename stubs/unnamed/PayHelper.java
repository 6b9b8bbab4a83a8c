package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the operator's billing service and key-map provider, which cannot be had here.
 * It answers as an offline, unpaid handset: every payment is refused, there is no operator key
 * map, and achievement uploads go nowhere. Only a test's own call to {@link #answerPaid} makes
 * pay() answer paid.
 */
public class PayHelper {
    private static boolean paidAnswer = false;

    /** For tests only: makes later pay() calls answer the given result. */
    static void answerPaid(boolean paid) {
        paidAnswer = paid;
    }

    /** No operator key map: the canvas keeps its own key codes. */
    public static String[] loadKeyMapStrings() {
        return null;
    }

    /** Asks the billing service to charge the item; the stand-in refuses unless a test said otherwise. */
    public static boolean pay(MIDlet midlet, Canvas canvas, String itemName, String gameCode,
            String feeCode, String option, int price, boolean confirm) {
        return paidAnswer;
    }

    /** Tells the billing service a charge went through; nothing to record offline. */
    public static void markPaid(String feeCode, int state) {
    }

    /** Starts a billing session; offline there is none. */
    public static void init(MIDlet midlet, Canvas canvas, String gameCode) {
    }

    /** Session keys of the billing service; offline they are empty. */
    public static String[] getKeys() {
        return new String[] {"", "", ""};
    }

    /** Sends an achievement to the operator; offline it goes nowhere. */
    public static void upload(MIDlet midlet, Canvas canvas, String text, String gameCode,
            String value, String name) {
    }
}
