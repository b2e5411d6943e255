/*
 * Finds the transactions of one document. It ORs together one type criterion for each
 * AccountTrxType whose document class is exactly the given class. It combines this with the
 * document id and sorts by date, then id.
 */
package lish.backend.finance;

import java.util.List;

import lish.model.finance.AccountTrx;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

/**
 * Alle Buchungen (inklusive Stornos) zu einem Dokument. Welche Buchungstypen zu einer
 * Dokumentklasse gehören bestimmt AccountTrxType.getDocumentClass.
 */
public record DocumentAccountTrxLoader(ClassHolder<?> documentClass, Integer documentId) implements Transaction<List<AccountTrx>> {

	@Override
	public List<AccountTrx> execute() {
		// An unsaved document has no transactions, so no query is run.
		if (documentId == null) {
			return List.of();
		}
		Criteria typeCriteria = null;
		for (AccountTrx.AccountTrxType type : AccountTrx.AccountTrxType.values()) {
			if (type.getDocumentClass() != null && type.getDocumentClass() == documentClass.getClazz()) {
				Criteria c = By.field(AccountTrx.$.type, type);
				typeCriteria = typeCriteria == null ? c : typeCriteria.or(c);
			}
		}
		// No type belongs to this class, so there is nothing to OR together and nothing can match.
		if (typeCriteria == null) {
			return List.of();
		}
		return find(AccountTrx.class, By.field(AccountTrx.$.document, documentId).and(typeCriteria).order(AccountTrx.$.date).order(AccountTrx.$.id));
	}
}
