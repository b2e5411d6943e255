/*
 * Builds a single search result list from articles, active persons, visible offers, sales,
 * invoices and purchases, and contacts that match a query, then sorts it newest first by last
 * update. Each source's results are kept in fields so that detail pages receive the same person
 * and article lists the page shows. Selecting a contact opens an editor and reloads the page when
 * it finishes, while persons, articles and business documents open detail pages. A blank or null
 * query marks the page as a recent-items view, which changes its title, and RecentPageAction
 * reuses one such page and refreshes it before showing it.
 */
package lish.frontend;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.person.ContactTablePage;
import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.model.address.Address;
import lish.model.article.ArticleView;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SearchPage;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class LisheaneSearchPage extends SearchPage<LisheaneSearchPage.SearchItem> {
	
	/**
	 * True for the no-argument constructor and for a blank query; getTitle then switches to the
	 * ".recent" resource key.
	 */
	private final boolean isRecent;
	/**
	 * These lists are replaced on every load; createDetailPage hands personList and articleList to
	 * the detail pages so they work on the current result set.
	 */
	protected List<PersonView> personList;
	protected List<ArticleView> articleList;
	protected List<Document<?, ?>> documentList;
	protected List<Contact> contactList;
	
	public LisheaneSearchPage() {
		// This constructor passes a null query and shows fewer columns, without description and
		// last update.
		super(null, new Object[] { SearchItem.$.getType(), SearchItem.$.number, SearchItem.$.name, SearchItem.$.value });
		this.isRecent = true;
	}
	
	public LisheaneSearchPage(String query) {
		// The type column is named through the getType() key because the type is computed rather
		// than stored in a field.
		super(query, new Object[] { SearchItem.$.getType(), SearchItem.$.number, SearchItem.$.name, SearchItem.$.description, SearchItem.$.value, SearchItem.$.lastUpdate });
		this.isRecent = StringUtils.isBlank(query);
	}
	
	@Override
	public String getTitle() {
		if (!isRecent) {
			return super.getTitle();
		} else {
			// Forms the key from the simple class name, giving "LisheaneSearchPage.recent" here.
			return Resources.getString(this.getClass().getSimpleName() + ".recent");
		}
	}
	
	public static class SearchItem {
		public static final SearchItem $ = Keys.of(SearchItem.class);
		
		/**
		 * Holds the source entity; action and createDetailPage decide what to open from its
		 * runtime type.
		 */
		public Object object;
		
		@Width(70)
		public String number;
		
		@Width(250)
		public String name;
		
		@Width(375)
		public String description;
		
		@Width(70)
		@Decimal(2)
		public BigDecimal value;
		
		@Size(5)
		public LocalDateTime lastUpdate;
		
		@Width(70)
		public String getType() {
			// Called on the $ key object, it returns the method key so the column can be bound; on
			// a real row it computes the label.
			if (Keys.isKeyObject(this)) {
				return (String) Keys.methodOf(this, "type");
			} else {
				if (object instanceof Contact) {
					Contact contact = (Contact) object;
					// Contacts of type other fall through to the generic class label, while the
					// other contact types show their enum text.
					if (contact.type != Contact.ContactType.other) {
						return EnumUtils.getText(contact.type);
					}
				}
				return Resources.getString(object.getClass());
			}
		}
	}
	
	@Override
	protected List<SearchItem> load(String query) {
        List<SearchItem> result = new ArrayList<>();

        articleList = Backend.execute(new ArticleLoader(query));
        articleList.forEach(a -> {
            SearchItem item = new SearchItem();
            item.object = a;
            item.number = a.number;
            item.name = a.name;
            item.description = a.variant;
            item.value = a.price;
        	item.lastUpdate = a.lastUpdate;
        	
            result.add(item);
        });

        // Only active persons are included, combined with the text search.
        personList = Backend.find(PersonView.class, Person.$.active().and(By.search(query)));
        personList.forEach(p -> {
            SearchItem item = new SearchItem();
            item.object = p;
            item.number = p.number;
        	item.name = p.getName();
        	item.description = addressAsLine(p.address);
        	item.lastUpdate = p.lastUpdate;
        	
            result.add(item);
        });

        // The four document types are appended in this fixed order; the final sort decides the
        // displayed order.
        documentList = new ArrayList<>();
        documentList.addAll(Backend.find(Offer.class, Offer.$.visible().and(By.search(query))));
        documentList.addAll(Backend.find(Sale.class, Sale.$.visible().and(By.search(query))));
        documentList.addAll(Backend.find(Invoice.class, Invoice.$.visible().and(By.search(query))));
        documentList.addAll(Backend.find(Purchase.class, Purchase.$.visible().and(By.search(query))));
        documentList.forEach(e -> {
            SearchItem item = new SearchItem();
            item.object = e;
            item.number = e.number;
            
            // Documents without a person leave the name column null.
            if (e.getPerson() != null) {
            	item.name = e.getPerson().render().toString();            	
            }
            item.description = e.note;
            
            // Only business documents and invoices carry a value; any other document keeps a null
            // value.
            if (e instanceof BusinessDocument) {
            	BusinessDocument<?, ?> bd = (BusinessDocument<?, ?>) e;
            	item.value = bd.value;
			} else if (e instanceof Invoice) {
				Invoice invoice = (Invoice) e;
            	item.value = invoice.value;
			}
            item.lastUpdate = e.lastUpdate;
        	
            result.add(item);
        });
        
        contactList = Backend.find(Contact.class, By.search(query));
        contactList.forEach(e -> {
            SearchItem item = new SearchItem();
            item.object = e;
            // Contacts show their person's number and name, not data of their own.
            item.number = e.person.number;
        	item.name = e.person.getName();
        	if (!StringUtils.isEmpty(e.text)) {
	        	// A note longer than 50 characters is cut, so a 120-character text shows
	        	// characters 0 to 49; null or empty text leaves the description null.
	        	if (e.text.length() > 50) {
	        		item.description = e.text.substring(0, 50);
	        	} else {
	        		item.description = e.text;
	        	}
        	}
        	item.lastUpdate = e.lastUpdate;
        	
            result.add(item);
        });
        
        // The reversed comparator puts the newest lastUpdate first across all sources; List.sort
        // is stable, so equal timestamps keep their load order.
        Comparator<SearchItem> comparing = Comparator.comparing(rd -> rd.lastUpdate);
        result.sort(comparing.reversed());

        return result;
	}

	/**
	 * Joins street and zip/city with ", " after dropping empty parts, so an empty street with
	 * zip/city "8000 Bern" yields just "8000 Bern", and two empty parts yield "".
	 */
	private String addressAsLine(Address address) {
		ArrayList<String> elements = new ArrayList<>();
		elements.add(address.street);
		elements.add(address.getZipCity());
		elements.removeIf(s -> StringUtils.isEmpty(s));
		return String.join(", ", elements);
	}
	
	@Override
	public void action(SearchItem item) {
		if (item.object instanceof Contact) {
			Contact contact = (Contact) item.object;
			// Contacts are edited directly instead of getting a detail page, and the refresh after
			// the editor finishes reloads the results.
			new ContactTablePage.ContactEditor(contact).run(result -> refresh());
		} else {
			super.action(item);
		}
	}

	@Override
	protected Page createDetailPage(SearchItem item) {
		if (item.object instanceof PersonView) {
			PersonView person = (PersonView) item.object;
			// ViewUtils.viewed gives the page the full person behind the view, together with the
			// searched person list.
			return new PersonPage(ViewUtils.viewed(person), personList, PersonTablePage.PagePersonType.persons);
		} else if (item.object instanceof ArticleView) {
			ArticleView article = (ArticleView) item.object;
			return new ArticlePage(article, articleList);
		} else if (item.object instanceof BusinessDocument) {
			BusinessDocument document = (BusinessDocument) item.object;
			// Business documents get an empty list rather than documentList.
			return new BusinessDocumentPage(document, List.of());
		} else {
			// Any other object type gets no detail page.
			return null;
		}
	}
	
    public static class RecentPageAction extends Action {
        private final LisheaneSearchPage page;

        public RecentPageAction() {
        	// The page is created once with a null query, which marks it as a recent view.
        	page = new LisheaneSearchPage(null);
        }
        
        @Override
        protected String getResourceName() {
            return LisheaneSearchPage.class.getSimpleName() + ".recent";
        }

        @Override
        public void run() {
   			// Refreshing before each show reloads the results every time the action runs.
   			page.refresh();
            Frontend.show(page);
        }
    }

}
