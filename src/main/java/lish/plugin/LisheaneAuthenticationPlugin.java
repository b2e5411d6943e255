/*
 * Defines the plugin kind that supplies the login and, optionally, a tenant creator. The static
 * helpers pick out plugins of this kind from the given list and return the first non-null result
 * in list order, so the order of the list decides which plugin wins. The result is an empty
 * Optional when no plugin supplies one.
 */
package lish.plugin;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.minimalj.frontend.action.Action;
import org.minimalj.security.Authentication;

/**
 * Ein Plugin, das die Anmeldung liefert. Das erste geladene gewinnt.
 */
public interface LisheaneAuthenticationPlugin extends LisheanePlugin {

	public Authentication createAuthentication();

	/**
	 * @return Aktion zum Erstellen eines neuen Mandanten oder null
	 */
	default Action createTenantCreator() {
		return null;
	}

	public static Optional<Authentication> getAuthentication(List<LisheanePlugin> plugins) {
		// The stream is lazy and findFirst stops early, so createAuthentication is called on
		// plugins in order only until one returns a non-null value.
		return authenticationPlugins(plugins).map(LisheaneAuthenticationPlugin::createAuthentication).filter(Objects::nonNull).findFirst();
	}

	public static Optional<Action> getTenantCreator(List<LisheanePlugin> plugins) {
		return authenticationPlugins(plugins).map(LisheaneAuthenticationPlugin::createTenantCreator).filter(Objects::nonNull).findFirst();
	}

	private static java.util.stream.Stream<LisheaneAuthenticationPlugin> authenticationPlugins(List<LisheanePlugin> plugins) {
		return plugins.stream().filter(LisheaneAuthenticationPlugin.class::isInstance).map(LisheaneAuthenticationPlugin.class::cast);
	}
}
