/*
 * Imports articles from the first sheet of an xlsx workbook. The first row is read as headers:
 * known German header texts map columns to Article properties, and the "ID" and "Einheit" columns
 * are located. Each later row with an integer ID builds a fresh Article with defaults, fills it
 * from the mapped columns and the unit column, and then stores it. The ID decides through a
 * SyncSimple record whether the article is inserted with a new sync record or compared with the
 * stored one and updated when it differs. An IOException ends the import silently, and execute
 * returns null.
 */
package lish.backend.sync;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.common.Dbo;
import lish.model.common.Numbering;
import lish.model.common.SyncSimple;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

public class ArticleXlsxImport implements FileImport {
	
	public record ArticleImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {
		
		public Class<?> getClazz() {
			return Article.class;
		}
		
		public SyncSimple.SyncClass getSyncClass() {
			return SyncSimple.SyncClass.article;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Integer execute() {
			try (ReadableWorkbook wb = new ReadableWorkbook(file.getInputStream())) {
				Sheet sheet = wb.getFirstSheet();
				// One reader instance handles all rows in order, so the header state from row 0 is
				// available for every later row.
				try (Stream<Row> rows = sheet.openStream()) {
					rows.forEach(new ArticleStreamReader());
				}
			} catch (IOException e) {
			}

			return null;
		}
		
		private class ArticleStreamReader implements Consumer<Row> {
			int rowIndex = 0;
			List<String> headers;
			int extIdColumn;
			int columnEinheit;
			Map<Integer, Object> mapping;

			@Override
			public void accept(Row r) {
				// Null cells and null values become empty strings, so each list index stays the
				// column index.
				List<String> values = r.stream().map(c -> c != null && c.getRawValue() != null ? c.getRawValue().trim() : "").toList();
				if (rowIndex == 0) {
					headers = values;
					extIdColumn = headers.indexOf("ID");
					mapping = createMapping(headers);
					columnEinheit = headers.indexOf("Einheit");
				} else {
					// The external id in the "ID" column links the row to an article through
					// SyncSimple; rows without one, such as a blank or a total row at the end, are
					// skipped.
					Integer extId = extIdColumn < values.size() ? FieldUtils.parse(values.get(extIdColumn), Integer.class) : null;
					if (extId == null) {
						// The increment at the end is skipped by this return, so it is done here.
						rowIndex++;
						return;
					}
					
					Object existingEntity = null;
					SyncSimple sync = SyncSimple.get(repository(), getSyncClass(), extId);
					if (sync != null) {
						existingEntity = read(getClazz(), sync.rowId);
					}
					// The entity is built new rather than from the stored article. Fields without
					// a column therefore get these defaults, also when an existing article is
					// updated.
					Object entity = CloneHelper.newInstance(getClazz());
					if (entity instanceof Article) {
						Article article = (Article) entity;
						article.articleBase = new ArticleBase();
						article.articleBase.type = ArticleBase.ArticleType.article;
						article.articleBase.articleUnit = ArticleUnit.piece();
						article.articleBase.vatType = Settings.get().defaultVatType;
						article.articleBase.vat = Settings.get().defaultVat;
						article.articleBase.accountRevenue = article.articleBase.type.getRevenueAccount();
						article.articleBase.accountExpense = article.articleBase.type.getExpenseAccount();
					}
					if (entity instanceof Dbo) {
						((Dbo) entity).active = true;
					}
					
					// The mapped columns are set first, then the unit from the "Einheit" column.
					convert(values, mapping, entity);
					convert(values, headers, (Article) entity, (Article) existingEntity);
					
					// Articles without a number keep the number they already have, new ones get the
					// next number from the numbering sequence.
					if (entity instanceof Article && StringUtils.isEmpty(((Article) entity).number)) {
						((Article) entity).number = existingEntity != null ? ((Article) existingEntity).number : new NextNumberTransaction(Numbering.NumberType.article).execute();
					}
					
					if (existingEntity == null) {
						// The generated id is set on the entity before the sync record is written,
						// so the record can link the external id to it.
						Object id = insert(entity);
						IdUtils.setId(entity, id);
						SyncSimple.insert(repository(), entity, getSyncClass(), extId, LocalDateTime.now());
					} else {
						// An existing article is written only when the built entity differs from
						// it, using the row id of the sync record.
						if (!EqualsHelper.equals(existingEntity, entity)) {
							IdUtils.setId(entity, sync.rowId.intValue());
							update(entity);
						}
					}
				}
				rowIndex++;
			}
			
			private void convert(List<String> values, Map<Integer, Object> mapping, Object object) {
				for (Map.Entry<Integer, Object> entry : mapping.entrySet()) {
					// A row ends at its last filled cell, so a missing cell reads as an empty one.
					String s = entry.getKey() < values.size() ? values.get(entry.getKey()) : "";
					Object m = entry.getValue();
					if (m instanceof Property) {
						Property property = (Property) m;
						// A leading apostrophe, which marks text in a spreadsheet cell, is
						// dropped; for example "'0042" becomes "0042".
						if (s.startsWith("'")) {
							s = s.substring(1);
						}
						// The text is parsed to the property's type and set on the object.
						Object value = FieldUtils.parse(s, property.getClazz());
						property.setValue(object, value);
					}
				}
			}

			private void convert(List<String> values, List<String> headers, Article article, Article existingEntity) {
				// A missing column or a short row gives null. Units other than the three below
				// keep the piece default set in accept.
				String einheit = columnEinheit >= 0 && columnEinheit < values.size() ? values.get(columnEinheit) : null;
				if ("Stk".equals(einheit)) {
					article.articleBase.articleUnit = Codes.get(ArticleUnit.class, "C62");
				} else if ("kg".equals(einheit)) {
					article.articleBase.articleUnit = Codes.get(ArticleUnit.class, "KGM");
				} else if ("h".equals(einheit)) {
					article.articleBase.articleUnit = Codes.get(ArticleUnit.class, "h");
				}
			}
		}
		
		/**
		 * Maps a header text to the property key it fills.
		 */
		private static final Map<String, Object> KEYS = new HashMap<>();
		static {
			KEYS.put("Produktcode", Article.$.number);
			KEYS.put("Produktname", Article.$.name);
			KEYS.put("Produktbeschreibung", Article.$.articleBase.description);
			KEYS.put("Einkaufspreis", Article.$.purchasePrice);
			KEYS.put("Verkaufspreis", Article.$.price);
			KEYS.put("Breite", Article.$.articleDimensions.width);
			KEYS.put("Höhe", Article.$.articleDimensions.height);
			KEYS.put("Volumen", Article.$.volume);
			KEYS.put("Gewicht", Article.$.weight);
		}
		
		/**
		 * Builds a map from column index to property for the headers present; absent headers are
		 * skipped. For example, headers "ID", "Produktname", "Preis" give index 1 mapped to name.
		 */
		private Map<Integer, Object> createMapping(List<String> headers) {
			Map<Integer, Object> mapping = new HashMap<>();
			for (Map.Entry<String, Object> key : KEYS.entrySet()) {
				int index = headers.indexOf(key.getKey());
				if (index >= 0) {
					Property property = Keys.getProperty(key.getValue());
					mapping.put(index, property);
				}
			}
			return mapping;
		}
		
	}
	
	@Override
	public int relevance(String name, String firstLine) {
		// An xlsx file scores 90 when its first line contains "Produktname" and 20 otherwise; any
		// other file scores 10.
		if (name.endsWith(".xlsx")) {
			if (firstLine.contains("Produktname")) return 90; else return 20;
		} else {
			return 10;
		}
	}

	@Override
	public CharSequence render() {
		return "Artikel (Excel)";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new ArticleImportTransaction(file));
	}

}
