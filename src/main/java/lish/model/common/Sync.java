package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Verknüpft eine Zeile einer Tabelle mit der Id eines externen Systems (z.B. UID einer vCard).
 * Anders als SyncSimple ist die externe Id ein beliebiger Text.
 */
@Comment("Verknüpft eine Zeile einer Tabelle mit der Id eines externen Systems")
public final class Sync {

	/**
	 * Key object for the property paths of this class.
	 */
	public static final Sync $ = Keys.of(Sync.class);

	public Long id;

	/**
	 * The pair table and rowId identifies the local row; extId is the other system's id for it.
	 */
	@NotEmpty
	@Size(63)
	@Comment("Name der Tabelle, z.B. 'person'")
	public String table;

	@NotEmpty
	public Long rowId;

	@NotEmpty
	@Size(255)
	public String extId;
}
