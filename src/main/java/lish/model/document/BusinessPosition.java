/*
 * Holds the shared data and arithmetic of one document line (its type, numbering, article, text,
 * price, VAT and reduction) for concrete position subclasses bound to a BusinessDocument. The
 * value methods build on each other: getPrice converts the stored price between the position's own
 * VAT mode and the requested one, and getDisplayPrice picks the document's mode. getDisplayValue
 * multiplies by qty or derives group and total values from sibling positions, then
 * getReductionValue, getReducedValue and calculateValue layer the reduction on top. Getters that
 * begin with Keys.isKeyObject double as computed properties whose dependencies are declared
 * through Keys.methodOf. The static list helpers keep pos and posInGroup consistent as lines are
 * added, inserted, deleted or moved, and many methods need getDocument() to be set first.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatType;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

/**
 * Basis zu allen Positionen. Der Typ bestimmt, ob die Position einen Artikel,
 * einen Text, eine Gruppe oder eine Änderung der Gesamtsumme enthält.
 * 
 * Sub-Elemente (articlePart) folgen direkt auf ihre Artikelposition.
 */
public abstract class BusinessPosition<POS extends BusinessPosition<POS, DOC>, DOC extends BusinessDocument<DOC, POS>>
        extends DocumentPosition<POS, DOC> implements Validation, Rendering, Comparable<POS> {

    /**
     * Values for the after flag of insertPosition and movePosition: AFTER places the new line
     * behind the source line, BEFORE in front of it.
     */
    public static final boolean AFTER = true;
    public static final boolean BEFORE = false;

    /**
     * Selects the branch taken in getDisplayValue, calculateValue and calcReducedSum;
     * calcReducedSum throws for any type other than the three total modifications.
     */
    @NotEmpty
    public PositionType type;
    /**
     * Top-level lines are numbered 1, 2, 3 and group elements share their header's pos. Lines with
     * pos zero or below are ignored by the max search in addPosition and insertPosition and get no
     * position text.
     */
    @NotEmpty
    public Integer pos = 0;
    @NotEmpty(zeroAllowed = true)
    @Comment("0 = Header von Gruppe (oder in keiner Gruppe)")
    public Integer posInGroup = 0;

    /**
     * Null for lines without an article; isEmpty then judges the line by number and qty alone.
     */
    public PositionArticle article;
    @Size(255)
    public String number;
    @Size(1023)
    @Comment("Je nach Typ der Position ist dies die Artikelbeschreibung oder der Gruppenkopf-Text oder anderes (serialNumber).")
    public String text;

    @Enabled("priceEnabled")
    @Decimal(2)
    @Comment("Der Preis des Artikels. Kann mit oder ohne MwSt sein. "
            + "Wird initial vom Artikel bestimmt, der Benutzer kann den Preis überschreiben.")
    public BigDecimal price; // price incl or excl vat

    /**
     * A null value is treated like true in getPrice and setDisplayPrice, because both only test
     * for Boolean.FALSE.
     */
    @NotEmpty
    @Comment("Preis der Position versteht sich inklusive MwSt. Wird initial vom Artikel bestimmt.")
    public Boolean vatIncluded = true;
    
    /**
     * getVatPercent prefers the document's rate, but getPrice still uses this field to strip the
     * VAT that price already carries. The two rates can therefore differ, and the price is then
     * converted from one to the other.
     */
    @Decimal(value = 2, minDecimals = 1)
    @Comment("MwSt Satz des Artikels. Die gesamte Abrechnung kann einen anderen Satz haben und diesen hier überschreiben.")
    public BigDecimal vatPercent;

    /**
     * Interpreted together with reduction by getReductionValue and validateReduction; null means
     * the line has no reduction and its reduction value is zero.
     */
    public ReductionType reductionType;
    @Size(255)
    public String reductionText;
    @Decimal(value = 3, minDecimals = 2)
    @Comment("Bedeutung abhängig von reductionType, kann Prozent, neuer Preis oder Reduktion sein")
    public BigDecimal reduction;

    // The following values are transient and are not saved to the database.

    @Decimal(value = 3, minDecimals = 0)
    public transient BigDecimal availableQty;

    public transient Boolean vatPercentTextVisible;

    /**
     * For sales, updateQtyAvailable adds this back to the stock figure, so the quantity this line
     * held before editing counts as available again.
     */
    public transient BigDecimal qtyBeforeEdit; 
    
    /**
     * Rebuilt by updateQtyAvailable only when the document requires stock quantities, otherwise
     * left unchanged.
     */
    public transient StockQtySelection stockQtySelection;
    
    /**
     * The subclass's key object, used for validation message keys and for the dependency lists
     * passed to Keys.methodOf.
     */
    @Override
    public abstract POS getKeys();

    @Override
    public abstract POS getPosition();

    /**
     * Do NOT copy the document
     */
    public void copy(BusinessPosition<?, ?> position) {
        // Only persisted fields are copied; the transient availability and selection fields keep
        // their values, and the article view object is shared rather than duplicated.
        this.type = position.type;
        this.pos = position.pos;
        this.posInGroup = position.posInGroup;
        this.qty = position.qty;
        this.price = position.price;
        this.reduction = position.reduction;
        this.reductionType = position.reductionType;
        this.reductionText = position.reductionText;
        this.article = position.article;
        this.number = position.number;
        this.text = position.text;
        this.vatIncluded = position.vatIncluded;
        this.vatPercent = position.vatPercent;
    }

    // fachlich
    
    @Override
    public PositionArticle getArticle() {
        return article;
    }

    /**
     * Queries stock through the backend only for lines whose article is a real article
     * (hasArticle); other lines keep their previous availableQty.
     */
    public void updateQtyAvailable() {
        if (hasArticle()) {
            availableQty = Backend.execute(new DocumentEditor.StockAvailableTransaction(article, getDocument()));
            if (availableQty != null && qtyBeforeEdit != null && getDocument() instanceof Sale) {
                // Example: stock reports 3 available and this sale line held 2 before editing, so
                // availableQty becomes 5.
                availableQty = availableQty.add(qtyBeforeEdit);
            }
            if (getDocument().isStockQtyRequired()) {
                stockQtySelection = StockQtySelection.of(article, null, null);
            }
        }
    }

    /**
     * A line with text but no article, no number and an empty qty still counts as empty, since
     * text is not checked.
     */
    public boolean isEmpty() {
        if (article == null && StringUtils.isEmpty(number)) {
            return EmptyObjects.isEmpty(qty);
        }
        return false;
    }

    @Override
    public CharSequence render() {
        // Example: pos 3, posInGroup 2 and text "Bolt" render as "3.2 - Bolt"; an articlePart line
        // has no position text and renders only its text.
        StringBuilder s = new StringBuilder();
        String positionText = getPositionText();
        if (positionText != null) {
            s.append(positionText);
        }
        if (text != null) {
            if (!s.isEmpty()) {
                s.append(" - ");
            }
            s.append(text);
        }
        return s;
    }

    public List<ValidationMessage> validate() {
        List<ValidationMessage> messages = new ArrayList<>();

        // Trailing empty sale lines are skipped. The loop walks from this line past every
        // following empty line, and if it reaches the end of the list, this line belongs to the
        // trailing empty run and gets no messages.
        if (isEmpty() && this instanceof SalePosition) {
            List<POS> positions = getDocument().positions;
            int p = positions.indexOf(this);
            // empty positions at the end of the list are not validated
            while (p < positions.size() && positions.get(p).isEmpty()) {
                p++;
            }
            // Example: positions [A, empty, empty]; validating index 1 walks p to 3, which equals
            // the size, so no messages are returned.
            if (p > 0 && p >= positions.size()) {
                return messages;
            }
        }
        // Only article lines get the field checks below; every type, article lines included, still
        // passes through validateReduction.
        if (type == PositionType.article) {
            if (articleNotEmpty()) {
                if (article == null) {
                    messages.add(Validation.createEmptyValidationMessage(getKeys().article));
                } else {
                    // With an article present, number, text, qty and the displayed price must all
                    // be filled.
                    Validation.validateNotEmpty(this, messages, getKeys().number, getKeys().text, getKeys().qty,
                            getKeys().getDisplayPrice());
                }
            } else if (!(this instanceof InvoicePosition)) {
                // Without the article setting, invoice positions skip the field check entirely,
                // while other positions need text, qty and displayed price.
                BusinessPosition<POS, DOC> position = this;
                SalePosition sp;
                if (position instanceof SalePosition && (sp = (SalePosition) position).getDocument().saleType == Sale.SaleType.project && sp.getDocument().positions.size() == 1) {
                    // Sales of type 'project' with a single position may leave it empty.
                    // Sales with more than one position are validated normally.
                } else {
                    Validation.validateNotEmpty(this, messages, getKeys().text, getKeys().qty, getKeys().getDisplayPrice());
                }
            }
            // A unique article may only have qty 0 or 1; qty 2 or -1 is reported on the qty key.
            if (article != null && article.articleBase.type == ArticleBase.ArticleType.uniqueArticle &&
                    InvalidValues.isValid(qty) && qty.signum() != 0 && qty.compareTo(BigDecimal.ONE) != 0) {
                messages.add(Validation.createInvalidValidationMessage(getKeys().qty));
            }
        }
        validateReduction(messages);

        return messages;
    }

    /**
     * Reports problems on the reductionPercent key for percent reductions and on the reduction key
     * otherwise. A missing or invalid amount is always reported once a type is set.
     */
    protected void validateReduction(List<ValidationMessage> messages) {
        if (reductionType != null) {
            BigDecimal key = reductionType == ReductionType.reductionPercent ? getKeys().getReductionPercent()
                    : getKeys().reduction;
            // Example: reductionAmount 50 on a line displaying 40 is invalid, as is any negative
            // value or a percent above HUNDRED.
            if (InvalidValues.isValid(reduction)) {
                if (reduction.signum() < 0
                        || (reductionType == ReductionType.reductionPercent && reduction.compareTo(Calculation.HUNDRED) > 0)
                        || (reductionType == ReductionType.reductionAmount && InvalidValues.isValid(getDisplayValue())
                                && reduction.compareTo(getDisplayValue()) > 0)) {
                    messages.add(Validation.createInvalidValidationMessage(key));
                }
            } else {
                messages.add(Validation.createInvalidValidationMessage(key));
            }
        }
    }

    /**
     * @return true wenn eine Artikel-Position einen Artikel haben muss (Einstellung
     *         salePositionArticleNotEmpty). Unterklassen ohne diese Pflicht überschreiben dies.
     */
    public boolean articleNotEmpty() {
        // Reads the global setting on each call, so a change in Settings takes effect on the next
        // validation.
        return Boolean.TRUE.equals(Settings.get().salePositionArticleNotEmpty);
    }

    /**
     * True for a group header and for every group element; topLevel is true for headers and
     * ungrouped lines, including those with a null posInGroup.
     */
    public boolean group() {
        return type == PositionType.group || (posInGroup != null && posInGroup > 0);
    }

    public boolean groupElement() {
        return posInGroup != null && posInGroup > 0;
    }
    
    public boolean topLevel() {
        return posInGroup == null || posInGroup == 0;
    }

    public void setArticle(Article article, BigDecimal qty) {
        setArticle(PositionArticle.of(article), qty);
    }

    /**
     * Overwrites type, number, text, qty, price and VAT from the article, so any values the user
     * entered earlier are lost; the document must be set, because price and rate are looked up
     * through it.
     */
    public void setArticle(PositionArticle article, BigDecimal qty) {
        this.type = PositionType.article;
        this.article = article;
        this.number = article.number;
        this.text = article.name;
        this.qty = qty;
        // The price is taken in the article's own VAT mode, which is recorded in vatIncluded
        // below, so getPrice can convert it later.
        this.price = article.getPrice(qty, getDocument()); // incl or excl vat
        this.vatPercent = getDocument().getVatPercent(article.articleBase.vat);
        this.vatIncluded = article.articleBase.priceInclVat();
    }

    /**
     * Renders qty with the formatting of the qty property, followed by a space and the article
     * unit when one exists.
     */
    public String getQtyUnit() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "qtyUnit");
        } else {
            StringBuilder s = new StringBuilder();
            s.append(Rendering.render(qty, Keys.getProperty(getKeys().qty)));
            if (article != null && article.articleBase.articleUnit != null) {
                s.append(" ").append(article.articleBase.articleUnit.render());
            }
            return s.toString();
        }
    }

    public boolean hasArticle() {
        return article != null && article.articleBase.isArticle();
    }

    public boolean hasCharge() {
        return article != null && article.articleBase.hasCharges();
    }

    public boolean hasSerie() {
        return article != null && article.articleBase.getSerialNumberHandling() != null;
    }

    /**
     * Exposes text under a separate property for group header forms; setGroupText writes the same
     * field.
     */
    @Size(1023)
    public String getGroupText() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "groupText");
        } else {
            return text;
        }
    }

    public void setGroupText(String text) {
        this.text = text;
    }

    public boolean vatPercentTextVisible() {
        return Boolean.TRUE.equals(vatPercentTextVisible);
    }

    /**
     * Renders vatPercent with the formatting of the vatPercent property and appends "%".
     */
    @Visible("vatPercentTextVisible")
    public String getVatPercentText() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "vatPercentText", getKeys().vatPercent);
        } else {
            return Rendering.render(vatPercent, Keys.getProperty(SalePosition.$.vatPercent)) + "%";
        }
    }

    /**
     * Calculates the price per unit
     * 
     * @param inclVat true incl vat, false excl vat
     * @return price depending on given inclVat
     */
    public BigDecimal getPrice(boolean inclVat) {
        // Documents that show prices including VAT but have no VAT at all return the stored price
        // unconverted.
        if (getDocument().pricesInclVat && !VatMethod.hasVat(getDocument())) {
        	return this.price;
        }
    	
        // The rate already inside price: zero when the price is stored net or no own rate is
        // known.
        BigDecimal vatOnThisPosition = Boolean.FALSE.equals(vatIncluded) || vatPercent == null ? BigDecimal.ZERO : vatPercent;
        BigDecimal vatNeeded = inclVat ? getVatPercent() : BigDecimal.ZERO;
        // Equal rates need no conversion. Otherwise the price is first taken net with its own
        // rate, then grossed up with the needed rate. Example: a price stored including 7.7 while
        // the document rate is 8.1 is converted from 7.7 to 8.1.
        if (vatOnThisPosition.compareTo(vatNeeded) == 0) {
            return this.price;
        } else {
            BigDecimal price = this.price;
            if (vatOnThisPosition.signum() != 0) {
                price = Calculation.calcPriceExcl(price, vatOnThisPosition);
            }
            if (vatNeeded.signum() != 0) {
                price = Calculation.calcPriceIncl(price, vatNeeded);
            }
            return price;
        }
    }
    
    /**
     * The document rate overrides the line's own rate; never returns null and falls back to zero.
     */
    @NotNull
    public BigDecimal getVatPercent() {
        if (getDocument().vatPercent != null) {
            return getDocument().vatPercent;
        } else if (vatPercent != null) {
            return vatPercent;
        } else {
            return BigDecimal.ZERO;
        }
    }

    @Enabled("priceEnabled")
    @Decimal(2)
    public BigDecimal getDisplayPrice() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "displayPrice");
        } else {
            // Shows the price in the document's mode, including or excluding VAT, whatever mode
            // the line stores.
            boolean inclVat = getDocument().pricesInclVat();
            return getPrice(inclVat);
        }
    }
    
    public void setDisplayPrice(BigDecimal priceByUser) {
    	// The user enters a price in the document's display mode, but price is stored in the
    	// position's own mode (vatIncluded). A displayed price including VAT is taken back to net
    	// with the rate used for display (getVatPercent) before the position's own rate is applied.
    	price = priceByUser;
    	// As in getPrice, a document with prices including VAT but no VAT at all shows the stored
    	// price unchanged, so it is stored as entered.
    	if (getDocument().pricesInclVat && !VatMethod.hasVat(getDocument())) {
    		return;
    	}
    	boolean documentVatIncluded = getDocument().pricesInclVat();
    	boolean vatIncluded = !Boolean.FALSE.equals(this.vatIncluded);
    	// When the display rate equals the line's own rate, or the line has no own rate, the
    	// entered price is stored as it is.
    	if (documentVatIncluded) {
    		if (vatIncluded) {
    			if (vatPercent != null && vatPercent.compareTo(getVatPercent()) != 0) {
    				price = Calculation.calcPriceIncl(Calculation.calcPriceExcl(priceByUser, getVatPercent()), vatPercent);
    			} else {
    				price = priceByUser;
    			}
    		} else {
    	    	// The document shows gross prices but the line stores net ones, so the display
    	    	// rate is removed.
    	    	price = Calculation.calcPriceExcl(price, getVatPercent());
    		}
        } else {
    		if (vatIncluded) {
    	        // The document shows net prices but the line stores gross ones, so the line's own
    	        // rate is added.
    	        price = Calculation.calcPriceIncl(price, vatPercent);
    		} else {
    			price = priceByUser;
    		}
    	}
    }

    /**
     * returns the value of the position. For total modifications this is the
     * difference to the sum of the positions, for a group the sum of its elements.
     * 
     * @return qty * displayPrice for article positions
     */
    @Decimal(2)
    public BigDecimal getDisplayValue() {
        // Example: an article line with qty 3 and a displayed price of 10 is worth 30; articlePart
        // and text lines have no value at all.
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "displayValue", getKeys().qty, getKeys().getDisplayPrice());
        } else {
            if (type == PositionType.article || type == PositionType.articleReturned) {
                return Calculation.multiply(qty, getDisplayPrice());
            } else if (type == PositionType.articlePart) {
                return null;
            } else if (type == PositionType.totalAmount) {
                // The line's price is the target total, so its value is the difference: a price of
                // 500 against a position sum of 520 yields -20.
                return Calculation.subtract(price, getDocument().sumPositionValues());
            } else if (type == PositionType.totalReductionAmount) {
                // A fixed reduction of the total is the negated price, e.g. -50 for a price of 50.
                return Calculation.subtract(BigDecimal.ZERO, price);
            } else if (type == PositionType.totalReductionPercent) {
                // The value is the reduced sum minus the sum, so with a null reduction
                // calcReducedSum returns the sum unchanged and the value is zero.
                BigDecimal sum = getDocument().sumPositionValues();
                BigDecimal reducedSum = calcReducedSum(sum);
                return reducedSum.subtract(sum);
            } else if (type == PositionType.group) {
                // Adds up every other line sharing this header's pos, which are its elements.
                // Example: elements 4.1 worth 10 and 4.2 worth 5 give header 4 a value of 15.
                BigDecimal groupValue = BigDecimal.ZERO;
                for (POS position : getDocument().positions) {
                    if (position != this && Objects.equals(position.pos, pos)) {
                        groupValue = Calculation.add(groupValue, position.getDisplayValue());
                    }
                }
                return groupValue;
            } else if (type == PositionType.text) {
                return null;
            } else {
                // Remaining types such as pagebrake contribute zero.
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * 
     * @return the change of the value caused by the reduction
     */
    @Decimal(2)
    public BigDecimal getReductionValue() {
        // Percent reductions scale the display value, amount reductions are negated directly, and
        // newPrice treats reduction as the new unit price.
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "reductionValue", getKeys().getDisplayValue(), getKeys().reductionType,
                    getKeys().reduction, getKeys().getReductionPercent());
        } else {
            if (reductionType != null) {
                BigDecimal value = getDisplayValue();
                return switch (reductionType) {
                    case reductionPercent -> Calculation.negate(Calculation.multiply(value, Calculation.divide100(reduction)));
                    case reductionAmount -> Calculation.negate(reduction);
                    // Example: qty 3 with a new unit price of 8 on a display value of 30 gives 24
                    // - 30 = -6.
                    case newPrice -> Calculation.subtract(Calculation.multiply(qty, reduction), value);
                };
            } else {
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * The reduction value is negative for a reduction, so adding it lowers the displayed value.
     */
    @Decimal(2)
    public BigDecimal getReducedValue() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "reducedValue", getKeys().getDisplayValue(), getKeys().getReductionValue());
        } else {
            return Calculation.add(getDisplayValue(), getReductionValue());
        }
    }

    /**
     * returns the value of an article position including the reduction and, for
     * sale positions, the return value. Total modifications return the difference
     * to the sum of the positions, all other types zero.
     * 
     * @return the whole value of the position
     */
    public final BigDecimal calculateValue() {
        // Unlike getDisplayValue, this returns zero for group headers, so a sum over all lines
        // counts grouped elements only once.
        if (type == PositionType.article || type == PositionType.articleReturned) {
            BigDecimal reducedValue = getReducedValue();
            if (reducedValue == null) {
                return BigDecimal.ZERO;
            }
            BigDecimal chargesValue = BigDecimal.ZERO;
            // Sale lines add their return value on top of the reduced value.
            if (this instanceof SalePosition) {
                chargesValue = ((SalePosition) this).getReturnValue();
            }
            return reducedValue.add(chargesValue);
        } else if (type.isTotalModification()) {
            if (type == PositionType.totalAmount) {
                return Calculation.subtract(price, getDocument().sumPositionValues());
            } else if (type == PositionType.totalReductionAmount) {
                return Calculation.subtract(BigDecimal.ZERO, price);
            } else if (type == PositionType.totalReductionPercent) {
                BigDecimal sum = getDocument().sumPositionValues();
                BigDecimal reducedSum = calcReducedSum(sum);
                return reducedSum.subtract(sum);
            }
        }
        // Text, group, articlePart and pagebrake lines fall through to zero.
        return BigDecimal.ZERO;
    }

    /**
     * The sum must not be null; only the three total modification types are accepted.
     */
    public BigDecimal calcReducedSum(BigDecimal sum) {
        Objects.requireNonNull(sum);
        return switch (type) {
            // Rounds away from zero at two decimals, so a product of 89.991 becomes 90.00.
            case totalReductionPercent -> reduction != null ? sum
                    .multiply(BigDecimal.ONE.subtract(Calculation.divide100(reduction))).setScale(2, RoundingMode.UP)
                    : sum;
            // Example: a price of 50 on a sum of 300 gives 250.
            case totalReductionAmount -> sum.subtract(price);
            // The price is the new total regardless of the sum.
            case totalAmount -> price;
            default -> throw new IllegalArgumentException("calcReducedSum darf nicht aufgerufen werden für: " + type);
        };
    }

    // compare

    @Override
    public int compareTo(POS o) {
        // Orders by pos, then posInGroup, then by the declaration order of PositionType, so at
        // equal numbers article comes before articlePart.
        int result = this.pos.compareTo(o.pos);
        if (result != 0) {
            return result;
        }
        result = this.posInGroup.compareTo(o.posInGroup);
        if (result != 0) {
            return result;
        }
        // A line without type sorts before any line with one.
        if (this.type == null) {
            return -1;
        } else if (o.type == null) {
            return 1;
        } else {
            return this.type.compareTo(o.type);
        }
    }

    @Size(value = 3)
    @Decimal(value = 1, minDecimals = 0)
    public BigDecimal getReductionPercent() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "reductionPercent", getKeys().reduction);
        } else {
            return reduction;
        }
    }

    public void setReductionPercent(BigDecimal reduction) {
        this.reduction = reduction;
    }

    /**
     * Loads the article and searches its variations if they are not cached yet.
     */
    public boolean hasVariations() {
        if (article != null && article.hasVariations()) {
            return true;
        }
        return false;
    }

    @Enabled("hasVariations")
    public Selection<ArticleVariationView> getSelectionVariation() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "selectionVariation", getKeys().article);
        } else if (article != null) {
            List<ArticleVariationView> variations = article.getVariations();
            ArticleVariationView selectedValue = variations.stream().filter(v -> v.id.equals(article.id))
                    .findFirst().orElse(null);
            return new Selection<ArticleVariationView>(selectedValue, variations);
        } else {
            return null;
        }
    }

    /**
     * Only the article reference changes; number, text and price keep their values.
     */
    public void setSelectionVariation(Selection<ArticleVariationView> selection) {
        if (selection != null && selection.selectedValue != null) {
            Article article = Backend.read(Article.class, selection.selectedValue.id);
            // The new view starts with an empty cache, so its getArticle reloads the full article
            // on first use.
            this.article = ViewUtils.view(article, new PositionArticle());
        }
    }

    /**
     * Only plain article lines have an editable price; articleReturned and all other types do not.
     */
    public boolean priceEnabled() {
        if (type == PositionType.article) {
            return true;
        } else {
            return false;
        }
    }

    @Size(value = 255)
    public String getPositionText() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "positionText");
        } else {
            if (pos == null || pos < 0 || type == PositionType.articlePart) {
                return null;
            }
            if (posInGroup != null && posInGroup != 0) {
                return pos + "." + posInGroup;
            } else {
                return pos.toString();
            }
        }
    }

    public abstract Account getAccount();

    /**
     * The new number is one above the highest positive pos in the list, a trailing total line
     * included.
     */
    public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void addPosition(List<T> positions, T newPosition) {
        Objects.requireNonNull(newPosition.type);
        newPosition.pos = positions.stream().map(p -> p.pos).filter(pos -> pos != null && pos > 0)
                .reduce(0, Math::max) + 1;
        boolean hasTotalModification = !positions.isEmpty()
                && positions.get(positions.size() - 1).type.isTotalModification();
        if (!hasTotalModification) {
            positions.add(newPosition);
        } else {
            positions.add(positions.size() - 1, newPosition);
        }
    }

    /**
     * With a null source this behaves exactly like addPosition.
     */
    public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void insertPosition(List<T> positions, T newPosition, T source,
            boolean after) {
        Objects.requireNonNull(newPosition.type);
        if (source == null) {
            addPosition(positions, newPosition);
        } else {
            int plus = after ? 1 : 0;
            int index = positions.indexOf(source) + plus;
            T sourcePosition = source;
            // A top-level source gives the new line the highest positive pos up to and including
            // the source, plus one when inserting after. Every later line with positive pos then
            // moves up by one.
            if (!sourcePosition.groupElement()) {
                newPosition.pos = positions.subList(0, positions.indexOf(source) + 1).stream().map(p -> p.pos)
                        .filter(pos -> pos != null && pos > 0).reduce(0, Math::max) + plus;
                newPosition.posInGroup = 0;
                for (int i = index; i < positions.size(); i++) {
                    if (positions.get(i).pos > 0) {
                        positions.get(i).pos++;
                    }
                }
            } else {
                // Inside a group the new line shares the group's pos, and the following elements
                // of the same group are renumbered. Example: inserting after 4.2 creates 4.3 and
                // moves the old 4.3 to 4.4.
                newPosition.pos = sourcePosition.pos;
                newPosition.posInGroup = sourcePosition.posInGroup + plus;
                for (int i = index; i < positions.size() && positions.get(i).pos.equals(sourcePosition.pos); i++) {
                    positions.get(i).posInGroup++;
                }
            }
            positions.add(index, newPosition);
        }
    }

    /**
     * Places the new line as the first or last element of a group without changing any top-level
     * numbers.
     */
    public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void insertPositionInGroup(List<T> positions, T newPosition,
            T group, boolean atEnd) {
        Objects.requireNonNull(group);
        Objects.requireNonNull(newPosition.type);
        int indexGroup = positions.indexOf(group);
        int lastElementIndex = indexGroup;
        // The group is taken to run over the consecutive lines after the header that share its
        // pos.
        while (lastElementIndex < positions.size() - 1 && positions.get(lastElementIndex + 1).pos.equals(group.pos)) {
            lastElementIndex++;
        }
        newPosition.pos = group.pos;
        if (!atEnd) {
            // At the start, the new line becomes element 1 and every existing element moves up by
            // one.
            newPosition.posInGroup = 1;
            for (int i = indexGroup + 1; i <= lastElementIndex; i++) {
                positions.get(i).posInGroup++;
            }
            positions.add(indexGroup + 1, newPosition);
        } else {
            // At the end, the new line follows the last element; a group without elements ends at
            // its header, whose posInGroup of 0 yields 1.
            newPosition.posInGroup = positions.get(lastElementIndex).posInGroup + 1;
            positions.add(lastElementIndex + 1, newPosition);
        }
    }

    /**
     * Finds the line by identity, not by equals.
     */
    public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void deletePosition(List<T> positions, T position) {
        int index = 0;
        while (positions.get(index) != position) {
            index++;
        }
        int pos = positions.get(index).pos;
        int posInGroup = positions.get(index).posInGroup;
        // Deleting a header, or any other line with posInGroup 0, also removes every following
        // line with the same pos, such as its group elements, and then lowers the pos of every
        // later line by one.
        boolean isMain = posInGroup == 0;
        if (isMain) {
            while (index < positions.size() && positions.get(index).pos == pos) {
                positions.remove(index);
            }
            while (index < positions.size()) {
                positions.get(index).pos--;
                index++;
            }
        } else {
            // Deleting a group element renumbers only the following elements of the same group,
            // e.g. 4.3 becomes 4.2.
            positions.remove(index);
            while (index < positions.size() && positions.get(index).pos == pos) {
                positions.get(index).posInGroup--;
                index++;
            }
        }
    }

    /**
     * Moves a line together with its articlePart sub-lines so that they stay directly behind it.
     */
    public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void movePosition(List<T> positions, T position, T source, boolean after) {
        int index = positions.indexOf(position);
        List<T> parts;
        int partCount = 0;
        // Counts the consecutive articlePart lines right after the moved line; they are copied
        // first, because deletion changes the list.
        while ((index + partCount) < (positions.size() - 1) && positions.get(index + partCount + 1).type == PositionType.articlePart) {
            partCount++;
        }
        if (partCount > 0) {
            parts = new ArrayList<T>(positions.subList(index + 1, index + 1 + partCount));
        } else {
            parts = List.of();
        }
        deletePosition(positions, position);
        // Part lines are removed explicitly, since deletePosition may leave them in place, for
        // example when the moved line is a group element.
        positions.removeAll(parts);
        insertPosition(positions, position, source, after);
        index = positions.indexOf(position);
        // The parts are reinserted right after the line's new place, in their original order.
        positions.addAll(index + 1, parts);
    }

    // static classes

    public enum ReductionType {
        /**
         * reductionPercent reads reduction as a percent from 0 to 100, reductionAmount as an
         * absolute amount, and newPrice as a new unit price.
         */
        reductionPercent, reductionAmount, newPrice;
    }

    public enum PositionType {
        /**
         * The declaration order matters, because compareTo uses it to break ties.
         */
        article, articlePart, articleReturned, text, group, totalReductionPercent, totalReductionAmount, totalAmount, pagebrake;

        /**
         * addPosition keeps a trailing total modification line last, and calculateValue gives
         * these types their value from the position sum.
         */
        public boolean isTotalModification() {
            return this == totalReductionPercent || this == totalReductionAmount || this == totalAmount;
        }
    }

    /**
     * A stored view of an article, with its base data embedded. The full Article and its
     * variations are cached on first use and not saved.
     */
    public static class PositionArticle extends Article.ArticleRef {

        public static final PositionArticle $ = Keys.of(PositionArticle.class);

        public ArticleBaseRef articleBase;

        // caches
        private transient Article article;
        private transient List<ArticleVariationView> variations;

        public PositionArticle() {
        }

        /**
         * Fills the view fields from the article and keeps the article itself as the cache, so no
         * extra read is needed.
         */
        public PositionArticle(Article article) {
            ViewUtils.view(article, this);
            this.article = article;
            this.id = article.id;
        }

        public Article getArticle() {
            // Reloads when the cache is empty or belongs to another id, and clears the variations
            // so they are searched again for the new article.
            if (article == null || !article.id.equals(id)) {
                article = Backend.execute(new ReadEntityTransaction<Article>(Article.class, id), true);
                variations = null;
            }
            return article;
        }

        public BigDecimal getPrice(BigDecimal qty, BusinessDocument<?, ?> document) {
            return getArticle().getPrice(qty, document);
        }

        // Variations

        private List<ArticleVariationView> updateVariations() {
            // Variations are the articles with the same article base and the same name, cached
            // until the article is reloaded.
            getArticle();
            if (variations == null && article != null) {
                variations = Backend.find(ArticleVariationView.class, By.field(Article.$.articleBase, article.articleBase).and(By.field(Article.$.name, article.name)));
            }
            return variations;
        }

        public List<ArticleVariationView> getVariations() {
            updateVariations();
            return variations;
        }

        /**
         * A lone article finds only itself, so at least two matches are needed to count as
         * variations.
         */
        public boolean hasVariations() {
            updateVariations();
            if (variations != null && variations.size() > 1) {
                return true;
            }
            return false;
        }

        /**
         * For a package, returns the reference to its package part; for other articles, returns
         * this view.
         */
        public Article.ArticleRef getUnpackedArticle() {
            Article article = getArticle();
            if (article.isPackage()) {
                return article.getPackagePart().part;
            } else {
                return this;
            }
        }

        public static PositionArticle of(Article article) {
            return new PositionArticle(article);
        }
    }

    /**
     * The entry offered in the variation selection: variant is the rendered text and id is matched
     * against the line's article.
     */
    public static class ArticleVariationView implements View<Article>, Rendering {

        public static final ArticleVariationView $ = Keys.of(ArticleVariationView.class);

        public String variant;
        public Integer id;

        @Override
        public CharSequence render() {
            return variant;
        }
    }

    /**
     * The embedded subset of ArticleBase stored with the position; the full ArticleBase is read
     * once for charges, stock, serial numbers and minimum quantity.
     */
    public static class ArticleBaseRef implements View<ArticleBase> {

        public static final ArticleBaseRef $ = Keys.of(ArticleBaseRef.class);

        public Integer id;
        /**
         * Defaults to a plain article type, so isArticle has a value to work with even before any
         * data is loaded.
         */
        public ArticleBase.ArticleType type = ArticleBase.ArticleType.article;
        public ArticleUnit articleUnit;
        public VatType vatType;
        public Vat vat;

        public Account accountRevenue;
        public Account accountExpense;

        // caches:
        private transient ArticleBase articleBase;

        public boolean isArticle() {
            return type.isArticle();
        }

        public boolean priceInclVat() {
            // Any vatType other than excluded, null included, means the article price includes
            // VAT.
            return vatType != VatType.excluded;
        }

        /**
         * Loaded once and kept for the lifetime of this object.
         */
        private ArticleBase getArticleBase() {
            if (articleBase == null) {
                articleBase = Backend.execute(new ReadEntityTransaction<>(ArticleBase.class, id), true);
            }
            return articleBase;
        }

        public boolean hasCharges() {
            return getArticleBase().hasCharges();
        }

        public boolean stockable() {
            return getArticleBase().stockable();
        }

        public ArticleBase.SerialNumberHandling getSerialNumberHandling() {
            return getArticleBase().serialNumberHandling;
        }
    
        public BigDecimal getMinQty() {
            return getArticleBase().minQty;
        }
    }

}
