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

public class Charge extends DboBase implements Rendering, Comparable<Charge> {
	public static final Charge $ = Keys.of(Charge.class);

	@AutoIncrement(false)
	public Long id;

	@NotEmpty
	@Comment("Bei einer Verpackungseinheit muss hier auf den Artikel verwiesen werden aus dem die VE besteht")
	public Article.ArticleRef article;

	@Size(255)
	@Width(150)
	@Comment("Bezeichnung der Charge. Meistens vom Hersteller vergeben")
	@NotEmpty
	public String number;

	public LocalDate expiryDate;

	@Comment("Das letzte Mal als diese Charge angeliefert wurde. Wird also immer wieder überschrieben")
	public LocalDate entryDate;

	@Override
	public CharSequence render() {
		return number;
	}

	@Override
	public int compareTo(Charge o) {
		// This is plain string order on the number; a null number on either side throws.
		return number.compareTo(o.number);
	}
	
	@NotNull
	public static Charge getOrCreate(Repository repository, Article.ArticleRef article, @NotNull String chargeNumber, LocalDate expiryDate) {
		List<Charge> chargeList = repository.find(Charge.class, By.field(Charge.$.article, article).and(By.field(Charge.$.number, chargeNumber)));
		// With several matches the first one from the repository is returned, and the passed
		// expiry date is not applied to an existing charge.
		if (!chargeList.isEmpty()) {
			return chargeList.get(0);
		} else {
			StockItem stockItem = new StockItem();
			// The StockItem has to be inserted first, because the id returned by insert becomes
			// the charge id.
			stockItem.id = (Long) repository.insert(stockItem);
			Charge charge = new Charge();
			charge.article = article;
			charge.number = chargeNumber;
			charge.expiryDate = expiryDate;
			charge.id = stockItem.id;
			repository.insert(charge);
			return charge;
		}
	}
}
