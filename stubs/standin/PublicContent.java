package standin;

/** Part of the backend stand-in (see Backend). */
final class PublicContent {
    private PublicContent() {
    }

    static void register() {
    }
}
