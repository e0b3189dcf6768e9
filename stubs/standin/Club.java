package standin;

/** Part of the backend stand-in (see Backend). */
final class Club {
    private Club() {
    }

    static void register() {
    }
}
