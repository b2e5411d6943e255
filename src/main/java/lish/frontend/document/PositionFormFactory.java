/*
 * Builds the editable table-row forms for the positions of a business document such as an offer,
 * sale, invoice, bill or purchase, choosing a layout by position type: article rows,
 * returned-article rows, text rows and group rows. The table calls create for each row; create
 * assembles the columns through the protected create* helpers, then registers form dependencies so
 * that picking an article fills in number, text, quantity, price, VAT, availability, stock
 * selection and account. Row actions (delete, move, group, add, price modification, VAT change)
 * change the document's position list or a position's fields and then run the shared
 * positionsChangeListener so the table is rebuilt. The nested form elements supply the
 * stock-quantity picker, the availability display and the price fields with action menus.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lish.backend.article.MaxVariantLengthLoader;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.document.BusinessPosition.ReductionType;
import lish.model.document.Document;
import lish.model.finance.Account;
import lish.model.finance.VatMethod;
import lish.model.finance.VatType;
import lish.model.finance.VatValue;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Intake;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.InputComponentListener;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Form zum editieren der Positionen von Dokumenten.
 */
public class PositionFormFactory<DOCUMENT extends BusinessDocument<DOCUMENT, P>, P extends BusinessPosition<P, DOCUMENT>> implements TableFormElement.TableRowFormFactory<P> {
    /**
     * Property key object for the position type; every form element and dependency in the factory
     * is addressed through its fields and getters.
     */
    protected final P $;

    /**
     * Run after any action that changes positions or their reduction or VAT fields, so the table
     * can be redrawn; when null, createPosFormElement offers no row actions at all.
     */
    protected final Runnable positionsChangeListener;
    /**
     * When true, addAdditionalLines adds the serial number line, which casts the row to
     * SalePosition, so it must only be set for sale positions.
     */
    private final boolean isDirect;
    /**
     * Columns given to the variant selector: 0 hides it, otherwise 2 or 4, as chosen in the
     * constructor.
     */
    private final int variantColumns;

    private final List<Action> actions;

    public PositionFormFactory(Runnable positionsChangeListener, P position$, boolean isDirect) {
        this(positionsChangeListener, position$, isDirect, List.of());
    }

    public PositionFormFactory(Runnable positionsChangeListener, P position$, boolean isDirect, List<Action> actions) {
        this.positionsChangeListener = positionsChangeListener;
        this.$ = position$;
        this.isDirect = isDirect;
        // The backend is asked once per factory for the longest variant; for example a length of 0
        // gives no variant column, 7 gives 2 columns and 12 gives 4.
        Integer maxVariantLength = Backend.execute(new MaxVariantLengthLoader());
        if (maxVariantLength == 0) {
            // Varianten gibt es nicht
            variantColumns = 0;
        } else if (maxVariantLength < 10) {
            variantColumns = 2;
        } else {
            variantColumns = 4;
        }

        this.actions = actions;
    }

    /**
     * Non-editable tables are rejected, and article parts get no form of their own (null), so they
     * take no visible row.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Form<P> create(P rowPosition, int row, boolean editable) {
        if (!editable) {
            throw new IllegalArgumentException("Für nicht editierbare Form sollte " + ReadOnlyPositionFormFactory.class.getSimpleName()
                    + " verwendet werden");
        }
        if (rowPosition.type == BusinessPosition.PositionType.articlePart) {
            // es wird nichts angezeigt
            return null;
        }

        // The position column element is built first because every row type, article or not,
        // starts with it.
        Form<P> form = createForm(editable);
        DOCUMENT document = rowPosition.getDocument();

        Object posFormElement = createPosFormElement(rowPosition, document);

        // Article rows: the columns are collected in an ArticleRow, whose text column takes up
        // whatever width the optional columns leave free.
        if (rowPosition.type == BusinessPosition.PositionType.article) {
            form.setIgnoreCaption(ignoreCaption(rowPosition, row));
            Object articleFormElement = createArticleFormElement(rowPosition);
            Object accountFormElement = createAccountFormElement(rowPosition);
            Object textFormElement = createTextFormElement();
            Object qtyFormElement = createQtyFormElement(form, rowPosition);
            Object qtyReturnFormElement = createQtyReturnFormElement(form, rowPosition);
            Object vatFormElementElement = createVatFormElement(document, rowPosition);
            Object displayPrice = createDisplayPriceFormElement(row, rowPosition);
            Object displayValue = LisheaneForm.moneyRight($.getDisplayValue());

            ArticleRow formElements = new ArticleRow(posFormElement, articleFormElement, textFormElement, form.columns);

            // The variant column and its dependency on the article exist only when the constructor
            // found variants.
            if (variantColumns > 0) {
                Object variationFormElement = createVariationFormElement(rowPosition);
                formElements.add(variationFormElement, variantColumns);
                form.addDependency($.getSelectionVariation(), $.article);
            }

            if (document.accountByPosition)
                formElements.add(accountFormElement, 2);

            // A document that requires a stock quantity shows the stock selector in four columns;
            // otherwise offers and sales show the available quantity in two, and other documents
            // show neither.
            if (document.isStockQtyRequired()) {
                formElements.add(createStockQtySelectionFormElement(), 4);
            } else if (document instanceof Offer || document instanceof Sale) {
                formElements.add(createAvailableQtyElement(form, rowPosition), 2);
            }

            formElements.add(qtyFormElement, 2);
            formElements.add(qtyReturnFormElement, 2);
            formElements.add("", 1);
            formElements.add(vatFormElementElement, displayPrice, displayValue);

            form.line(formElements.toArray());

            // Choosing an article copies its number; clearing it clears the number but keeps the
            // position's current text.
            form.addDependency($.article, (b, p) -> b != null ? b.number : null, $.number);
            form.addDependency($.article, (b, p) -> b != null ? b.name : p.text, $.text);

            // Quantity after an article change: in a service sale any non-service article (or
            // none) gets 0; otherwise an empty quantity becomes the article's minimum quantity, or
            // 1 for a unique article, for example minimum 5 gives 5; a quantity already entered is
            // kept.
            form.addDependency($.article, (article, p) -> {
                if (document instanceof Sale) {
                    Sale sale = (Sale) document;
                    if (sale.saleType == Sale.SaleType.service) {
                        if (article == null || article.articleBase.type != ArticleBase.ArticleType.service) {
                            return BigDecimal.ZERO;
                        }
                    }
                }

                // Wenn keine Menge eingegeben wurde
                if (EmptyObjects.isEmpty(p.qty)) {
                    // setze minimale Menge
                    if (article != null && article.articleBase.getMinQty() != null) {
                        return article.articleBase.getMinQty();
                    }
                    // bei UniqueArtikel setze Menge 1
                    if (article != null && article.articleBase.type == ArticleBase.ArticleType.uniqueArticle) {
                        return BigDecimal.ONE;
                    }
                }
                return p.qty;
            }, $.qty);
            // Available stock is fetched from the backend only for real articles; other article
            // types and a cleared article give null.
            form.addDependency($.article, (a, p) -> {
                if (a != null && a.articleBase.isArticle()) {
                    return Backend.execute(new DocumentEditor.StockAvailableTransaction(a, document));
                }
                return null;
            }, $.availableQty);

            // Price follows both the article and the quantity, since the article may price by
            // quantity for this document; without an article the current price stays.
            form.addDependency($.article, (a, p) -> a != null ? a.getPrice(p.qty, document) : p.price, $.price);
            form.addDependency($.qty, (q, p) -> p.article != null ? p.article.getPrice(q, document) : p.price, $.price);

            // VAT is included unless the article's VAT type is excluded; the percentage is only
            // set when the document uses VAT at all, falling back to the document default when no
            // article is chosen.
            form.addDependency($.article, (a, p) -> a != null ? a.articleBase.vatType != VatType.excluded : p.vatIncluded, $.vatIncluded);
            if (VatMethod.hasVat(document)) {
                form.addDependency($.article, (a, p) -> a != null ? document.getVatPercent(a.articleBase.vat) : document.getDefaultVatPercent(), $.vatPercent);
            }
            form.addDependency($.getSelectionVariation(), $.article);

            // A new stock selection with no stock and no charge chosen is created for each newly
            // picked real article, so an old selection never carries over to another article.
            if (document.isStockQtyRequired()) {
                form.addDependency($.article, (a, p) -> {
                    if (a != null && a.articleBase.isArticle()) {
                        return StockQtySelection.of(a, null, null);
                    }
                    return null;
                }, $.stockQtySelection);
            }

            // Only invoice and sale positions take the revenue account from the article; other
            // positions keep their account unchanged.
            if ($ instanceof InvoicePosition) {
                form.addDependency($.article, (a, p) -> a != null ? a.articleBase.accountRevenue : null, InvoicePosition.$.account);
            } else if ($ instanceof SalePosition) {
                form.addDependency($.article, (a, p) -> a != null ? a.articleBase.accountRevenue : null, SalePosition.$.account);
            }

            // Display price and display value are derived values, so they are refreshed whenever
            // price or quantity changes.
            form.addDependency($.price, $.getDisplayPrice());
            form.addDependency($.getDisplayPrice(), $.getDisplayValue());
            form.addDependency($.qty, $.getDisplayValue());
            addAdditionalLines(form, rowPosition);

        } else if (rowPosition.type == BusinessPosition.PositionType.articleReturned) {
            // Returned rows always hide captions and show only the label, the quantity with unit
            // and a read-only value.
            form.setIgnoreCaption(true);

            ArticleRow formElements = new ArticleRow("", "", "Retour", form.columns);
            formElements.add($.getQtyUnit(), 2);
            formElements.add("", 1);
            formElements.add("", "", new LisheaneForm.ReadOnlyBigDecimalTextFormElement($.getDisplayValue()));
            form.line(formElements.toArray());
        } else {
            fillNonArticleRow(form, posFormElement, rowPosition, row, editable);
        }
        return form;
    }

    /**
     * Actions depend on the document: deleting needs a second position and a deletable row, moving
     * needs a second position, and grouping is offered only to rows that are not already a group;
     * adding is always offered.
     */
    protected Object createPosFormElement(P rowPosition, DOCUMENT document) {
        Object posFormElement;
        if (positionsChangeListener != null) {
            ActionGroup actionGroup = new ActionGroup("");
            if (document.positions.size() > 1 && isRowDeletable(rowPosition)) {
                actionGroup.add(new DeletePositionAction(rowPosition));
            }
            if (document.positions.size() > 1) {
                actionGroup.add(new MovePositionEditor(positionsChangeListener, document, rowPosition));
            }
            if (!rowPosition.group()) {
                actionGroup.add(new GroupPositionEditor(positionsChangeListener, document, rowPosition));
            }
            actionGroup.add(new AddPositionEditor(positionsChangeListener, document, rowPosition));
            posFormElement = new PositionFormElement($.getPosition(), true, actionGroup);
        } else {
            posFormElement = new StringFormElement($.getPositionText(), 1);
        }
        return posFormElement;
    }

    /**
     * Every row form is a LisheaneForm built with the fixed sizes 24 and 20.
     */
    public Form<P> createForm(boolean editable) {
        return new LisheaneForm<>(editable, 24, 20);
    }

    /**
     * A sale position can be deleted only while each linked delivery is still open, and a purchase
     * position only while each linked intake is open; positions without such links are deletable.
     */
    protected boolean isRowDeletable(P position) {
        if (position instanceof SalePosition) {
            SalePosition salePosition = (SalePosition) position;
            if (salePosition.deliveryPositions != null) {
                return !salePosition.deliveryPositions.stream().map(dp -> dp.getDocument()).anyMatch(d -> d.status != Delivery.DeliveryStatus.open);
            }
        } else if (position instanceof PurchasePosition) {
            PurchasePosition purchasePosition = (PurchasePosition) position;
            if (purchasePosition.intakePositions != null) {
                return !purchasePosition.intakePositions.stream().map(ip -> ip.getDocument()).anyMatch(i -> i.status != Intake.IntakeStatus.open);
            }
        }
        return true;
    }

    /**
     * Text and group rows end at half the form width: with 24 columns a text row takes 1+1+6+4 =
     * 12 entries, and a group row 1+1+6+3+1 = 12, the last entry being the value, shown only when
     * the form is not modifiable.
     */
    protected void fillNonArticleRow(Form<P> form, Object posFormElement, P rowPosition, int row, boolean modifiable) {
        Object qtyFormElement = "";

        FormElementList elements = new FormElementList();
        elements.add(posFormElement, 1).add("", 1);

        if (rowPosition.type == BusinessPosition.PositionType.text) {
            form.setIgnoreCaption(ignoreCaption(rowPosition, row));
            FormElement<?> text = modifiable ? new StringFormElement($.text, 1) : new TextFormElement($.text);
            elements.add(text, 6);
            elements.add("", form.columns / 2 - 8);
        } else if (rowPosition.type == BusinessPosition.PositionType.group) {
            FormElement<?> text = modifiable ? new StringFormElement($.getGroupText(), 1) : new TextFormElement($.getGroupText());
            qtyFormElement = modifiable ? "" : $.getDisplayValue();

            elements.add(text, 6);
            elements.add("", form.columns / 2 - 9);
            elements.add(qtyFormElement, 1);
        }

        form.line(elements.toArray());
    }

    /**
     * Only a position not yet stored (id null) may change its article; a stored one shows its
     * article number as plain text.
     */
    protected Object createArticleFormElement(P rowPosition) {
        boolean articleEditable = rowPosition.id == null;
        boolean notEmpty = rowPosition.articleNotEmpty();
        Object articleFormElement = articleEditable
                ? Form.notEmpty(new PositionFormFactory.PositionArticleFormElement($.article), notEmpty)
                : new TextFormElement($.article.number);
        return articleFormElement;
    }

    /**
     * Invoice and sale positions choose among revenue accounts, bill and purchase positions among
     * expense accounts; other position types get no account element.
     */
    protected Object createAccountFormElement(P rowPosition) {
        List<Account> accounts;
        if ($ instanceof InvoicePosition || $ instanceof SalePosition) {
            accounts = Account.get().revenue();
        } else if ($ instanceof BillPosition || $ instanceof PurchasePosition) {
            accounts = Account.get().expense();
        } else {
            return null;
        }
        Object accountFormElement = new ComboBoxFormElement(rowPosition.getKeys().getAccount(), accounts,
                ComboBoxFormElement.NO_NULL_STRING);
        return accountFormElement;
    }

    protected FormElement<?> createTextFormElement() {
        StringFormElement textFormElement = new StringFormElement($.text, 2);
        LisheaneFrontend.setCssClass(textFormElement.getComponent(), "smallTextarea");
        return textFormElement;
    }

    /**
     * Like the article, the variant can be picked only on a position not yet stored; otherwise it
     * is shown read-only.
     */
    protected Object createVariationFormElement(P rowPosition) {
        boolean articleEditable = rowPosition.id == null;
        return articleEditable ? $.getSelectionVariation() : Form.readonly($.article.variant);
    }

    protected BigDecimalFormElement createQtyFormElement(BigDecimal qtyKey) {
        return new BigDecimalFormElement(qtyKey, false);
    }

    protected TextFormElement createTextFormElement(String qtyKey) {
        return new TextFormElement(qtyKey, 1);
    }

    /**
     * In a service sale the quantity element is told the newly chosen article through a dependency
     * whose returned value is the unchanged lastUpdate, so the dependency serves only as a change
     * hook.
     */
    protected Object createQtyFormElement(Form<P> form, P rowPosition) {
        Object qtyFormElement;
        DOCUMENT document = rowPosition.getDocument();
        if (document instanceof Sale sale) {
            if (sale.saleType == Sale.SaleType.service) {
                final ServiceSaleQtyFormElement serviceQtyElement;
                qtyFormElement = serviceQtyElement = new ServiceSaleQtyFormElement($.qty, rowPosition.article);
                form.addDependency($.article, (a, p) -> {
                    serviceQtyElement.setArticle(a);
                    return p.lastUpdate;
                }, $.lastUpdate);
                return qtyFormElement;
            }
        }

        // With more than one linked delivery, quantity is the sum of the delivery quantities, for
        // example 2 and 3 give 5, unless a delivery position is a bundle, in which case a plain
        // quantity field is shown; a purchase position with several intakes sums them the same
        // way.
        if (rowPosition instanceof SalePosition && ((SalePosition) rowPosition).deliveryPositions != null
                && ((SalePosition) rowPosition).deliveryPositions.size() > 1) {
            SalePosition salePosition = (SalePosition) rowPosition;
            if (salePosition.deliveryPositions.stream().anyMatch(dp -> dp.isBundle)) {
                qtyFormElement = new BigDecimalFormElement($.qty, false);
            } else {
                qtyFormElement = new QtyFormElement<>(SalePosition.$.deliveryPositions);
                form.addDependency(SalePosition.$.deliveryPositions,
                        (deliveryPositions, owner) -> deliveryPositions.stream().map(p -> p.qty)
                                .reduce(BigDecimal.ZERO, BigDecimal::add),
                        SalePosition.$.qty);
            }
        } else if (rowPosition instanceof PurchasePosition && ((PurchasePosition) rowPosition).intakePositions != null
                && ((PurchasePosition) rowPosition).intakePositions.size() > 1) {
            qtyFormElement = new QtyFormElement<>(PurchasePosition.$.intakePositions);
            form.addDependency(PurchasePosition.$.intakePositions,
                    (intakePositions, owner) -> intakePositions.stream().map(p -> p.qty)
                            .reduce(BigDecimal.ZERO, BigDecimal::add),
                    PurchasePosition.$.qty);
        } else {
            // The ordinary case is a single quantity field, with the CSS class cleared.
            BigDecimalFormElement amountFormElement = new BigDecimalFormElement($.qty, true);
            qtyFormElement = amountFormElement;
            LisheaneFrontend.setCssClass(amountFormElement.getComponent(), null);
        }
        return qtyFormElement;
    }

    /**
     * Contributes no return-quantity element in this factory.
     */
    protected Object createQtyReturnFormElement(Form<P> form, P rowPosition) {
        return null;
    }

    protected StockQtySelectionFormElement createStockQtySelectionFormElement() {
        return new StockQtySelectionFormElement($.stockQtySelection);
    }

    /**
     * Availability is only shown when stocks exist and the document does not already ask for a
     * stock selection.
     */
    protected Object createAvailableQtyElement(Form<P> form, P rowPosition) {
        if (Stock.stocksAvailable() && !rowPosition.getDocument().isStockQtyRequired()) {
            return new StockAvailableFormElement($.availableQty, rowPosition);
        } else {
            return null;
        }
    }

    /**
     * The flag is set on the position for every row, but the VAT text is shown only when the
     * document has more than one VAT rate and no document-wide percentage; otherwise the slot
     * stays an empty string.
     */
    protected Object createVatFormElement(DOCUMENT document, P rowPosition) {
        rowPosition.vatPercentTextVisible = document.hasMoreThanOneVat;
        Object vatElement = "";
        if (document.vatPercent == null && document.hasMoreThanOneVat) {
            vatElement = new TextFormElement($.getVatPercentText());
            LisheaneFrontend.setCssClass(((TextFormElement) vatElement).getComponent(), "textAlignRight");
        }
        return vatElement;
    }

    /**
     * Purchase positions get no price actions; others may add one modification while none is set,
     * and change VAT when the document has VAT. With no actions at all a plain right-aligned money
     * field is used instead of a lookup.
     */
    protected Object createDisplayPriceFormElement(int row, P rowPosition) {
        ActionGroup actionGroup = new ActionGroup("");
        if (!(rowPosition instanceof PurchasePosition)) {
            boolean hasModification = rowPosition.reductionType != null;
            if (!hasModification) {
                actionGroup.add(new AddArticleModificationAction(rowPosition, row, ReductionType.newPrice));
                actionGroup.add(new AddArticleModificationAction(rowPosition, row, ReductionType.reductionPercent));
                actionGroup.add(new AddArticleModificationAction(rowPosition, row, ReductionType.reductionAmount));
            }
            if (VatMethod.hasVat(rowPosition.getDocument())) {
                actionGroup.add(new ChangeVatAction(rowPosition));
            }
        }
        if (!actionGroup.getItems().isEmpty()) {
            return new ArticlePriceFormElement($.getDisplayPrice(), actionGroup);
        } else {
            return new MoneyFormElement($.getDisplayPrice(), true);
        }
    }

    /**
     * Prüft, ob die Spaltenüberschriften für diese Zeile weggelassen werden,
     * weil die vorhergehende Zeile (Artikelteile übersprungen) passt.
     *
     * @param position
     * @param row
     * @return true wenn Header nicht angezeigt werden soll
     */
    public static boolean ignoreCaption(BusinessPosition<?, ?> position, int row) {
        // Walks back over article parts to the nearest visible row; captions are dropped when that
        // row shares this position number or neither row is a group, and the types fit: an article
        // after an article, text or return, or a text after an article or text. For example an
        // article following a text row in the same group shows no caption.
        if (row > 0) {
            BusinessPosition<?, ?> previousPosition;
            do {
                previousPosition = (BusinessPosition<?, ?>) ((BusinessDocument<?, ?>) position.getDocument()).positions.get(--row);
            } while (previousPosition.type == BusinessPosition.PositionType.articlePart);

            if (previousPosition.pos.equals(position.pos) || !previousPosition.group() && !position.group()) {
                if (position.type == BusinessPosition.PositionType.article) {
                    if (previousPosition.type == BusinessPosition.PositionType.article || previousPosition.type == BusinessPosition.PositionType.text
                            || previousPosition.type == BusinessPosition.PositionType.articleReturned) {
                        return true;
                    }
                } else if (position.type == BusinessPosition.PositionType.text) {
                    if (previousPosition.type == BusinessPosition.PositionType.article || previousPosition.type == BusinessPosition.PositionType.text) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A set reduction adds a second line whose input edits the percentage for percent reductions
     * and the reduction amount otherwise; the eight empty strings push the label and input under
     * the price column.
     */
    protected void addAdditionalLines(Form<P> form, P rowPosition) {
        if (rowPosition.reductionType != null) {
            BigDecimal modificationKey = rowPosition.reductionType == ReductionType.reductionPercent ? $.getReductionPercent()
                    : $.reduction;
            FormElement<?> modificationPriceFormElement = createModificationPriceFormElement(modificationKey, rowPosition);
            form.setIgnoreCaption(true);
            form.line("", "", "", "", "", "", "", "", $.reductionText, $.reductionText, modificationPriceFormElement,
                    LisheaneForm.moneyRight($.getReductionValue()));
        }

        if (isDirect) {
            addSerialNumberFormElement(form, (SalePosition) rowPosition);
        }
    }

    protected void addSerialNumberFormElement(Form<P> form, SalePosition position) {
        // Only articles with serial numbers get the list, as in ProcessDeliveryEditor; a list
        // sized to the quantity would split the position into lines of 1.
        if (position.getSerialNumberHandling() == ArticleBase.SerialNumberHandling.none) {
            return;
        }
        form.setIgnoreCaption(false);

        final ProcessDeliveryEditor.SerialNumbersFormElement serialNumbersFormElement = new ProcessDeliveryEditor.SerialNumbersFormElement(position,
                DeliveryPosition.$.serialNumbers);
        // The list starts out matched to the current quantity, and the dependency rebuilds it
        // whenever the quantity changes.
        form.line("", serialNumbersFormElement, serialNumbersFormElement, "", "", "");
        position.serialNumbers = position.updateSerialNumberList(position.qty);
        form.addDependency($.qty, (q, p) -> p.updateSerialNumberList(q), $.serialNumbers);
    }

    /**
     * The modification price field carries only the remove action, which clears the reduction
     * again.
     */
    private FormElement<?> createModificationPriceFormElement(BigDecimal key, P position) {
        ActionGroup actionGroup = new ActionGroup("");
        actionGroup.add(new RemoveArticleModificationAction(position));
        return new PriceFormElement(key, actionGroup);
    }

    public Frontend.IComponent createFooter() {
        return TableFormElement.TableRowFormFactory.createFooter(actions, 6, 100);
    }

    /**
     * Shows and edits a stock quantity selection, choosing its widget from the shape of the
     * available values; shownComponent records which input getValue should read.
     */
    public static class StockQtySelectionFormElement extends AbstractFormElement<StockQtySelection> implements Enable, Indication {
        private final Frontend.SwitchComponent component;
        private Frontend.IComponent shownComponent;
        private Input<StockQty> comboBox;
        private Input<String> input;
        private StockQtySelection selection;
        private boolean enabled = true;

        public StockQtySelectionFormElement(Object key) {
            super(Keys.getProperty(key));
            component = Frontend.getInstance().createSwitchComponent();
        }

        @Override
        public IComponent getComponent() {
            return component;
        }

        private void showComponent(Frontend.IComponent shownComponent) {
            this.shownComponent = shownComponent;
            this.component.show(shownComponent);
        }

        /**
         * A disabled element or a null selection shows nothing; each value gets its display text
         * before one of the layouts below is chosen.
         */
        @Override
        public void setValue(StockQtySelection selection) {
            this.selection = selection;
            if (!enabled || selection == null) {
                showComponent(null);
            } else {
                List<StockQty> values = selection.values != null ? selection.values : Collections.emptyList();
                values.forEach(sq -> sq.itemText = sq.createItemText());

                // Layouts: no values shows "Nicht verfügbar", one value shows stock and quantity
                // as text, several values in a single stock show a charge combo box beside the
                // stock name, several stocks with at most one charge each show a stock combo box
                // with the charge beside it, and anything else a searchable text field.
                if (values.isEmpty()) {
                    // report error
                    showComponent(Frontend.getInstance().createText("Nicht verfügbar"));
                } else if (values.size() == 1) {
                    // only one possibility
                    Frontend.IComponent stockText = Frontend.getInstance().createText(values.get(0).stock.render());
                    Frontend.IComponent qtyText = Frontend.getInstance().createText(values.get(0).getQtyUnit());
                    component.show(Frontend.getInstance().createHorizontalGroup(stockText, qtyText));

                } else if (!selection.moreThanOneStock()) {
                    // only one stock, select the charge
                    values.forEach(sq -> sq.itemText = sq.createItemTextFromCharge());
                    comboBox = Frontend.getInstance().createComboBox(values, null, listener());
                    shownComponent = comboBox;
                    comboBox.setValue(selection.selectedValue);
                    Frontend.IComponent stockText = Frontend.getInstance().createText(values.get(0).stock.render());
                    component.show(Frontend.getInstance().createHorizontalGroup(stockText, comboBox));

                } else if (!selection.moreThanOneChargeForStock()) {
                    // at most one charge per stock, select the stock
                    SwitchComponent chargeTextSwitchComponent = Frontend.getInstance().createSwitchComponent();
                    // Besides forwarding the change, the stock listener rewrites the charge text
                    // next to the combo box for the newly picked stock.
                    InputComponentListener stockListener = source -> {
                        StockQty stockQty = ((Input<StockQty>) source).getValue();
                        IComponent chargeText = Frontend.getInstance()
                                .createText(stockQty != null ? stockQty.createItemTextFromCharge() : null);
                        chargeTextSwitchComponent.show(chargeText);
                        listener().changed(source);
                    };
                    comboBox = Frontend.getInstance().createComboBox(values, null, stockListener);
                    shownComponent = comboBox;
                    comboBox.setValue(selection.selectedValue);
                    component.show(Frontend.getInstance().createHorizontalGroup(comboBox, chargeTextSwitchComponent));

                } else {
                    // normal select
                    input = Frontend.getInstance().createTextField(255, null, this::search, listener());
                    if (selection.selectedValue != null)
                        input.setValue(selection.selectedValue.createSearchText());
                    LisheaneFrontend.setPlaceHolder(input, "Platz: Charge (Verfügbar)");
                    showComponent(input);
                }
            }
        }

        /**
         * Suggestions are the search texts of all values containing the query as a substring; a
         * blank query lists every value.
         */
        private List<String> search(String query) {
            if (!StringUtils.isBlank(query)) {
                List<String> result = new ArrayList<>();
                for (StockQty s : selection.values) {
                    String itemText = s.createSearchText();
                    if (itemText.contains(query)) {
                        result.add(itemText);
                    }
                }
                return result;
            } else {
                return selection.values.stream().map(sq -> sq.createSearchText()).toList();
            }
        }

        /**
         * The value is read back from whichever widget is shown; text that matches no value's
         * search text exactly becomes a StockQty with an invalid-value marker, so validation can
         * flag it instead of losing the input.
         */
        @Override
        public StockQtySelection getValue() {
            if (selection.values.size() == 1) {
                return new StockQtySelection(selection.values.get(0), selection.values);
            } else if (shownComponent == comboBox) {
                return new StockQtySelection(comboBox.getValue(), selection.values);
            } else if (shownComponent == input) {
                for (StockQty s : selection.values) {
                    String itemText = s.createSearchText();
                    if (itemText.equals(input.getValue())) {
                        return new StockQtySelection(s, selection.values);
                    }
                }
                StockQty s = new StockQty();
                s.itemText = InvalidValues.createInvalidString(input.getValue());
                return new StockQtySelection(s, selection.values);
            }
            return new StockQtySelection(null, selection.values);
        }

        /**
         * Messages go to the shown widget, so they are dropped while nothing is shown.
         */
        public void setValidationMessages(List<ValidationMessage> validationMessages, Frontend.FormContent formContent) {
            if (shownComponent != null) {
                formContent.setValidationMessages(shownComponent,
                        validationMessages.stream().map(vm -> vm.getFormattedText()).toList());
            }
        }

        /**
         * Toggling enablement re-runs setValue, which hides the widget when disabled and rebuilds
         * it when enabled.
         */
        @Override
        public void setEnabled(boolean enabled) {
            if (this.enabled != enabled) {
                this.enabled = enabled;
                setValue(selection);
            }
        }
    }

    /**
     * Displays the available quantity of a real article with its unit as an action text that opens
     * the stock details, for example 12 with unit kg as "12 kg"; with no quantity just the unit is
     * shown, and for non-articles nothing.
     */
    public static class StockAvailableFormElement extends AbstractFormElement<BigDecimal> {
        private final Frontend.SwitchComponent input;
        private BusinessPosition<?, ?> position;

        public StockAvailableFormElement(BigDecimal key, BusinessPosition<?, ?> position) {
            super(key);
            this.input = Frontend.getInstance().createSwitchComponent();
            this.position = position;
        }

        @Override
        public void setValue(BigDecimal qty) {
            if (position.article != null && position.article.articleBase.isArticle()) {
                String unit = position.article != null ? Rendering.toString(position.article.articleBase.articleUnit) : null;
                Frontend.IComponent component = null;
                if (qty != null) {
                    String string = Rendering.toString(qty, getProperty());
                    if (unit != null) {
                        string = string + " " + unit;
                    }
                    component = Frontend.getInstance().createText(new StockAvailableDetailsAction(position.article, string));
                } else if (unit != null) {
                    component = Frontend.getInstance().createText(unit);
                }
                LisheaneFrontend.setCssClass(component, "formElementActionText");
                input.show(component);
            } else {
                input.show(null);
            }
        }

        /**
         * The element only displays; reading a value back throws IllegalStateException.
         */
        @Override
        public BigDecimal getValue() {
            throw new IllegalStateException();
        }

        @Override
        public Frontend.IComponent getComponent() {
            return input;
        }
    }

    /**
     * Captures the document's live position list at construction, so subclasses act on that list.
     */
    private abstract class PositionFormFactoryAction extends Action {
        protected final List<P> positions;
        protected final P position;

        public PositionFormFactoryAction(P position) {
            this.positions = position.getDocument().positions;
            this.position = position;
        }
    }

    protected class DeletePositionAction extends PositionFormFactoryAction {

        public DeletePositionAction(P position) {
            super(position);
        }

        /**
         * Removing a sale position also removes its linked delivery positions from their
         * deliveries before the table is rebuilt.
         */
        @Override
        public void run() {
            BusinessPosition.deletePosition(positions, position);
            if (position instanceof SalePosition) {
                SalePosition salePosition = (SalePosition) position;
                if (salePosition.deliveryPositions != null) {
                    for (DeliveryPosition deliveryPosition : salePosition.deliveryPositions) {
                        Delivery delivery = deliveryPosition.delivery;
                        delivery.positions.remove(deliveryPosition);
                    }
                }
            }

            positionsChangeListener.run();
        }
    }

    private class RemoveArticleModificationAction extends PositionFormFactoryAction {
        public RemoveArticleModificationAction(P position) {
            super(position);
        }

        /**
         * Clearing all three reduction fields makes addAdditionalLines drop the reduction line on
         * the next rebuild.
         */
        @Override
        public void run() {
            position.reductionType = null;
            position.reductionText = null;
            position.reduction = null;
            positionsChangeListener.run();
        }
    }

    /**
     * Edits a clone of the position so cancelling leaves it unchanged; save copies back only the
     * VAT percentage and returns the original position.
     */
    protected class ChangeVatAction extends Editor.SimpleEditor<P> {

        private final P position;

        public ChangeVatAction(P position) {
            this.position = position;
        }

        @Override
        protected P createObject() {
            return CloneHelper.clone(position);
        }

        protected Form<P> createForm() {
            Form<P> form = new LisheaneForm<>();
            form.line($.vatPercent);
            return form;
        }

        @Override
        protected void validate(P position, List<ValidationMessage> validationMessages) {
            VatValue.validateVatPercent(position, $.vatPercent, validationMessages);
            Validation.validateNotEmpty(position, validationMessages);
        }

        @Override
        protected P save(P position) {
            this.position.vatPercent = position.vatPercent;
            return this.position;
        }

        /**
         * The listener runs before the editor finishes, so the table shows the new rate.
         */
        @Override
        protected void finished(P result) {
            positionsChangeListener.run();
            super.finished(result);
        }
    }

    /**
     * Zeile einer Artikelposition. Fehlende Spalten werden nach Position und
     * Artikel mit dem Text aufgefüllt.
     */
    public static class ArticleRow extends FormElementList {

        private static final long serialVersionUID = 1L;

        private final int indexText;
        private final Object text;
        private final int columns;

        public ArticleRow(Object pos, Object article, Object text, int columns) {
            add(pos, 2);
            add(article, 2);
            // Remembers the index just after position and article; fillUp inserts further copies
            // of the text there until the row reaches the form's column count, for instance six
            // copies when other pieces fill 18 of 24 entries.
            this.indexText = size();
            this.text = text;
            this.columns = columns;
        }

        /**
         * The closing three pieces of an article row: VAT, then price and value in two columns
         * each.
         */
        public void add(Object vat, Object price, Object value) {
            add(vat);
            add(price, 2);
            add(value, 2);
        }

        public void fillUp() {
            while (size() < columns) {
                add(indexText, text);
            }
        }

        /**
         * toArray always fills the row up first, so callers pass complete rows to form.line.
         */
        @Override
        public Object[] toArray() {
            fillUp();
            return super.toArray();
        }

        public void addVariation(Document<?, ?> document) {
            add(document.getPositionKeys().getArticle().variant, 3);
        }
    }

    /**
     * A right-aligned money field wrapped in a lookup that opens the given actions.
     */
    public static class PriceFormElement extends MoneyFormElement {
        private final Input<String> lookup;

        public PriceFormElement(BigDecimal price, ActionGroup actionGroup) {
            super(price, true);
            lookup = Frontend.getInstance().createLookup((Input<String>) super.getComponent(), actionGroup);
            LisheaneFrontend.setCssClass(lookup, "lookupRight");
        }

        @Override
        public IComponent getComponent() {
            return lookup;
        }
    }

    private static class ArticlePriceFormElement extends MoneyFormElement {

        private final Input<String> lookup;
        private final Frontend.SwitchComponent switchComponent;

        /**
         * While enabled the lookup with its action menu is shown; when disabled the switch shows
         * the bare money input, so no actions can be triggered.
         */
        public ArticlePriceFormElement(BigDecimal price, ActionGroup actionGroup) {
            super(price, true);
            this.switchComponent = Frontend.getInstance().createSwitchComponent();
            lookup = Frontend.getInstance().createLookup((Input<String>) super.getComponent(), actionGroup);
            LisheaneFrontend.setCssClass(lookup, "lookupRight");
            switchComponent.show(lookup);
        }

        @Override
        public IComponent getComponent() {
            return switchComponent;
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                switchComponent.show(lookup);
            } else {
                switchComponent.show(super.getComponent());
            }
        }
    }

    private class AddArticleModificationAction extends PositionFormFactoryAction {
        private final ReductionType type;

        public AddArticleModificationAction(P position, int row, ReductionType type) {
            super(position);
            this.type = Objects.requireNonNull(type);
        }

        /**
         * Maps each reduction type to its resource name; any other type throws
         * IllegalArgumentException.
         */
        protected String getResourceName() {
            String resourceName;
            switch (type) {
                case reductionPercent:
                    resourceName = "AddArticleReductionPercentAction";
                    break;
                case reductionAmount:
                    resourceName = "AddArticleReductionAmountAction";
                    break;
                case newPrice:
                    resourceName = "AddArticlePriceAction";
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: " + type);
            }
            return resourceName;
        }

        /**
         * Setting the type and its label on the position, then rebuilding the table, makes
         * addAdditionalLines show the reduction line for it.
         */
        @Override
        public void run() {
            position.reductionType = type;
            position.reductionText = EnumUtils.getText(position.reductionType);
            positionsChangeListener.run();
        }
    }

    /**
     * Article picker for positions that renders the chosen article by its number.
     */
    public static class PositionArticleFormElement extends ArticleFormElement<BusinessPosition.PositionArticle> {
        private boolean initialized = false;

        public PositionArticleFormElement(BusinessPosition.PositionArticle key) {
            super(key);
        }

        /**
         * The CSS class is applied once, on the first request for the component.
         */
        @Override
        public IComponent getComponent() {
            IComponent component = super.getComponent();
            if (!initialized) {
                setCssClass(component);
                initialized = true;
            }
            return component;
        }

        protected void setCssClass(IComponent component) {
            LisheaneFrontend.setCssClass(component, "Article");
        }

        protected String getPlaceholer() {
            return Resources.getString("ArticleRef.article.placeHolder");
        }

        @Override
        protected String render(PositionArticle object) {
            return object != null ? object.number : null;
        }
    }
}
