package standin;

/** Part of the backend stand-in (see Backend). */
final class Reports {
    private Reports() {
    }

    static void register() {
    }
}
