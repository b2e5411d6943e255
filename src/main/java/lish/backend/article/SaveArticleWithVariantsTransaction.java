package lish.backend.article;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.stock.StockTrxTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;
import lish.model.stock.StockQty;

import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * Speichert die ArticleBase und alle Artikel (Varianten und Verpackungseinheiten) eines
 * ArticleView. Neue Artikel haben negative, temporäre ids. Verweise auf solche Artikel (Prototyp,
 * Inhalt einer Verpackungseinheit) werden nach dem Einfügen auf die neuen ids umgestellt. Die im
 * Formular erfassten Bestände werden als Inventur gebucht.
 */
public class SaveArticleWithVariantsTransaction implements Transaction<ArticleView> {
	private static final long serialVersionUID = 1L;

	private final ArticleView articleView;

	public SaveArticleWithVariantsTransaction(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	public ArticleView execute() {
		ArticleBase articleBase = articleView.articleBase;
		if (articleBase.id == null) {
			articleBase.id = (Integer) insert(articleBase);
		} else {
			update(articleBase);
		}
		// The base is reread so that every article below refers to the stored state of the base.
		articleBase = read(ArticleBase.class, articleBase.id);

		// temporary id -> stored id
		Map<Integer, Integer> ids = new HashMap<>();
		Integer firstArticleId = null;
		// Articles come sorted: articles before packages, prototypes before their variants
		for (Article article : articleView.articles) {
			article.articleBase = articleBase;
			if (articleView.images != null) {
				article.images.clear();
				article.images.addAll(articleView.images);
			}
			// A temporary prototype id is replaced only if that prototype was inserted earlier in
			// this loop. This relies on the order of the list.
			if (article.prototype != null && ids.containsKey(article.prototype.id)) {
				article.prototype.id = ids.get(article.prototype.id);
			}
			for (ArticlePart part : article.parts) {
				if (part.part != null && ids.containsKey(part.part.id)) {
					part.part.id = ids.get(part.part.id);
				}
			}

			Integer temporaryId = article.id;
			// A null or non-positive id means new. Negative ids are temporary ones from the form.
			boolean isNew = article.id == null || article.id <= 0;
			if (isNew) {
				// The temporary id is cleared so that insert assigns a new one.
				article.id = null;
				article.id = (Integer) insert(article);
				// A new article without a temporary id cannot be referenced by others, so it is
				// not mapped.
				if (temporaryId != null) {
					ids.put(temporaryId, article.id);
				}
			} else {
				update(article);
			}
			if (firstArticleId == null) {
				// The first article of the list is the fallback for the result when the view has
				// no stored article id.
				firstArticleId = article.id;
			}
			// Stock is booked only if the form delivered quantities and the base is stockable.
			if (article.stockQty != null && articleBase.stockable()) {
				saveStockQty(article, isNew);
			}
		}

		// The result is reloaded so that it contains the computed quantities. get(0) throws if the
		// article cannot be found.
		Integer articleId = articleView.articleId != null && articleView.articleId > 0 ? articleView.articleId : firstArticleId;
		List<ArticleView> result = new ArticleLoader(articleId).execute();
		return result.get(0);
	}

	/**
	 * Every changed quantity is booked as inventory. Stored quantities no longer in the list are
	 * set to zero. Without a list of quantities the total is booked into the root stock, but only
	 * for a new article.
	 */
	private void saveStockQty(Article article, boolean isNew) {
		Article.ArticleRef articleRef = ViewUtils.view(article, new Article.ArticleRef());
		if (article.stockQty.stockQtys != null) {
			List<StockQty> storedStockQtys = find(StockQty.class, By.field(StockQty.$.article, articleRef));
			for (StockQty stockQty : article.stockQty.stockQtys) {
				if (stockQty.stock == null || stockQty.qty == null) {
					continue;
				}
				// Entries are matched by stock and stock item ids. compareTo treats 5 and 5.00 as
				// equal, so no booking is made then.
				StockQty stored = storedStockQtys.stream().filter(s -> sameStockAndItem(s, stockQty)).findFirst().orElse(null);
				if (stored == null || stored.qty == null || stored.qty.compareTo(stockQty.qty) != 0) {
					bookInventory(articleRef, stockQty);
				}
			}
			for (StockQty stored : storedStockQtys) {
				// A stored quantity missing from the form is booked down to zero.
				if (article.stockQty.stockQtys.stream().noneMatch(s -> sameStockAndItem(stored, s))) {
					stored.qty = BigDecimal.ZERO;
					bookInventory(articleRef, stored);
				}
			}
		} else if (isNew && article.stockQty.stockQty != null && article.stockQty.stockQty.signum() != 0 && Settings.get().rootStock != null) {
			StockQty stockQty = new StockQty();
			stockQty.stock = Settings.get().rootStock;
			stockQty.qty = article.stockQty.stockQty;
			bookInventory(articleRef, stockQty);
		}
	}

	private static boolean sameStockAndItem(StockQty s1, StockQty s2) {
		return EqualsHelper.equalsById(s1.stock, s2.stock) && EqualsHelper.equalsById(s1.stockItem, s2.stockItem);
	}

	private void bookInventory(Article.ArticleRef articleRef, StockQty stockQty) {
		StockTrxTransaction trx = StockTrxTransaction.from(stockQty);
		// Source and target are the same article, so the booking only sets the quantity at that
		// stock.
		trx.fromArticle = trx.toArticle = articleRef;
		trx.stockItem = stockQty.stockItem;
		trx.execute();
	}
}
