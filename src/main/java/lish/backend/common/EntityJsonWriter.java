/*
 * Turns entities into JSON text by first building ordered maps from their flattened MinimalJ
 * properties and then passing them to JsonWriter. Null and empty values are left out. Simple
 * values are written directly or as strings, referenced entities with an id become just that id,
 * and other nested objects are converted recursively. The full flag decides how lists are treated:
 * list-of-entity properties need full mode, and in shallow mode only lists of id-less,
 * non-primitive elements are added inline.
 */
package lish.backend.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lish.model.common.Dbo;

import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;

public class EntityJsonWriter {

    public static String write(Object entity, boolean full) {
        Map<String, Object> map = convert(entity, full);
        return new JsonWriter().write(map);
    }

    /**
     * Every element is converted in shallow mode (full = false), whatever its type.
     */
    public static String write(List<?> list) {
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Object object : list) {
            objects.add(convert(object, false));
        }
        return new JsonWriter().write(objects);
    }

    /**
     * Keys keep the property order because a LinkedHashMap is used.
     */
    private static Map<String, Object> convert(Object object, boolean full) {
        Map<String, Object> values = new LinkedHashMap<>();

        Map<String, Property> properties = FlatProperties.getProperties(object.getClass());
        for (Map.Entry<String, Property> e : properties.entrySet()) {
            Property property = e.getValue();
            Object value = property.getValue(object);

            // Empty strings are treated like null, so neither appears as a key in the output.
            if (value != null && !(value instanceof String && ((String) value).isEmpty())) {
                String propertyName = e.getKey();
                if (propertyName.equals("tenant")) {
                    // ignore
                    continue;
                }
                // The property _enum is written under the key enum.
                if (propertyName.equals("_enum")) {
                    propertyName = "enum";
                } else {
                    List<Property> chain = ChainedProperty.getChain(property);
                    // Properties reached through a field of type Dbo are skipped.
                    if (chain.get(0).getClazz() == Dbo.class) {
                        continue;
                    }
                }
                if (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long) {
                    values.put(propertyName, value);
                } else if (value instanceof BigDecimal) {
                    // BigDecimal becomes a double, so values with more digits than a double holds
                    // are rounded.
                    values.put(propertyName, ((BigDecimal) value).doubleValue());
                } else if (value instanceof byte[] b) {
                    values.put(propertyName, Base64.getEncoder().encodeToString(b));
                } else if (FieldUtils.isAllowedPrimitive(property.getClazz())) {
                    values.put(propertyName, value.toString());
                } else if (value instanceof Enum) {
                    values.put(propertyName, ((Enum<?>) value).name());
                } else if (value instanceof List) {
                    List<?> list = (List<?>) value;
                    if (list.isEmpty()) {
                        continue;
                    }

                    Class<?> clazz = property.getGenericClass();
                    // A list of entities with ids is only allowed in full mode; in shallow mode
                    // such a property throws instead of being written.
                    if (IdUtils.hasId(clazz) && !full) {
                        throw new RuntimeException("Not yet supported: " + property);
                    }
                    if (FieldUtils.isAllowedPrimitive(clazz)) {
                        values.put(propertyName, list);
                    } else {
                        List<?> objects = list.stream().map(o -> convert(o, full)).toList();
                        values.put(propertyName, objects);
                    }
                } else if (value instanceof Set) {
                    Set<?> set = (Set<?>) value;
                    if (set.isEmpty()) {
                        continue;
                    }
                    // Set elements are always written as strings, so a set of enums becomes a list
                    // of their names.
                    List<?> list = set.stream().map(Object::toString).toList();
                    values.put(propertyName, list);
                } else if (value instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) value;
                    if (map.isEmpty()) {
                        continue;
                    }
                    Map objects = new HashMap();
                    for (Object obj : map.entrySet()) {
                        Map.Entry<?, ?> e2 = (Map.Entry<?, ?>) obj;
                        // Map values of simple types are copied unchanged; any other value is
                        // converted recursively, and a null value here would fail on getClass.
                        if (FieldUtils.isAllowedPrimitive(e2.getValue().getClass())) {
                            objects.put(e2.getKey(), e2.getValue());
                        } else {
                            objects.put(e2.getKey(), convert(e2.getValue(), full));
                        }
                    }
                    values.put(propertyName, objects);
                } else if (IdUtils.hasId(value.getClass())) {
                    values.put(propertyName, IdUtils.getId(value));
                } else {
                    values.put(propertyName, convert(value, full));
                }
            }
        }

        // In shallow mode, lists of id-less, non-primitive elements are added inline; lists of
        // entities with ids are not written.
        if (!full) {
            List<Property> listProperties = FlatProperties.getListProperties(object.getClass());
            for (Property listProperty : listProperties) {
                // Klassen ohne ID werden inline dargestellt, die anderen nicht
                var clazz = listProperty.getGenericClass();
                var isDependable = !IdUtils.hasId(clazz) && !FieldUtils.isAllowedPrimitive(clazz);
                if (isDependable) {
                    List list = (List) listProperty.getValue(object);
                    if (list != null && !list.isEmpty()) {
                        var dependables = ((List<?>) list).stream().map(m -> convert(m, full)).toList();
                        values.put(listProperty.getName(), dependables);
                    }
                }
            }
        }

        return values;
    }
}
