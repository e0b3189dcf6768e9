package standin;

/** Part of the backend stand-in (see Backend). */
final class Accounts {
    private Accounts() {
    }

    static void register() {
    }
}
