package standin;

/** Part of the backend stand-in (see Backend). */
final class Updates {
    private Updates() {
    }

    static void register() {
    }
}
