/*
 * Builds a multi-line text with the application class name and version, the tenant name and id
 * when known, the Minimal-J version, and the Java version and vendor. run() shows this text as a
 * message.
 */
package lish.frontend.admin;

import lish.model.admin.Settings;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;

/**
 * Zeigt Programmversion, Mandant und Laufzeitumgebung an.
 */
public class AboutAction extends Action {

	@Override
	public void run() {
		Frontend.showMessage(getText());
	}

	public String getText() {
		StringBuilder s = new StringBuilder();
		Application application = Application.getInstance();
		s.append(application.getClass().getSimpleName()).append(" ").append(version(application.getClass())).append('\n');
		Settings settings = Settings.get();
		// The tenant line is left out when there are no settings or the settings have no name.
		if (settings != null && settings.name != null) {
			s.append("Mandant: ").append(settings.name).append(" (").append(settings.id).append(")\n");
		}
		s.append("Minimal-J: ").append(version(Application.class)).append('\n');
		s.append("Java: ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(")");
		return s.toString();
	}

	/**
	 * The version comes from the Implementation-Version of the class's package, taken from the jar
	 * manifest. Classes loaded without such a manifest get null and show "(Entwicklungsversion)".
	 */
	private static String version(Class<?> clazz) {
		Package p = clazz.getPackage();
		String version = p != null ? p.getImplementationVersion() : null;
		return version != null ? version : "(Entwicklungsversion)";
	}
}
