/*
 * Supplies the user-facing text for the app-update screens, looked up by a fixed key and a
 * language code. Each key is matched in a switch, and its case hands six translations to
 * DetailCopy.choose, which picks one of them based on lang. The arguments always come in the same
 * order: simplified Chinese, traditional Chinese, English, Spanish, French, German. The keys cover
 * each step of an update: checking, up to date, a newer version available, downloading, verified,
 * failure and retry. The class keeps no state, so any thread can call it.
 */
package com.garneria.mobile.beta;

/**
 * A final class with a private constructor, so it is only a holder for the static lookup.
 */
final class UpdateExperienceCopy {
  /**
   * The key is matched exactly and is case-sensitive. lang is passed through to DetailCopy.choose
   * without being checked here. A null key makes the String switch throw NullPointerException
   * before any case is tried.
   */
  static String t(String lang, String key) {
    switch (key) {
      // Every case must keep the same six-position language order; swapping two arguments would
      // show one language's text to users of another without any error.
      case "title": return DetailCopy.choose(lang, "APP 更新","APP 更新","App updates","Actualizaciones","Mises à jour","App-Updates");
      case "checking": return DetailCopy.choose(lang, "正在检查更新","正在檢查更新","Checking for updates","Buscando actualizaciones","Recherche de mises à jour","Suche nach Updates");
      // Body text paired with "checking". Other title/body pairs follow the same naming:
      // currentTitle/currentBody, downloadFailed/downloadFailedBody and
      // checkFailed/checkFailedBody.
      case "checkingBody": return DetailCopy.choose(lang, "正在安全连接更新服务。","正在安全連接更新服務。","Connecting securely to the update service.","Conectando de forma segura al servicio de actualizaciones.","Connexion sécurisée au service de mise à jour.","Sichere Verbindung zum Update-Dienst wird hergestellt.");
      case "current": return DetailCopy.choose(lang, "当前版本","目前版本","Installed version","Versión instalada","Version installée","Installierte Version");
      case "published": return DetailCopy.choose(lang, "官网版本","官網版本","Published version","Versión publicada","Version publiée","Veröffentlichte Version");
      case "available": return DetailCopy.choose(lang, "新版本已就绪","新版本已就緒","A new version is ready","Hay una nueva versión","Une nouvelle version est prête","Eine neue Version ist bereit");
      case "downloading": return DetailCopy.choose(lang, "正在下载更新","正在下載更新","Downloading update","Descargando actualización","Téléchargement en cours","Update wird heruntergeladen");
      case "verified": return DetailCopy.choose(lang, "安装包已校验","安裝包已校驗","Update package verified","Paquete verificado","Mise à jour vérifiée","Update-Paket geprüft");
      case "currentTitle": return DetailCopy.choose(lang, "已是最新版本","已是最新版本","You're up to date","Ya tienes la última versión","Vous êtes à jour","Du bist auf dem neuesten Stand");
      case "currentBody": return DetailCopy.choose(lang, "当前版本可以继续使用。有新版时，顶部会出现更新入口。","目前版本可以繼續使用。有新版時，頂部會出現更新入口。","You can keep using this version. An update shortcut appears at the top when a new version is available.","Puedes seguir usando esta versión. Aparecerá un acceso arriba cuando haya una nueva versión.","Vous pouvez continuer à utiliser cette version. Un accès apparaît en haut lorsqu'une mise à jour est disponible.","Du kannst diese Version weiter nutzen. Sobald ein Update verfügbar ist, erscheint oben ein entsprechender Zugang.");
      // Unlike the other titles, aheadTitle has no matching body key in this switch, so a caller
      // asking for "aheadBody" would reach the default branch and throw.
      case "aheadTitle": return DetailCopy.choose(lang, "设备版本较新","裝置版本較新","Newer device version","Versión del dispositivo más reciente","Version de l’appareil plus récente","Neuere Geräteversion");
      // Every case passes exactly six strings, so supporting another language means changing each
      // case here as well as DetailCopy.choose.
      case "note": return DetailCopy.choose(lang, "覆盖更新会保留账号与本机草稿。安装前仍由 Android 向你确认。","覆蓋更新會保留帳號與本機草稿。安裝前仍由 Android 向你確認。","Updating keeps your account and drafts on this device. Android will ask you to confirm installation.","La actualización conserva tu cuenta y los borradores del dispositivo. Android te pedirá confirmar la instalación.","La mise à jour conserve votre compte et les brouillons de cet appareil. Android demandera votre confirmation avant l'installation.","Beim Update bleiben dein Konto und die Entwürfe auf diesem Gerät erhalten. Android bittet dich vor der Installation um Bestätigung.");
      case "downloadFailed": return DetailCopy.choose(lang, "下载尚未完成","下載尚未完成","Download not completed","Descarga incompleta","Téléchargement incomplet","Download nicht abgeschlossen");
      // Like checkFailedBody, this text tells the user the installed version is kept, so it should
      // stay accurate if the failure handling changes.
      case "downloadFailedBody": return DetailCopy.choose(lang, "原有版本和已校验安装包仍保留。请重试后再安装。","原有版本和已校驗安裝包仍保留。請重試後再安裝。","Your installed version and any previously verified package are kept. Retry the download before installing.","Se conservan la versión instalada y cualquier paquete ya verificado. Reintenta la descarga antes de instalar.","La version installée et tout paquet déjà vérifié sont conservés. Réessayez le téléchargement avant l'installation.","Die installierte Version und bereits geprüfte Pakete bleiben erhalten. Versuche den Download vor der Installation erneut.");
      case "saved": return DetailCopy.choose(lang, "下载进度已保存，可以继续。","下載進度已儲存，可以繼續。","Progress saved. You can resume the download.","Se guardó el progreso. Puedes reanudar la descarga.","La progression est enregistrée. Vous pouvez reprendre le téléchargement.","Der Fortschritt wurde gespeichert. Du kannst den Download fortsetzen.");
      case "resume": return DetailCopy.choose(lang, "继续下载","繼續下載","Resume download","Reanudar descarga","Reprendre le téléchargement","Download fortsetzen");
      case "checkFailed": return DetailCopy.choose(lang, "暂时无法检查更新","暫時無法檢查更新","Couldn't check for updates","No se pudo buscar la actualización","Vérification indisponible","Updates konnten nicht geprüft werden");
      case "checkFailedBody": return DetailCopy.choose(lang, "请检查网络后重试。当前版本和已保存资料不受影响。","請檢查網絡後重試。目前版本和已儲存資料不受影響。","Check your connection and try again. Your installed version and saved information are unchanged.","Revisa la conexión e inténtalo de nuevo. La versión instalada y los datos guardados no cambian.","Vérifiez la connexion, puis réessayez. La version installée et les données enregistrées restent intactes.","Prüfe deine Verbindung und versuche es erneut. Die installierte Version und gespeicherte Daten bleiben erhalten.");
      case "later": return DetailCopy.choose(lang, "稍后再说","稍後再說","Not now","Ahora no","Plus tard","Später");
      case "background": return DetailCopy.choose(lang, "可以返回其他页面，稍后回来看进度。","可以返回其他頁面，稍後回來查看進度。","You can use other screens and come back to check progress.","Puedes usar otras pantallas y volver para ver el progreso.","Vous pouvez utiliser les autres écrans et revenir voir la progression.","Du kannst andere Seiten nutzen und später den Fortschritt prüfen.");
      case "reconnecting": return DetailCopy.choose(lang, "正在重新连接，下载进度已保存","正在重新連線，下載進度已儲存","Reconnecting. Download progress saved.","Reconectando. Se guardó el progreso.","Reconnexion. Progression enregistrée.","Verbindung wird wiederhergestellt. Fortschritt gespeichert.");
      case "recheck": return DetailCopy.choose(lang, "重新检查","重新檢查","Check again","Volver a comprobar","Vérifier à nouveau","Erneut prüfen");
      // An unknown key throws instead of returning fallback text, so a misspelled key at a call
      // site fails the first time that screen state is drawn.
      default: throw new IllegalArgumentException("Unknown update copy: " + key);
    }
  }
  /**
   * Blocks instantiation; only the static method t is meant to be used.
   */
  private UpdateExperienceCopy() {}
}
