/*
 * Links a local row, identified by syncClass and rowId, to an external integer id, together with
 * the time of the last synchronization. insert records a link, update only moves its timestamp,
 * get finds a link by external id, getExt finds it by the local object, and read loads the local
 * entity behind an external id. The SyncClass is taken from the class's simple name with its first
 * letter lowered, so entity class names must match the constants.
 */
package lish.model.common;

import java.time.LocalDateTime;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

/**
 * Eine abgespeckte Version von Sync: die externe Id ist immer Integer
 */
@Comment("Eine abgespeckte Version von Sync: die externe Id ist immer Integer")
public final class SyncSimple {

	/**
	 * Each constant must equal a lowerFirstChar'd simple class name, for example ArticleGroup
	 * gives articleGroup.
	 */
	public enum SyncClass {
		article, articleGroup, sale, stock, stockPlace, person, project, account, invoice, user
	}

	public static final SyncSimple $ = Keys.of(SyncSimple.class);

	public Long id;

	@NotEmpty
	public SyncClass syncClass;

	@NotEmpty
	public Long rowId;

	@NotEmpty
	public Integer extId;

	@Comment("Falls die externe Entität ein lastUpdateAt hat wird jener Wert übernommen. Sonst wird der Zeitpunkt der Synchronisation verwendet")
	@NotEmpty
	@Size(8)
	public LocalDateTime lastSynchronized;

	public static <T> void insert(Repository repository, T object, Integer extId) {
		// The runtime class of the object decides the SyncClass.
		SyncClass syncClass = getSyncClass(object.getClass());
		insert(repository, object, syncClass, extId);
	}

	public static <T> void insert(Repository repository, T object, SyncClass syncClass, Integer extId) {
		// Without an explicit time, the current local time is stored.
		insert(repository, object, syncClass, extId, LocalDateTime.now());
	}

	public static <T> void insert(Repository repository, T object, SyncClass syncClass, Integer extId,
			LocalDateTime lastSynchronized) {
		SyncSimple sync = new SyncSimple();
		sync.syncClass = syncClass;
		sync.rowId = getRowId(object);
		sync.extId = extId;
		sync.lastSynchronized = lastSynchronized;
		repository.insert(sync);
	}

	/**
	 * Integer ids are widened to Long so both id kinds fit rowId. Any other id type throws.
	 */
	public static Long getRowId(Object object) {
		Object id = IdUtils.getId(object);
		if (id instanceof Long l) {
			return l;
		} else if (id instanceof Integer i) {
			return i.longValue();
		} else {
			throw new IllegalArgumentException("Illegal class of id for " + object.getClass().getSimpleName());
		}
	}

	public static <T> void update(Repository repository, T object, Integer extId) {
		update(repository, object, extId, LocalDateTime.now());
	}

	public static <T> void update(Repository repository, T object, Integer extId, LocalDateTime lastSynchronized) {
		// Needs an existing link for this class and extId, because get returns null when there is
		// none.
		SyncSimple sync = get(repository, object.getClass(), extId);
		sync.lastSynchronized = lastSynchronized;
		repository.update(sync);
	}

	public static SyncSimple get(Repository repository, Class<?> clazz, Integer extId) {
		SyncClass syncClass = getSyncClass(clazz);
		return get(repository, syncClass, extId);
	}

	public static SyncSimple get(Repository repository, SyncClass syncClass, Integer extId) {
		// Both syncClass and extId must match. More than one hit counts as an illegal state, so
		// each pair is kept unique.
		List<SyncSimple> syncList = repository.find(SyncSimple.class, By.field($.syncClass, syncClass).and(By.field($.extId, extId)));
		if (syncList.isEmpty()) {
			return null;
		} else if (syncList.size() > 1) {
			throw new IllegalStateException(syncList.size() + " syncs for " + syncClass + ", extId: " + extId);
		} else {
			return syncList.get(0);
		}
	}

	public static SyncSimple getExt(Repository repository, Object object) {
		if (object == null) return null;
		// The object's class goes through ViewUtils.resolve before the name lookup.
		SyncClass syncClass = getSyncClass(ViewUtils.resolve(object.getClass()));
		Object id = IdUtils.getId(object);
		// Widened to Long to match the rowId stored by getRowId. Otherwise an Integer id would not
		// equal the stored value.
		if (id instanceof Integer i) id = Long.valueOf(i);
		List<SyncSimple> syncList = repository.find(SyncSimple.class, By.field($.syncClass, syncClass).and(By.field($.rowId, id)));
		if (syncList.isEmpty()) {
			return null;
		} else if (syncList.size() > 1) {
			throw new IllegalStateException(syncList.size() + " syncs for " + syncClass + ", id: " + id);
		} else {
			return syncList.get(0);
		}
	}

	public static <T> T read(Repository repository, Class<T> clazz, Integer extId) {
		return read(repository, clazz, getSyncClass(clazz), extId);
	}

	public static <T> T read(Repository repository, Class<T> clazz, SyncClass syncClass, Integer extId) {
		SyncSimple sync = get(repository, syncClass, extId);
		if (sync != null) {
			// Returns null when no link exists, without touching the entity table.
			return repository.read(clazz, sync.rowId);
		} else {
			return null;
		}
	}

	public static SyncClass getSyncClass(Class<?> clazz) {
		// valueOf throws IllegalArgumentException for a class with no matching constant.
		return SyncClass.valueOf(StringUtils.lowerFirstChar(clazz.getSimpleName()));
	}

}
