/*
 * Holds a depreciation of one article together with the account transactions booked for it in trx.
 * DepreciationItem pairs a date with an amount. The trx list is created with the object and is
 * final, so callers add to it rather than replace it.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

@Comment("Abschreibung")
public class Depreciation {
    public static final Depreciation $ = Keys.of(Depreciation.class);

    public int id;

    @NotEmpty
    @Comment("Muss ein Artikel vom Typ 'uniqueArticle' sein")
    public Article.ArticleRef article;

    public final List<AccountTrx> trx = new ArrayList<>();

    public class DepreciationItem {
        public static final DepreciationItem $ = Keys.of(DepreciationItem.class);

        @NotEmpty
        public LocalDate date;

        @NotEmpty
        public BigDecimal amount;
    }

}
