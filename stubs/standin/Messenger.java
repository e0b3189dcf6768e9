package standin;

/** Part of the backend stand-in (see Backend). */
final class Messenger {
    private Messenger() {
    }

    static void register() {
    }
}
