/*
 * Gates an action behind a one-time consent stored per member, purpose and version in the private
 * "service-consents-v1" preferences. ensure asks accepted first and runs the callback at once if
 * the flag is set. Otherwise it opens a dialog with the summary, an optional training checkbox and
 * a button for the longer policy text. Continuing writes the flag, then records the training
 * choice for "analysis", then runs the callback; cancelling runs nothing.
 */
package com.garneria.mobile.beta;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.json.JSONArray;

final class ConsentCenter {
	static final String PUBLISH = "garneria-listing-rules-20261016-1";

	/**
	 * Digests owner, purpose and version joined by colons, so a new version or another signed-in
	 * owner needs fresh consent; any digest failure surfaces as an unchecked IllegalStateException
	 * from accepted and from the continue handler.
	 */
	static String key(MainActivity host, String purpose, String version)
	{
		try {
			return MessengerVault.digest(host.memberOwner(host.memberSession)
					+ ':' + purpose + ':' + version);
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	static boolean accepted(MainActivity host, String purpose, String version)
	{
		// An empty version is never accepted, so ensure always prompts for it; an absent key reads
		// as false.
		return !version.isEmpty() && host.getSharedPreferences(
				"service-consents-v1", MainActivity.MODE_PRIVATE)
				.getBoolean(key(host, purpose, version), false);
	}

	static String summary(MainActivity host, String purpose)
	{
		String language = host.lang;
		// Only "analysis" selects the photo-processing wording; every other purpose, unknown ones
		// included, gets the listing-review wording.
		return purpose.equals("analysis")
				? DetailCopy.choose(language,
						"我们将处理你本次提交的照片以生成分析报告。照片用于改进 AI 为可选授权，可在隐私设置中管理。",
						"我們會處理本次提交的相片以產生分析報告。用於改善 AI 為選擇性授權，可於私隱設定管理。",
						"Your submitted photos are processed to create a report. Using them to improve AI is optional and can be managed in privacy settings.",
						"Procesamos tus fotos para crear un informe. Su uso para mejorar IA es opcional y se gestiona en Privacidad.",
						"Vos photos servent à créer un rapport. Leur utilisation pour améliorer l’IA est facultative et se gère dans Confidentialité.",
						"Deine Fotos werden für einen Bericht verarbeitet. Ihre Nutzung zur KI-Verbesserung ist freiwillig und unter Datenschutz verwaltbar.")
				: DetailCopy.choose(language,
						"提交的资料先由平台审核；通过并上架后展示商品照片和描述。联系方式不公开，商品咨询通过站内聊天处理。",
						"提交資料會先審核；通過並上架後展示商品相片及描述。聯絡方式不公開，商品查詢透過站內聊天處理。",
						"Submissions are reviewed before item photos and descriptions are listed. Contact details stay private; enquiries use in-app chat.",
						"Revisamos el envío antes de publicar fotos y descripción. El contacto es privado; las consultas usan el chat.",
						"Les photos et descriptions sont publiées après validation. Les coordonnées restent privées ; les échanges passent par la messagerie.",
						"Fotos und Beschreibungen werden vor Veröffentlichung geprüft. Kontaktdaten bleiben privat; Anfragen erfolgen im Chat.");
	}

	static void ensure(MainActivity host, String purpose, String version,
			Runnable approved)
	{
		if (accepted(host, purpose, version)) { approved.run(); return; }
		LinearLayout box = host.column();
		box.setPadding(host.dp(20), host.dp(8), host.dp(20), 0);
		host.note(box, summary(host, purpose));
		CheckBox learning = new CheckBox(host);
		// The checkbox is always created but only added when training is enabled, so for a hidden
		// box isChecked() stays false and continuing records training as off.
		if (purpose.equals("analysis") && host.session != null
				&& host.session.optBoolean("training_enabled", false)) {
			learning.setText(RefinedCopy.t(host.lang, "training"));
			learning.setChecked(false); box.addView(learning);
		}
		// The longer text starts with the same summary; for "analysis" each terms entry that is an
		// array adds its first two strings as heading and body, and a missing "terms" array adds
		// nothing.
		box.addView(host.button(RefinedCopy.t(host.lang, "legalRead"), false, () -> {
			String body = summary(host, purpose);
			if (purpose.equals("analysis")) {
				JSONArray policy = host.terms.optJSONObject(Routes.language(host.lang))
						.optJSONArray("terms");
				for (int i = 0; policy != null && i < policy.length(); i++) {
					JSONArray item = policy.optJSONArray(i);
					if (item != null) body += "\n\n" + item.optString(0)
							+ "\n" + item.optString(1);
				}
			} else body += "\n\n" + ShopCopy.get(host.lang, "serviceNote");
			new AppDialogs.Builder(host).setTitle(RefinedCopy.t(host.lang, "privacy"))
					.setMessage(body).setPositiveButton(host.t("close"), null).show();
		}));
		new AppDialogs.Builder(host).setTitle(RefinedCopy.t(host.lang, "oneTime"))
				.setView(box).setNegativeButton(host.t("cancel"), null)
				.setPositiveButton(RefinedCopy.t(host.lang, "legalContinue"), (d, w) -> {
					// commit() writes synchronously and reports failure; on failure the user sees
					// an error and the callback does not run, so no action proceeds without a
					// stored consent.
					if (!host.getSharedPreferences("service-consents-v1",
							MainActivity.MODE_PRIVATE).edit()
							.putBoolean(key(host, purpose, version), true).commit()) {
						host.toast(host.t("serviceError")); return;
					}
					if (purpose.equals("analysis")) host.setTrainingChoice(learning.isChecked());
					approved.run();
				}).show();
	}

	private ConsentCenter() {}
}
