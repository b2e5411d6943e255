/*
 * One line of a relocation: an article and quantity moved from a source stock to a target stock,
 * with an optional specific stock item and an unpack flag. The transient stockQtySelection holds
 * the quantities offered at the source and is used only to cap the quantity during validation.
 * validate collects every problem rather than stopping at the first.
 */
package lish.model.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.sale.StockQtySelection;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.EqualsHelper;

public class RelocationPosition extends DocumentPosition<RelocationPosition, Relocation> implements Validation {
	public static final RelocationPosition $ = Keys.of(RelocationPosition.class);
	
	@NotEmpty
	public Integer pos = 0;
	
	@NotEmpty
	public BusinessPosition.PositionArticle article;
	@NotEmpty
	public Relocation relocation;
	@NotEmpty
	public Stock.StockRef fromStock;
	@NotEmpty
	public Stock.StockRef toStock;
	public StockItem stockItem;
	@NotEmpty
	public Boolean unpack = false;
	
	/**
	 * This field is not persisted; when it is null, or has no selection, the stock check is
	 * skipped.
	 */
	public transient StockQtySelection stockQtySelection;
	
	@Override
	public RelocationPosition getKeys() {
		return $;
	}

	@Override
	public RelocationPosition getPosition() {
		return this;
	}

	@Override
	public Relocation getDocument() {
		return relocation;
	}
	
	@Override
	public void setDocument(Relocation relocation) {
		this.relocation = relocation;
	}
	
	@Override
	public BusinessPosition.PositionArticle getArticle() {
		return article;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// If the source and target have the same id, the target is flagged as invalid.
		if (EqualsHelper.equalsById(fromStock, toStock)) {
			messages.add(Validation.createInvalidValidationMessage($.toStock));
		}
		if (EmptyObjects.isEmpty(qty)) {
			messages.add(Validation.createEmptyValidationMessage($.qty));
		}
		if (stockQtySelection != null && stockQtySelection.selectedValue != null) {
			// For example, if the selected entry holds 4 and qty is 6, qty is flagged; a qty of 4
			// passes.
			if (qty != null && stockQtySelection.selectedValue.qty.compareTo(qty) < 0) {
				messages.add(Validation.createInvalidValidationMessage($.qty));
			}
		}

		return messages;
	}
}
