/*
 * Lists stock quantities, narrowed by a filter that the overview form edits. Each edit in that
 * form refreshes the table, and the same filter object feeds both the loader and the choice of
 * columns. Clicking the article number opens that article. Clicking the quantity opens an editor
 * for all of the article's stock quantities, and saving it books inventory transactions through
 * the private record. Selected rows feed the relocation, package-extraction and detail actions,
 * and the detail page lists the stock transactions that touch the selected rows. After an editor
 * finishes, the page refreshes.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.backend.stock.StockQtyViewLoader;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.stock.ExtractPackageEditor;
import lish.frontend.stock.InventoryEditor;
import lish.frontend.stock.RelocationEditor;
import lish.frontend.util.FormElementList;
import lish.model.admin.Department;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.document.BusinessPosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Charge;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockItem;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.Separator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class StockQtyTablePage extends TableDetailPage<StockQtyView> {

    /**
     * One shared instance. The overview form writes into it, load passes it to the loader, and
     * getColumns reads its charges flag, so an edit affects the next load.
     */
    private final StockQtyFilter filter = new StockQtyFilter();
    
    @Override
    protected Frontend.FormContent getOverview() {
        Form<StockQtyFilter> form;
        // With more than one stock, the form shows three fields: a stock choice limited to active
        // stocks of type stock, the article text and the charges flag. Otherwise only the article
        // text is shown.
        if (Stock.moreThanOneAvailable()) {
            form = new Form<>(3);
            FormElementList formElementList = new FormElementList();
            
            ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(StockQtyFilter.$.stock, Stock.StockRef.getActives(Stock.StockType.stock));
            formElementList.add(stockFormElement);
            formElementList.add(StockQtyFilter.$.article);
            formElementList.add(StockQtyFilter.$.charges);
            form.line(formElementList.toArray());
        } else {
            form = new Form<>(1);
            form.line(StockQtyFilter.$.article);
        }
        // Any edit in the form reloads the table with the updated filter.
        form.setChangeListener(source -> refresh());
        form.setObject(filter);
        return form.getContent();
    }
    
    @Override
    protected Object[] getColumns() {
        List<Object> columns = new ArrayList<>();
        if (Stock.moreThanOneAvailable()) {
            columns.add(StockQtyView.$.stockName);	
        }
        if (Stock.stockPlacesAvailable()) {
            columns.add(StockQtyView.$.stockPlaceName);	
        }
        columns.add(createNumberColumn());
        columns.add(StockQtyView.$.name);
        // This is a backend call made on every column build; the variant column is only added when
        // some stock quantity has a variant.
        boolean hasVariants = Backend.execute(new StockQtyViewLoader.HasStockQtyWithVariantTransaction());
        if (hasVariants) {
        	columns.add(StockQtyView.$.variant);
        }
        columns.add(createStockQtyColumn());
        // Charge number, expiry date and serial number columns are only shown while the charges
        // flag is set, and it starts as false.
        if (filter.charges) {
            columns.add(StockQtyView.$.chargeNumber);	
            columns.add(StockQtyView.$.expiryDate);	
            columns.add(StockQtyView.$.serialNumber);	
        }
        return columns.toArray();
    }
	
	/**
	 * Builds the number column, headed with the resource name of the article class. Every cell is
	 * a link, and clicking one loads the article views by id and opens the first. If none is
	 * found, nothing is shown.
	 */
	protected Column<StockQtyView, String> createNumberColumn() {
		return new Column<>(StockQtyView.$.number) {
			@Override
			public String getHeader() {
				return Resources.getString(Article.class);
			}
			
			@Override
			public boolean isLink(StockQtyView stockQty, String value) {
				return true;
			}
			
			@Override
			public void run(StockQtyView stockQty) {
			    List<ArticleView> articles = Backend.execute(new ArticleLoader(stockQty.articleId));
			    if (!articles.isEmpty()) {
                    Frontend.show(new ArticlePage(articles.get(0), null));
			    }
			}
		};
	}
	
	/**
	 * Builds the quantity-with-unit column, aligned to the end and linked in every row.
	 */
	protected Column<StockQtyView, StringBuilder> createStockQtyColumn() {
		return new Column<>(StockQtyView.$.getQtyUnit()) {
			@Override
			public ColumnAlignment getAlignment() {
				return ColumnAlignment.end;
			}
			
			@Override
			public boolean isLink(StockQtyView stockQtyView, StringBuilder unitQty) {
				return true;
			}
			
			@Override
			public void run(StockQtyView stockQtyView) {
				Article.ArticleStockQty articleStockQty = new Article.ArticleStockQty();
				articleStockQty.unit = stockQtyView.getUnit();
				// The editor is given all stock quantities of the article across every stock, not
				// just the clicked row, and saving books an inventory transaction for each of
				// them that has a quantity.
				articleStockQty.stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, stockQtyView.articleId));
				
				new ArticleStockQtyFormElement.ArticleStockQtyEditor(articleStockQty) {
					@Override
					protected Article.ArticleStockQty save(Article.ArticleStockQty articleStockQty) {
						// The reference carries only the id, which is all the inventory
						// transaction needs to set source and target article.
						Article.ArticleRef articleRef = new Article.ArticleRef();
						articleRef.id = stockQtyView.articleId;
						Backend.execute(new StockQtyTablePageInventoryTransaction(articleStockQty, articleRef));
						return articleStockQty;
					}
				}.run(result -> {
					StockQtyTablePage.this.refresh();
				});
			}
		};
	}

	@Override
	protected boolean allowMultiselect() {
		return true;
	}
	
	@Override
	protected List<StockQtyView> load() {
		return Backend.execute(new StockQtyViewLoader(filter));
	}
	
	/**
	 * Order of actions: relocation (only with several stocks), package extraction, inventory,
	 * transaction detail. Admins and dev mode also get a separator and a link to the stock table.
	 */
	public List<Action> getTableActions() {
	    ArrayList<Action> actions = new ArrayList<>();
	    if (Stock.moreThanOneAvailable()) {
	        actions.add(new StockQtyRelocationAction());
	    }
	    actions.addAll(List.of(new ExtractPackageAction(), new InventoryEditor(),
				new DetailPageAction(new StockStockTrxPage(), "StockStockTrxPage")));
	    if(Subject.currentHasRole("admin") || Configuration.isDevModeActive()) {
			actions.add(new Separator());
			actions.add(new PageAction(new StockTablePage(), Resources.getString("Stocks")));
	    }
	    return actions;
	}
	
	@Override
    protected Page getDetailPage(StockQtyView mainObject) {
		StockStockTrxPage stockStockTrxPage = new StockStockTrxPage();
		stockStockTrxPage.setObjects(List.of(mainObject));
		return stockStockTrxPage;
	}
	
	/**
	 * Table of the stock transactions belonging to the rows handed over by setObjects. setObjects
	 * stores the rows and reloads immediately.
	 */
	public static class StockStockTrxPage extends TablePage<StockTrx> implements TableDetailPage.ChangeableDetailPage<StockQtyView> {
		private List<StockQtyView> stocks;
		
		protected Object[] getColumns() {
			Column<StockTrx, StockTrxType> columnTypeColumn = new StockTrxTypeColumn(this, StockTrx.$.type);
			return new Object[] { StockTrx.$.createDate, columnTypeColumn, StockTrx.$.getArticle(), StockTrx.$.stockItem, StockTrx.$.fromStock, StockTrx.$.fromQty, StockTrx.$.toStock, StockTrx.$.toQty, StockTrx.$.lastChangeUser };
		}

		@Override
		protected List<StockTrx> load() {
			// With no rows set yet, the query is skipped and the table is empty.
			if (stocks == null || stocks.isEmpty()) {
				return Collections.emptyList();
			} else {
				Criteria criteria = null;
				for (StockQtyView s : stocks) {
					Integer stockPlaceId = s.stockPlaceId;
					// Per row, a transaction matches if it leaves or enters the row's stock place.
					// A charge row narrows this to that stock item, and an article row narrows it
					// to that article on either side.
					Criteria c = By.field(StockTrx.$.fromStock.id, stockPlaceId).or(By.field(StockTrx.$.toStock.id, stockPlaceId));
					if (s.chargeId != null) {
						c = c.and(By.field(StockTrx.$.stockItem.id, s.chargeId));
					} else if (s.articleId != null) {
						c = c.and(By.field(StockTrx.$.fromArticle.id, s.articleId).or(By.field(StockTrx.$.toArticle.id, s.articleId)));
					}
					// Row criteria are joined with or. Two rows A and B give (place A and item A)
					// or (place B and article B).
					if (criteria == null) {
						criteria = c;
					} else {
						criteria= criteria.or(c);
					}
				}
				// Ordered by creation date, descending.
				List<StockTrx> trxList = Backend.find(StockTrx.class, criteria.order(StockTrx.$.createDate, false));
				// Each non-null stock item has load called on it before the list reaches the
				// table; rows without a stock item are skipped.
				trxList.stream().map(st -> st.stockItem).filter(si -> si != null).forEach(si -> si.load());
				return trxList;
			}
		}

		@Override
		public void setObjects(List<StockQtyView> stocks) {
			this.stocks = stocks;
			refresh();
		}
	}
	
	
	/**
	 * Runs on the backend: every stock quantity of the edited article with a quantity becomes one
	 * stock transaction whose source and target article are both the edited article.
	 */
	private record StockQtyTablePageInventoryTransaction(Article.ArticleStockQty articleStockQty, Article.ArticleRef articleRef) implements Transaction<Void> {

        @Override
        public Void execute() {
            for (StockQty stockQty : articleStockQty.stockQtys) {
                // Eine leere Zeile ist keine Änderung
                if (stockQty.qty == null) {
                    continue;
                }
                StockTrxTransaction trx = StockTrxTransaction.from(stockQty);
                // Source and target article are both overwritten with the edited article, whatever
                // from() set.
                trx.fromArticle = trx.toArticle = articleRef;
                trx.execute();
            }
            return null;
        }
    }
	
	/**
	 * Filter bean; $ provides the property keys used by the form. charges is marked NotEmpty and
	 * starts as false.
	 */
	static public class StockQtyFilter {
	    public static final StockQtyFilter $ = Keys.of(StockQtyFilter.class);
        
		public Department department = null;
	
		public @Size(255) String article;
		public Stock.StockRef stock;
		public @NotEmpty Boolean charges = false;
	}
	
	/**
	 * Builds one closed relocation out of the selected rows and opens it in the relocation editor.
	 */
	private class StockQtyRelocationAction extends TablePage.AbstractObjectsAction<StockQtyView> {

	    @Override
        public void run() {
            List<StockQtyView> stockQtys = getSelectedObjects();
            Relocation relocation = new Relocation();
            relocation.init();
            relocation.status = Relocation.RelocationStatus.closed;
            // The source stock is taken from the first row only; accept has already ensured that
            // every selected row has the same stockId.
            Stock fromStockPlace = Backend.read(Stock.class, stockQtys.get(0).stockPlaceId);
            relocation.fromStock = fromStockPlace.getStock();
            // Positions are numbered from 1 in selection order.
            int pos = 1;
            for (StockQtyView stockQty : stockQtys) {
                RelocationPosition position = new RelocationPosition();
                position.relocation = relocation;
                position.pos = pos++;
                Article article = Backend.read(Article.class, stockQty.articleId);
                position.article = ViewUtils.view(article, new BusinessPosition.PositionArticle());
                // Finds the stored stock quantities at the row's stock place for its article,
                // narrowed to the charge if the row has one.
                Criteria criteria = By.field(StockQty.$.stock.id, stockQty.stockPlaceId).and(By.field(StockQty.$.article.id, stockQty.articleId));
                if (stockQty.chargeId != null) {
                    criteria = criteria.and(By.field(StockQty.$.stockItem.id, stockQty.chargeId));
                }
                List<StockQty> selectionStockQtys = Backend.find(StockQty.class, criteria);
				selectionStockQtys.forEach(sq -> sq.positionArticle = position.article);
				// The first match is preselected, or null if nothing matched. The full shown
				// quantity becomes the position quantity.
				position.stockQtySelection = new StockQtySelection(!selectionStockQtys.isEmpty() ? selectionStockQtys.get(0) : null, selectionStockQtys);
				position.qty = stockQty.qty;
				position.fromStock = Backend.read(Stock.StockRef.class, stockQty.stockPlaceId);
				if (stockQty.chargeId != null) {
					// The row's charge id is used as the id for reading both the stock item and
					// its charge.
					position.stockItem = Backend.read(StockItem.class, stockQty.chargeId);
					position.stockItem.charge = Backend.read(Charge.class, stockQty.chargeId);
				}
				relocation.positions.add(position);
            }
            new RelocationEditor(relocation).run(result -> {
				StockQtyTablePage.this.refresh();
            });
        }
        
        @Override
		public boolean accept(List<StockQtyView> selectedObjects) {
			if (selectedObjects.isEmpty() || !allSameStock(selectedObjects)) { // relocations from different stocks aren't allowed
			   return false;
			}
			return true;
		}

		/**
		 * The first row's stockId becomes the reference, and every later row is compared with
		 * equals. The first mismatch returns false.
		 */
		private boolean allSameStock(List<StockQtyView> stockQtys) {
			Integer stock = null;
			for (StockQtyView stockQty : stockQtys) {
				if (stock == null) {
					stock = stockQty.stockId;
				} else if (!stockQty.stockId.equals(stock)) {
					return false;
				}
			}
			return true;
		}
	}

	private class ExtractPackageAction extends TablePage.AbstractObjectAction<StockQtyView> {
		@Override
        public void run() {
			// Only package articles can be extracted. For any other article, a message is shown
			// and no editor opens.
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
			if (!article.isPackage()) {
				Frontend.showMessage("Artikel ist keine Verpackungseinheit");
			} else {
				new ExtractPackageEditor(getSelectedObject()).run(result -> {
					StockQtyTablePage.this.refresh();
				});
            }
		}
	}
	
}
