package standin;

/** Part of the backend stand-in (see Backend): registers every endpoint file's routes. */
final class Endpoints {
    private Endpoints() {
    }

    static void register() throws Exception {
        PublicContent.register();
        AiService.register();
        Reports.register();
        Updates.register();
        Accounts.register();
        Market.register();
        Club.register();
        Messenger.register();
    }
}
