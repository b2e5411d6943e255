/*
 * A document that moves goods from one stock to another, holding RelocationPositions and a
 * three-step status. It hooks into the generic document framework through key objects, a status
 * mapping via DocumentStatus, and a RelocationPage for display. A relocation has no person, so the
 * person accessors return null or ignore their input, and createEditor returns null. init sets the
 * status to open after the superclass has initialized.
 */
package lish.model.stock;

import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.stock.RelocationPage;
import lish.model.admin.User;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

public class Relocation extends Document<Relocation, RelocationPosition> {
	public static final Relocation $ = Keys.of(Relocation.class);
	
	@NotEmpty
	public RelocationStatus status;
	
	@NotEmpty
	public Stock.StockRef fromStock;
	@NotEmpty
	public Stock.StockRef toStock;
	
	public User user;
	

	@Override
	public void init() {
		super.init();
		status = RelocationStatus.open;
	}

	@Override
	public Relocation getKeys() {
		return $;
	}

	@Override
	public RelocationPosition getPositionKeys() {
		return RelocationPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// On the key object, this registers "documentStatus" as a method key.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentStatus");
		}
		return DocumentStatus.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus status) {
		// The generic status is translated into a RelocationStatus through the relocation map.
		this.status = DocumentStatus.set(status, DocumentStatus.MAP_RELOCATION_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return null;
	}

	@Override
	public void setPerson(PersonView person) {
	}

	@Override
	public Criteria getPersonCriteria() {
		return null;
	}

	@Override
	public AbstractDocumentEditor<Relocation, RelocationPosition> createEditor() {
		return null;
	}

	@Override
	public RelocationPage createPage(List<DocumentView> allDocuments) {
		return new RelocationPage(this, allDocuments);
	}

	public enum RelocationStatus implements Rendering {
		open,
		processing,
		closed;
		
		@Override
		public CharSequence render() {
			// The label comes from resources under "DocumentStatus." plus the constant name, for
			// example "DocumentStatus.processing".
			return Resources.getString(DocumentStatus.class.getSimpleName() + "." + name());
		}
	}
}
