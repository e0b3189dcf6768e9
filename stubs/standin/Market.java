package standin;

/** Part of the backend stand-in (see Backend). */
final class Market {
    private Market() {
    }

    static void register() {
    }
}
