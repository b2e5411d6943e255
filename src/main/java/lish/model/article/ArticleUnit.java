package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;

/**
 * Mengeneinheit eines Artikels. Die id ist der Code nach UN/ECE Recommendation 20 (z.B. C62 für
 * Stück), wie er auch in Dokumenten (z.B. QR-Rechnung, openTRANS) verwendet wird.
 */
public class ArticleUnit extends Code {

	public static final ArticleUnit $ = Keys.of(ArticleUnit.class);

	/**
	 * The UN/ECE code, at most 3 characters.
	 */
	@Size(3)
	@Comment("UN/ECE Code der Einheit")
	public String id;

	// Diese Einheiten werden beim Erstellen der Datenbank angelegt
	public static final ArticleUnit PIECE = create("C62", "Stk");
	public static final ArticleUnit KILOGRAM = create("KGM", "kg");
	public static final ArticleUnit HOUR = create("h", "h");

	/**
	 * These constants are unsaved instances. Use piece() to obtain the stored unit.
	 */
	private static ArticleUnit create(String id, String name) {
		ArticleUnit articleUnit = new ArticleUnit();
		articleUnit.id = id;
		articleUnit.name = name;
		return articleUnit;
	}

	/**
	 * The unit for pieces (C62) as stored in the repository.
	 */
	public static ArticleUnit piece() {
		// Looks up by id, so it returns the repository instance rather than the constant.
		return Codes.get(ArticleUnit.class, PIECE.id);
	}

}
