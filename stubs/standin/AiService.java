package standin;

/** Part of the backend stand-in (see Backend). */
final class AiService {
    private AiService() {
    }

    static void register() {
    }
}
