package lish.plugin;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lish.Lisheane;
import lish.Lisheane.NavigationGroup;
import lish.backend.sync.FileImport;
import lish.model.document.Document;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.repository.Repository;
import org.minimalj.transaction.Transaction;

/**
 * Erweiterung der Applikation. Wird über den ServiceLoader gefunden. Jede Methode liefert als
 * Vorgabe "nichts hinzuzufügen", so dass das Verhalten der Applikation selbst bestehen bleibt.
 */
public interface LisheanePlugin {

	default List<ResourceBundle> getResourceBundle(Locale locale) {
		return List.of();
	}

	default MjHttpHandler createHttpHandler(MjHttpHandler httpHandler) {
		// Returning the given handler unchanged keeps the application's own handler.
		return httpHandler;
	}

	default void transactionCompleted(Transaction<?> transaction) {
	}

	/**
	 * @return true wenn das Plugin die Suche behandelt hat
	 */
	default boolean search(String query) {
		return false;
	}

	default ActionGroup addNavigationActions(NavigationGroup navigationGroup, ActionGroup actions) {
		// Receives the actions built so far. Returning the group unchanged adds nothing.
		return actions;
	}

	default void initFrontend() {
	}

	/**
	 * @return null wenn das Plugin kein eigenes Repository liefert
	 */
	default Repository createRepository(Lisheane application) {
		return null;
	}

	default void initBackend() {
	}

	default void initData() {
	}

	/**
	 * @return null wenn das Plugin das Dokument nicht selbst druckt
	 */
	default byte[] print(Document<?, ?> document) {
		return null;
	}

	default List<FileImport> getFileImports() {
		return List.of();
	}

	/**
	 * @param id die vom vorherigen Plugin bestimmte Id oder die vorgeschlagene
	 * @return die Id des neuen Mandanten
	 */
	default Integer createTenant(Integer id) {
		// Returning the given id keeps the choice of the previous plugin.
		return id;
	}
}
