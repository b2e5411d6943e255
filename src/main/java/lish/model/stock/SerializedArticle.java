/*
 * A single serialized unit of an article, identified by its serial number together with the
 * article, optionally linked to a charge and an expiry date. As with Charge, its id is copied from
 * a StockItem inserted just before it, so the unit and the stock item share a key. getOrCreate
 * returns an existing match for article and serial number, or creates both records. Rendering and
 * sorting use the serial number.
 */
package lish.model.stock;

import java.time.LocalDate;
import java.util.List;

import lish.model.article.Article;
import lish.model.common.DboBase;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;

public class SerializedArticle extends DboBase implements Rendering, Comparable<SerializedArticle> {
	public static final SerializedArticle $ = Keys.of(SerializedArticle.class);

	@AutoIncrement(false)
	public Long id;

	@NotEmpty
	@Comment("Bei einer Verpackungseinheit muss hier auf den Artikel verwiesen werden aus dem die VE besteht")
	public Article.ArticleRef article;

	public Charge charge;

	@Size(255)
	@Width(150)
	@Comment("Muss zusammen mit Artikel eindeutig sein")
	@NotEmpty
	public String serialNumber;

	public LocalDate expiryDate;

	@Override
	public CharSequence render() {
		return serialNumber;
	}

	@Override
	public int compareTo(SerializedArticle o) {
		// A null serial number on either side throws.
		return serialNumber.compareTo(o.serialNumber);
	}

	@NotNull
	public static SerializedArticle getOrCreate(Repository repository, Article.ArticleRef article, @NotNull String serialNumber) {
		List<SerializedArticle> serializedArticleList = repository.find(SerializedArticle.class, By.field(SerializedArticle.$.article, article).and(By.field(SerializedArticle.$.serialNumber, serialNumber)));
		// The first match is returned. Charge and expiry date are not filled here for new entries.
		if (!serializedArticleList.isEmpty()) {
			return serializedArticleList.get(0);
		} else {
			StockItem stockItem = new StockItem();
			// The id returned by inserting the stock item becomes the key of the serialized
			// article.
			stockItem.id = (Long) repository.insert(stockItem);
			SerializedArticle serializedArticle = new SerializedArticle();
			serializedArticle.article = article;
			serializedArticle.serialNumber = serialNumber;
			serializedArticle.id = stockItem.id;
			repository.insert(serializedArticle);
			return serializedArticle;
		}
	}
}
