/*
 * Imports articles from a JSON file shaped like the export DTO of the article table page. The
 * transaction parses the file into a map and converts it with a reader that stores every converted
 * entity class having an id. Such an entity either matches an existing object by field equality or
 * is inserted, and it is remembered under the id it had in the file. Later references in the file
 * to that id are resolved from this memory before the base reader is asked. The file is offered
 * only for names starting with "articles_", and execute returns null.
 */
package lish.backend.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.common.EntityJsonReader;
import lish.frontend.article.ArticleTablePage;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.common.SyncSimple;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;

public class ArticleImport implements FileImport {
	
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
			Map<String, Object> values = (Map<String, Object>) JsonReader.read(file.getInputStream());
			
			ImportEntityJsonReader reader = new ImportEntityJsonReader();
			reader.convert(ArticleTablePage.ExportArticlesAction.ArticlesDto.class, values);
			
			return null;
		}
		
		private class ImportEntityJsonReader extends EntityJsonReader {

			/**
			 * Maps each entity class to a map from the id in the file to the matching or inserted
			 * object.
			 */
			Map<Class<?>, Map<Object, Object>> loadedReferences = new HashMap<>();
			
			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public <T> T convert(Class<T> clazz, Map<String, Object> values) {
				T importedObject = super.convert(clazz, values);
				if (IdUtils.hasId(clazz)) {
					// reuse an equal persisted object or insert the imported one,
					// then remember it by its external id for dereferencing
					
					Map<Object, Object> objectByExtId = loadedReferences.computeIfAbsent(clazz, c -> new HashMap<>());
					
					// The file id is read here, because the matching below overwrites the id of
					// the imported object.
					Object extId = IdUtils.getId(importedObject);

					// All stored objects of the class are loaded for each converted object. Their
					// technical fields are cleared so that equality compares content only.
					List<T> existingObjects = repository().find(clazz, By.ALL);
					FieldUtils.traverse(existingObjects, FieldUtils.CLEAR_TECHNICAL_FIELDS);
					
					// Each candidate's id is copied into the imported object first, so the id does
					// not make them differ. After a match, the imported object keeps that
					// candidate's id.
					T persistedObject = existingObjects.stream().filter(o2 -> {
						IdUtils.setId(importedObject, IdUtils.getId(o2));
						return EqualsHelper.equals(importedObject, o2);
					}).findFirst().orElseGet(() -> {
						// With no match, the id is reset so that insert assigns a new one.
						IdUtils.setId(importedObject, null);

						// Missing revenue and expense accounts default to those of the article
						// type; this needs type to be set.
						if (importedObject instanceof ArticleBase) {
							ArticleBase articleBase = (ArticleBase) importedObject;
							if (articleBase.accountRevenue == null) {
								articleBase.accountRevenue = articleBase.type.getRevenueAccount();
							}
							if (articleBase.accountExpense == null) {
								articleBase.accountExpense = articleBase.type.getExpenseAccount();
							}
						}
						
						IdUtils.setId(importedObject, repository().insert(importedObject));
						
						// Technical fields are cleared so the remembered object compares like the
						// loaded ones.
						FieldUtils.traverse(importedObject, FieldUtils.CLEAR_TECHNICAL_FIELDS);

						return importedObject;
					});

					objectByExtId.put(extId, persistedObject);
				}
				return importedObject;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected <T> T dereference(Class<T> clazz, Object id) {
				// A view class is looked up under the class it views, and a hit is projected into
				// a new instance of the view.
				Class<?> viewedClass = View.class.isAssignableFrom(clazz) ? ViewUtils.getViewedClass((Class<? extends View>) clazz) : clazz;
				if (loadedReferences.containsKey(viewedClass)) {
					Map<Object, Object> references = loadedReferences.get(viewedClass);
					// A Long id is narrowed to an Integer before the lookup.
					if (id instanceof Long) {
						id = ((Long) id).intValue();
					}
					if (references.containsKey(id)) {
						T result = (T) references.get(id);
						if (viewedClass != clazz) {
							result = (T) ViewUtils.view(result, CloneHelper.newInstance(clazz));
						}
						return result;
					}
				}
				return super.dereference(clazz, id);
			}
		}
		
	}
	
	@Override
	public int relevance(String name, String firstLine) {
		// Only names starting with "articles_" score, with 100; all others get 0.
		if (name.startsWith("articles_")) return 100;
		return 0;
	}

	@Override
	public CharSequence render() {
		return "Artikel";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new ArticleImportTransaction(file));
	}

}
