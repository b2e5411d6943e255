/*
 * Offers a combo box over the active stocks of type stock. When the form registers its change
 * listener, the element wraps it so that each change first notifies the form and then runs the
 * callback given at construction.
 */
package lish.frontend.util;

import java.util.Objects;

import lish.model.stock.Stock;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.util.ChangeListener;

public class StockFormElement extends ComboBoxFormElement<Stock.StockRef> {

	private final Runnable changeListener;

    public StockFormElement(Stock.StockRef key, Runnable changeListener) {
		super(key, Stock.StockRef.getActives(Stock.StockType.stock));
		this.changeListener = Objects.requireNonNull(changeListener);
	}

	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> c) {
		super.setChangeListener(source -> {
			c.changed(source);
			changeListener.run();
		});
	}

}
