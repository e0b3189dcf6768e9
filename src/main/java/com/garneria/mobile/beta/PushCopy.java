/*
 * Supplies the localized text for the push-alert opt-in prompt, its buttons, the registration
 * status line and the privacy notice. Each method passes the language and six variants to
 * DetailCopy.choose; the last four variants are English, Spanish, French and German. In the
 * English variants, the prompt and the notice name the push service in use.
 */
package com.garneria.mobile.beta;

final class PushCopy {
    /**
     * Heading for the alert setting, "Instant message alerts" in English.
     */
    static String title(String language) {
        return DetailCopy.choose(language,
                "\u5373\u65f6\u6d88\u606f\u63d0\u9192",
                "\u5373\u6642\u8a0a\u606f\u63d0\u9192",
                "Instant message alerts",
                "Avisos instant\u00e1neos",
                "Alertes instantan\u00e9es",
                "Sofortige Mitteilungen");
    }

    /**
     * Explains the request before alerts are turned on: alerts arrive even while the app is
     * closed, they are delivered through the push service, and they can be switched off in
     * notification settings.
     */
    static String permission(String language) {
        return DetailCopy.choose(language,
                "\u5f00\u542f\u540e\uff0c\u5373\u4f7f\u9000\u51fa App\uff0c\u4e5f\u53ef\u63a5\u6536\u65b0\u6d88\u606f\u63d0\u9192\u3002\u6b64\u529f\u80fd\u4f7f\u7528\u534e\u4e3a\u63a8\u9001\u670d\u52a1\uff1b\u4f60\u53ef\u968f\u65f6\u5728\u901a\u77e5\u8bbe\u7f6e\u4e2d\u5173\u95ed\u3002",
                "\u958b\u555f\u5f8c\uff0c\u9000\u51fa App \u4ecd\u53ef\u6536\u5230\u65b0\u8a0a\u606f\u63d0\u9192\u3002\u6b64\u529f\u80fd\u4f7f\u7528\u83ef\u70ba\u63a8\u9001\u670d\u52d9\uff0c\u53ef\u96a8\u6642\u65bc\u901a\u77e5\u8a2d\u5b9a\u95dc\u9589\u3002",
                "Receive new-message alerts when the app is closed. This uses Huawei Push. You can turn it off in notification settings.",
                "Recibe avisos con la app cerrada mediante Huawei Push. Puedes desactivarlos en ajustes.",
                "Recevez les alertes m\u00eame lorsque l\u2019app est ferm\u00e9e via Huawei Push. D\u00e9sactivable dans les r\u00e9glages.",
                "Neue Nachrichten auch bei geschlossener App \u00fcber Huawei Push erhalten. In den Einstellungen abschaltbar.");
    }

    /**
     * Label for the button that accepts the prompt.
     */
    static String enable(String language) {
        return DetailCopy.choose(language, "\u5f00\u542f\u63d0\u9192",
                "\u958b\u555f\u63d0\u9192", "Enable alerts", "Activar avisos", "Activer", "Aktivieren");
    }

    /**
     * Label for the button that declines the prompt, "Not now" in English.
     */
    static String later(String language) {
        return DetailCopy.choose(language, "\u6682\u4e0d\u5f00\u542f",
                "\u66ab\u4e0d\u958b\u555f", "Not now", "Ahora no", "Plus tard", "Sp\u00e4ter");
    }

    /**
     * Maps a registration state string to status text. "registered", "unsupported" and "disabled"
     * each get their own wording; any other value, including an unrecognized one, shows the
     * waiting-for-connection text. A null state throws, because equals is called on it.
     */
    static String state(String language, String state) {
        if (state.equals("registered")) {
            return DetailCopy.choose(language,
                    "\u5df2\u7ed1\u5b9a\u6b64\u8bbe\u5907", "\u5df2\u7d81\u5b9a\u6b64\u88dd\u7f6e",
                    "Device registered", "Dispositivo registrado",
                    "Appareil enregistr\u00e9", "Ger\u00e4t registriert");
        }
        if (state.equals("unsupported")) {
            return DetailCopy.choose(language,
                    "\u5f53\u524d\u8bbe\u5907\u672a\u63d0\u4f9b\u534e\u4e3a\u63a8\u9001\u670d\u52a1",
                    "\u76ee\u524d\u88dd\u7f6e\u672a\u63d0\u4f9b\u83ef\u70ba\u63a8\u9001\u670d\u52d9",
                    "Huawei Push is unavailable on this device",
                    "Huawei Push no disponible en este dispositivo",
                    "Huawei Push indisponible sur cet appareil",
                    "Huawei Push auf diesem Ger\u00e4t nicht verf\u00fcgbar");
        }
        // The disabled wording comes from RefinedCopy's shared "disabled" key instead of its own
        // variant list.
        if (state.equals("disabled")) return RefinedCopy.t(language, "disabled");
        return DetailCopy.choose(language, "\u7b49\u5f85\u8fde\u63a5",
                "\u7b49\u5f85\u9023\u7dda", "Waiting for connection",
                "Esperando conexi\u00f3n", "Connexion en attente",
                "Verbindung ausstehend");
    }

    /**
     * Privacy notice for alerts. The English variant lists what the push service processes:
     * application IDs, push tokens, device model, OS version, network and delivery status. It says
     * payloads carry no chat text, photos or report credentials. Disabling alerts or signing out
     * requests device unbinding, which is retried after reconnection, and report status keeps
     * syncing periodically.
     */
    static String privacy(String language) {
        return DetailCopy.choose(language,
                "\u4f60\u5f00\u542f\u5373\u65f6\u63d0\u9192\u5e76\u5141\u8bb8\u7cfb\u7edf\u901a\u77e5"
                        + "\u540e\uff0cApp \u4f7f\u7528\u534e\u4e3a\u63a8\u9001\u670d\u52a1\u63a5\u6536\u65b0\u6d88"
                        + "\u606f\u63d0\u9192\u3002\u534e\u4e3a\u4f1a\u5904\u7406\u5e94\u7528\u6807\u8bc6\u3001"
                        + "\u63a8\u9001\u4ee4\u724c\u3001\u8bbe\u5907\u578b\u53f7\u4e0e\u7cfb\u7edf\u7248\u672c"
                        + "\u3001\u7f51\u7edc\u72b6\u6001\u548c\u6d88\u606f\u53d1\u9001\u72b6\u6001\u7b49\u5fc5\u8981"
                        + "\u4fe1\u606f\u3002\u63a8\u9001\u4ec5\u5305\u542b\u901a\u7528\u63d0\u9192\uff0c\u4e0d"
                        + "\u5305\u542b\u804a\u5929\u6b63\u6587\u3001\u7167\u7247\u6216\u62a5\u544a\u8bbf\u95ee"
                        + "\u51ed\u8bc1\u3002\u5173\u95ed\u63d0\u9192\u6216\u9000\u51fa\u8d26\u6237\u540e\uff0c"
                        + "App \u4f1a\u7533\u8bf7\u89e3\u9664\u8bbe\u5907\u7ed1\u5b9a\uff1b\u7f51\u7edc\u65ad\u5f00"
                        + "\u65f6\u4f1a\u5728\u6062\u590d\u540e\u91cd\u8bd5\u3002\u62a5\u544a\u72b6\u6001\u4ecd"
                        + "\u7531 App \u5b9a\u671f\u540c\u6b65\u3002\u8be6\u89c1\u534e\u4e3a\u63a8\u9001 SDK \u9690"
                        + "\u79c1\u8bf4\u660e\u3002",
                "\u958b\u555f\u5373\u6642\u63d0\u9192\u4e26\u5141\u8a31\u7cfb\u7d71\u901a\u77e5\u5f8c\uff0c"
                        + "App \u4f7f\u7528\u83ef\u70ba\u63a8\u9001\u8655\u7406\u61c9\u7528\u6a19\u8b58\u3001"
                        + "\u63a8\u9001\u4ee4\u724c\u3001\u88dd\u7f6e\u578b\u865f\u3001\u7cfb\u7d71\u7248\u672c"
                        + "\u3001\u7db2\u7d61\u53ca\u767c\u9001\u72c0\u614b\u7b49\u5fc5\u8981\u8cc7\u8a0a\u3002"
                        + "\u901a\u77e5\u4e0d\u542b\u804a\u5929\u5167\u5bb9\u3001\u76f8\u7247\u6216\u5831\u544a"
                        + "\u6191\u8b49\u3002\u95dc\u9589\u63d0\u9192\u6216\u767b\u51fa\u5f8c\u6703\u89e3\u9664"
                        + "\u7d81\u5b9a\uff1b\u96e2\u7dda\u6642\u65bc\u6062\u5fa9\u9023\u7dda\u5f8c\u91cd\u8a66"
                        + "\u3002\u5831\u544a\u72c0\u614b\u4ecd\u5b9a\u671f\u540c\u6b65\u3002\u8a73\u898b\u83ef"
                        + "\u70ba\u63a8\u9001 SDK \u79c1\u96b1\u8aaa\u660e\u3002",
                "After you enable instant alerts and allow notifications, Huawei Push processes application IDs, push tokens, device model, OS version, network and delivery status. Push payloads contain generic alerts, without chat text, photos or report credentials. Disabling alerts or signing out requests device unbinding; offline requests retry after reconnection. Report status continues to sync periodically. See Huawei Push SDK privacy information.",
                "Al activar avisos, Huawei Push procesa identificadores de app, token, modelo, sistema, red y estado de entrega. Los avisos no contienen chats, fotos ni credenciales. Al desactivarlos o salir se solicita desvincular el dispositivo, con reintento al recuperar conexi\u00f3n. Los informes se sincronizan peri\u00f3dicamente. Consulta la privacidad de Huawei Push.",
                "Apr\u00e8s activation, Huawei Push traite les identifiants de l\u2019app, jetons, mod\u00e8le, syst\u00e8me, r\u00e9seau et \u00e9tat de livraison. Les alertes excluent conversations, photos et acc\u00e8s aux rapports. La d\u00e9sactivation ou d\u00e9connexion demande la dissociation, r\u00e9essay\u00e9e au retour du r\u00e9seau. Les rapports restent synchronis\u00e9s p\u00e9riodiquement. Voir la confidentialit\u00e9 Huawei Push.",
                "Nach Aktivierung verarbeitet Huawei Push App-Kennungen, Tokens, Ger\u00e4temodell, Systemversion, Netzwerk- und Zustellstatus. Mitteilungen enthalten keine Chats, Fotos oder Berichtszug\u00e4nge. Abschalten oder Abmelden fordert die Aufhebung der Bindung an; offline wird dies sp\u00e4ter wiederholt. Berichte werden weiterhin regelm\u00e4\u00dfig synchronisiert. Siehe Huawei-Push-Datenschutz.");
    }

    /**
     * The private constructor prevents instances; every member is static.
     */
    private PushCopy() { }
}
