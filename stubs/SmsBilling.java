/**
 * Stand-in for the SMS billing service: it sends nothing and answers unpaid.
 * Only a test that sets paid itself makes it answer paid.
 */
public class SmsBilling {
    static boolean paid = false;

    public static boolean send(String code) {
        return paid;
    }
}
