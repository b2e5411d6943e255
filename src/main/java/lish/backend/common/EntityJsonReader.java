package lish.backend.common;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;

/**
 * Gegenstück zum EntityJsonWriter: baut aus den JSON Werten wieder Objekte auf. Referenzen auf
 * Entitäten stehen im JSON nur als Id und werden mit dereference geladen.
 */
public class EntityJsonReader {
	private static final Logger LOG = Logger.getLogger(EntityJsonReader.class.getName());

	@SuppressWarnings("unchecked")
	public static <T> T read(Class<T> clazz, String json) {
		Object values = JsonReader.read(json);
		// The top level must be a JSON object. Arrays and plain values are rejected.
		if (!(values instanceof Map)) {
			throw new IllegalArgumentException("JSON Objekt erwartet für " + clazz.getSimpleName());
		}
		return new EntityJsonReader().convert(clazz, (Map<String, Object>) values);
	}

	/**
	 * Die Properties werden in der Reihenfolge der Klasse gelesen (nicht in der des JSON), damit
	 * Listen, auf die später referenziert wird, zuerst gelesen werden. Unbekannte Namen werden
	 * übergangen.
	 */
	public <T> T convert(Class<T> clazz, Map<String, Object> values) {
		T object = CloneHelper.newInstance(clazz);
		Map<String, Property> properties = FlatProperties.getProperties(clazz);
		for (Map.Entry<String, Property> e : properties.entrySet()) {
			String propertyName = e.getKey();
			// der Writer schreibt _enum als enum, da enum in Java reserviert ist
			String jsonName = propertyName.equals("_enum") ? "enum" : propertyName;
			// Missing keys and null values leave the field as the new instance has it.
			if (!values.containsKey(jsonName)) {
				continue;
			}
			Object value = values.get(jsonName);
			if (value == null) {
				continue;
			}
			Property property = e.getValue();
			property.setValue(object, convertValue(property, value));
		}
		// Unknown keys are only logged at fine level and never fail the read.
		for (String jsonName : values.keySet()) {
			if (!properties.containsKey(jsonName) && !(jsonName.equals("enum") && properties.containsKey("_enum"))) {
				LOG.fine("Unbekanntes Feld " + jsonName + " in " + clazz.getSimpleName());
			}
		}
		return object;
	}

	@SuppressWarnings("unchecked")
	private Object convertValue(Property property, Object value) {
		Class<?> clazz = property.getClazz();
		if (FieldUtils.isList(clazz)) {
			Class<?> elementClass = property.getGenericClass();
			List<Object> list = new ArrayList<>();
			for (Object element : (Collection<Object>) value) {
				// Null elements are dropped, so the list can be shorter than the JSON array.
				if (element != null) {
					list.add(convertValue(elementClass, element));
				}
			}
			return list;
		} else if (FieldUtils.isSet(clazz)) {
			Class<?> elementClass = property.getGenericClass();
			HashSet<Object> set = new HashSet<>();
			for (Object element : (Collection<Object>) value) {
				if (element != null) {
					set.add(convertValue(elementClass, element));
				}
			}
			return set;
		} else if (Map.class.isAssignableFrom(clazz)) {
			// Maps are copied one level deep, and their values are not converted.
			return new HashMap<>((Map<Object, Object>) value);
		} else {
			return convertValue(clazz, value);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object convertValue(Class<?> clazz, Object value) {
		if (clazz == String.class) {
			return value.toString();
		} else if (clazz == Integer.class || clazz == Integer.TYPE) {
			// Numbers are truncated, so 2.7 gives 2. Text is trimmed and then parsed.
			return value instanceof Number n ? Integer.valueOf(n.intValue()) : FieldUtils.parse(value.toString().trim(), Integer.class);
		} else if (clazz == Long.class || clazz == Long.TYPE) {
			return value instanceof Number n ? Long.valueOf(n.longValue()) : FieldUtils.parse(value.toString().trim(), Long.class);
		} else if (clazz == Boolean.class || clazz == Boolean.TYPE) {
			// Any text other than "true", in any case, gives false.
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
		} else if (clazz == BigDecimal.class) {
			// Zahlen kommen als Long oder Double, der Text von Double ergibt die kürzeste Darstellung
			return new BigDecimal(value.toString().trim());
		} else if (clazz == LocalDate.class && value instanceof Map<?, ?> date) {
			// so verlangt langchain4j ein LocalDate im Schema für die AI (ExpenseImport)
			return date.get("year") instanceof Number y && date.get("month") instanceof Number m && date.get("day") instanceof Number d ? LocalDate.of(y.intValue(), m.intValue(), d.intValue()) : null;
		} else if (FieldUtils.isAllowedPrimitive(clazz) || clazz.isEnum()) {
			// Datum, Zeit, byte[] (Base64) und Enums sind als Text geschrieben
			return FieldUtils.parse(value.toString().trim(), clazz);
		} else if (value instanceof Map) {
			// A nested object is built recursively, as an embedded value of that class.
			return convert(clazz, (Map<String, Object>) value);
		} else if (IdUtils.hasId(clazz) || View.class.isAssignableFrom(clazz)) {
			// A plain value for an entity or view class is taken as the id of the referenced
			// object.
			return dereference(clazz, value);
		} else {
			throw new IllegalArgumentException("Wert " + value + " passt nicht zu " + clazz.getSimpleName());
		}
	}

	/**
	 * Lädt das referenzierte Objekt mit der Id aus dem JSON. Eine View wird über die angezeigte
	 * Klasse gelesen. Wie im JSON fehlen dem Resultat die technischen Felder (Zeitpunkte,
	 * Benutzer), damit es mit gelesenen Objekten verglichen werden kann.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T dereference(Class<T> clazz, Object id) {
		Class<?> viewedClass = View.class.isAssignableFrom(clazz) ? ViewUtils.getViewedClass((Class<? extends View>) clazz) : clazz;
		// The JSON id is converted to the id type of the read class, for example a number given as
		// text.
		Object convertedId = IdUtils.convertId(viewedClass, id);
		Object entity = Backend.execute(new ReadEntityTransaction<>(viewedClass, convertedId), true);
		if (entity == null) {
			LOG.warning("Referenz nicht gefunden: " + viewedClass.getSimpleName() + " " + id);
			// A dangling reference yields null and a warning, and the rest of the object is still
			// read.
			return null;
		}
		FieldUtils.traverse(entity, FieldUtils.CLEAR_TECHNICAL_FIELDS);
		if (viewedClass != clazz) {
			// A view is filled from the entity after the technical fields were cleared.
			return (T) ViewUtils.view(entity, CloneHelper.newInstance(clazz));
		}
		return (T) entity;
	}
}
