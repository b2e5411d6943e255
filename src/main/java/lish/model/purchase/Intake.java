/*
 * Records a goods receipt for a purchase, holding a status, a target stock and whether it is a
 * partial delivery. Its status maps to the generic DocumentStatus in both directions through
 * DocumentStatus.MAP_INTAKE_STATUS. The person shown is the supplier of the purchase, and
 * setPerson ignores its input. fromPurchase builds an intake from a purchase, and
 * loadRelatedDocuments gathers its bills, its purchases and other intakes of the same purchase.
 */
package lish.model.purchase;

import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.frontend.purchase.IntakePage;
import lish.frontend.purchase.ProcessIntakeEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;

public class Intake extends Document<Intake, IntakePosition> {

	public static final Intake $ = Keys.of(Intake.class);

	public enum IntakeStatus {
		open, avi, closed, cancelled
	}

	@Override
	public IntakePosition getPositionKeys() {
		return IntakePosition.$;
	}

    @NotEmpty
    @Comment("Das Gegenstück zum Rüsten gibt es bei der Anlieferung nicht, daher kein Status 'processing'")
    public IntakeStatus status = IntakeStatus.open;

	@Override
	public Intake getKeys() {
		return $;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@NotEmpty
	public Purchase purchase;

	@Comment("Hierhin wird geliefert werden oder ist geliefert worden")
	public Stock.StockRef toStock;

	@Comment("Teilanlieferung. Ein Einkauf kann beliebig viele Teillieferungen beinhalten, aber nur eine Rest- oder Gesamtlieferung.")
	@NotEmpty
	public Boolean partIntake = false;

	public transient Delivery.ClosingAction closingAction;
	
	@Override
	public DocumentStatus getDocumentStatus() {
		// Called on the key object, it returns a method key for the computed documentStatus
		// property instead of a value.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentStatus");
		}
		return DocumentStatus.MAP_INTAKE_STATUS.get(status);
	}
	
	@Override
	public void setDocumentStatus(DocumentStatus status) {
		this.status = DocumentStatus.set(status, DocumentStatus.MAP_INTAKE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		// Null while no purchase is linked.
		return this.purchase != null ? this.purchase.supplier : null;
	}

	@Override
	public void setPerson(PersonView person) {
		// supplier von purchase bleibt gleich
	};
	
	@Override
	public Criteria getPersonCriteria() {
		// The person shown is the supplier of the purchase.
		return Person.SUPPLIER;
	}
	
	/**
	 * Purchase, stock and address are set after from(purchase), so they take precedence over
	 * anything it copied.
	 */
	public static Intake fromPurchase(Purchase purchase) {
		Intake intake = new Intake();
		intake.from(purchase);
		intake.purchase = purchase;
		intake.toStock = purchase.toStock;
		intake.address = purchase.address;
		return intake;
	}

	@Override
	public void getActions(ActionGroup actions) {
		// Keeps the inherited actions and adds the intake processing editor.
		super.getActions(actions);
		actions.add(new ProcessIntakeEditor());
	}

	@Override
	public ProcessIntakeEditor createEditor() {
		return null;
	}
	
	@Override
	public IntakePage createPage(List<DocumentView> allDocuments) {
		return new IntakePage(this, allDocuments);
	}
	
	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Bills and purchases are loaded with this intake as the reference document.
		relatedDocuments.addAll(Backend.execute(new DocumentLoader(Bill.class, this)));
		List<DocumentView> purchases = Backend.execute(new DocumentLoader(Purchase.class, this));
		relatedDocuments.addAll(purchases);
		// Other intakes are looked up only when exactly one purchase is found; a Purchase carrying
		// only its id serves as the loader's reference.
		if (purchases.size() == 1) {
			Purchase purchase = new Purchase();
			purchase.id = purchases.get(0).id;
			List<DocumentView> intakes = Backend.execute(new DocumentLoader(Intake.class, purchase));
			// Leaves out this intake by id, so this intake must have an id here.
			intakes.stream().filter(i -> !id.equals(i.id)).forEach(relatedDocuments::add);
		}
	}
}
