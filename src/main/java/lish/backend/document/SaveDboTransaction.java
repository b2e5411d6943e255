package lish.backend.document;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Objects;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

/**
 * Speichert ein neues oder bestehendes Objekt. Bei einem bestehenden Objekt wird zuerst der
 * gespeicherte Stand gelesen (checkQuery): Wurde das Objekt inzwischen von jemand anderem
 * geändert, wird abgebrochen. Danach können Unterklassen den gespeicherten Stand prüfen (check),
 * das Objekt vorbereiten (preProcess) und nach dem Speichern weitere Arbeiten erledigen
 * (postProcess).
 */
public class SaveDboTransaction<DBO extends DboBase> implements Transaction<DBO> {
	private static final long serialVersionUID = 1L;

	protected final DBO dbo;

	/**
	 * Key Objekt der Klasse des Objekts
	 */
	protected transient DBO dbo$;

	private boolean reload = true;

	@SuppressWarnings("unchecked")
	public SaveDboTransaction(DBO dbo) {
		this.dbo = Objects.requireNonNull(dbo);
		// The key object is transient and is rebuilt in readObject. checkQuery needs it to name
		// the columns.
		this.dbo$ = (DBO) Keys.of(dbo.getClass());
	}

	/**
	 * @param reload false wenn das gespeicherte Objekt nicht neu gelesen werden muss. Das
	 *               Resultat ist dann das übergebene Objekt (mit gesetzter id).
	 */
	public SaveDboTransaction<DBO> reload(boolean reload) {
		this.reload = reload;
		return this;
	}

	@SuppressWarnings("unchecked")
	protected Class<DBO> getClazz() {
		return (Class<DBO>) dbo.getClass();
	}

	@Override
	public DBO execute() {
		// All checks run before preProcess and before any write, so a rejected save changes
		// nothing.
		Object id = IdUtils.getId(dbo);
		if (id != null) {
			DBO stored = readStored(id);
			// A missing row means the object was deleted after it was read.
			if (stored == null) {
				throw new IllegalStateException(getClazz().getSimpleName() + " mit id " + id + " existiert nicht mehr");
			}
			checkNotChanged(stored);
			check(stored);
		}

		preProcess(dbo);
		// preProcess may clear the id to store the object as a new one (part intake, part delivery)
		id = IdUtils.getId(dbo);

		if (id == null) {
			id = repository().insert(dbo);
			IdUtils.setId(dbo, id);
		} else {
			repository().update(dbo);
		}

		// With reload false, the result is the passed object, which only had its id set here.
		DBO saved = reload ? repository().read(getClazz(), id) : dbo;
		return postProcess(saved, id);
	}

	private DBO readStored(Object id) {
		// On SQL only the columns of checkQuery are read, at most one row, so check receives a
		// partly filled object. Other repositories return the full object.
		if (repository() instanceof SqlRepository sqlRepository) {
			List<DBO> stored = sqlRepository.find(getClazz(), checkQuery(), 1, id);
			return stored.isEmpty() ? null : stored.get(0);
		} else {
			return repository().read(getClazz(), id);
		}
	}

	/**
	 * Ein Objekt darf nur gespeichert werden, wenn es seit dem Lesen nicht von jemand anderem
	 * gespeichert worden ist.
	 */
	private void checkNotChanged(DBO stored) {
		// The check is skipped when either side has no lastUpdate, so an object without a
		// timestamp is never rejected here.
		if (dbo.lastUpdate != null && stored.lastUpdate != null && !dbo.lastUpdate.equals(stored.lastUpdate)) {
			// The login is added to the message only when it is set.
			String user = stored.lastChangeUser != null && !StringUtils.isEmpty(stored.lastChangeUser.login) ? " von " + stored.lastChangeUser.login : "";
			throw new IllegalStateException(getClazz().getSimpleName() + " mit id " + IdUtils.getId(dbo) + " wurde inzwischen" + user + " geändert (" + stored.lastUpdate + ")");
		}
	}

	/**
	 * @return Abfrage die den gespeicherten Stand des Objekts (mindestens id und lastUpdate) mit
	 *         der id als Parameter liest
	 */
	protected String checkQuery() {
		return "SELECT id, " + $(dbo$.lastUpdate) + ", " + $(dbo$.lastChangeUser) + " FROM " + $(getClazz()) + " WHERE id = ?";
	}

	/**
	 * Hook: prüft den gespeicherten Stand eines bestehenden Objekts und wirft eine Exception,
	 * wenn das Speichern nicht erlaubt ist.
	 * 
	 * @param stored der gespeicherte Stand, gelesen mit checkQuery
	 */
	protected void check(DBO stored) {
		// without further restrictions every stored state may be overwritten
	}

	/**
	 * Hook: wird vor dem Speichern mit dem zu speichernden Objekt aufgerufen.
	 */
	protected void preProcess(DBO dbo) {
		// nothing to prepare by default
	}

	/**
	 * Hook: wird nach dem Speichern aufgerufen.
	 * 
	 * @param saved das neu gelesene Objekt (oder das übergebene, falls nicht neu gelesen wird)
	 * @param id    die id des gespeicherten Objekts
	 * @return das Resultat der Transaktion
	 */
	protected DBO postProcess(DBO saved, Object id) {
		return saved;
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// dbo$ is not serialized. Without this line it would be null after deserialization.
		in.defaultReadObject();
		this.dbo$ = (DBO) Keys.of(dbo.getClass());
	}
}
