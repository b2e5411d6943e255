/*
 * Models storage locations: warehouses (type stock) and the groups and places below them. Each
 * entry links to its direct container through parent and to its enclosing warehouse through stock.
 * StockRef is a reference view with id, name, type and active flag, used for queries. It loads the
 * full Stock on demand to resolve the warehouse. The type decides which fields are visible,
 * enabled and required in validate. Static helpers count active entries so callers can tell
 * whether a choice of location is needed.
 */
package lish.model.stock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.model.address.Address;
import lish.model.article.Article;
import lish.model.common.Dbo;
import lish.model.common.DboBase;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;

/**
 * Diese Tabelle beinhaltet die Lagerplätze auf welchen dann die Mengen sind.
 * Ein Lagerplatz kann auch ausserhalb eines Lagers sein, z.B. Kunde (Keller)
 */
public class Stock extends Dbo implements Rendering, Validation {

	/**
	 * Key instance; its fields and methods name properties in queries, validation and annotation
	 * strings.
	 */
	public static final Stock $ = Keys.of(Stock.class);

	/**
	 * Only stock marks a warehouse; isContainer also accepts group, and every other value is a
	 * place below a container.
	 */
	public static enum StockType { stock, group, place, article, picking, user, intake, customer, unpack }
	
	public Integer id;

	@Searched
	@NotEmpty
	@Size(255)
	@Comment("Muss eindeutig über alle Lager und Lagerplätze sein")
	public String name;


	/**
	 * Transient, so it is not stored; it stays null until updatePath fills it.
	 */
	@Width(450)
	@Size(2147483647)
	public transient String path;

	/**
	 * Walks up the parent chain recursively and joins names with " / ", so warehouse A, group B
	 * and place C give "A / B / C" for C; the root's path is just its name. Parents along the way
	 * also get their path set.
	 */
	public String updatePath(Map<Integer, Stock> cache) {
		if (parent != null) {
			// The cache is keyed by stock id and shared across calls, so each parent is read from
			// the backend at most once per cache.
			Stock parentStock = cache.computeIfAbsent(parent.id, id -> Backend.read(Stock.class, id));
			path = parentStock.updatePath(cache) + " / " + this.name;
		} else {
			path = name;
		}
		return path;
	}

	/**
	 * On the key object $ this returns a method key so the getter can be named as a property;
	 * otherwise it renders the parent, or "" when there is none.
	 */
	@Width(150)
	public String getGroup() {
		if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "group");
		else if (parent != null) return parent.render();
		else return "";
	}

	@Override
	public String render() {
		return name;
	}

	@NotEmpty
	@Width(150)
	public StockType type = StockType.stock;
	
	@Comment("Falls dieser Lagerplatz excklusiv für einen Benutzer ist")
	@Visible("isUser")
	public DboBase.UserRef user;

	@Comment("Falls dieser Lagerplatz exklusiv für einen Artikel bestimmt ist")
	@Visible("isArticle")
	public Article.ArticleRef article;

	@Comment("Dieser Lagerplatz einem Kunden zugeordnet ist")
	@Visible("isCustomer")
	public PersonView customer;
	
    /**
     * Enabled only for non-warehouse types, since a warehouse sits at the top.
     */
    @Enabled("!isStock")
	@Comment("Das Lager / der Lagerplatz, von dem dieser Lagerplatz direkt ein Teil von ist")
    public Stock.StockRef parent;

    /**
     * A warehouse answers with a reference to itself; any other type returns the stored stock
     * field.
     */
    public StockRef getStock() {
        if (isStock()) {
        	return StockRef.of(this);
        } else {
        	return stock;
        }
    }
	
	@Enabled("!isStock")
	@Comment("Das Lager in welchem dieser Lagerplatz liegt. Bei einem Lager(gebäude) ist dieses Feld leer.")
    public StockRef stock;

	@Size(1023)
	@Visible("hasAddress")
	public String address;

	/**
	 * Parses the stored address text with Address.of and renders it as one line; the method key on
	 * $ depends on address.
	 */
	@Width(450)
	public String getAddressRendered() {
		if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "addressRendered", address);
		else {
			Address address = Address.of(this.address);
			return address.renderAsLine();
		}
	}
    
    public boolean isStock() {
        return type == StockType.stock;
    }

    /**
     * Same condition as isStock: only warehouses show an address.
     */
    public boolean hasAddress() {
        return type == StockType.stock;
    }

    public boolean isContainer() {
        return type == StockType.stock || type == StockType.group;
    }
	
	public boolean isArticle() {
		return type == StockType.article;
	}

	public boolean isUser() {
		return type == StockType.user;
	}	

	public boolean isCustomer() {
		return type == StockType.customer;
	}
	
	
	
	/**
	 * Reference view stored in other entities; active defaults to true for new references.
	 */
	public static class StockRef implements View<Stock>, Rendering {
		public static final StockRef $ = Keys.of(StockRef.class);
		
		public Integer id;
		public String name;
		public StockType type;
		
		public Boolean active = true;

		/**
		 * Transient cache of the full Stock behind this reference.
		 */
		private transient Stock viewedStock;
		
		/**
		 * Returns null for a null id and reloads whenever id no longer matches the cached entry,
		 * so a changed id never returns the old stock.
		 */
		private Stock getViewedStock() {
			if (id == null) {
				return null;
			} else {
				if (viewedStock == null || !Objects.equals(id, viewedStock.id)) {
					viewedStock = ViewUtils.viewed(this);
				}
				return viewedStock;
			}
		}
		
		
		/**
		 * Resolves the enclosing warehouse through the loaded full Stock; null id gives null.
		 */
		public StockRef getStock() {
			if (Keys.isKeyObject(this)) return (StockRef) Keys.methodOf(this, "stock");
			else {
				Stock viewedStock = getViewedStock();
				return viewedStock != null ? viewedStock.getStock() : null;
			}
		}
		
		/**
		 * Criterion for active equal to true; meant to be called on $.
		 */
		public Criteria active() {
			return By.field(active, true);
		}

		public boolean isStock() {
	        return type == StockType.stock;
	    }
		
		@Override
		public String render() {
			return name;
		}

		public static StockRef of(Stock stock) {
			return ViewUtils.view(stock, new StockRef());
		}

		public static List<StockRef> getActives() {
			return Backend.find(StockRef.class, $.active());
		}
		
		/**
		 * ORs one condition per type, then ANDs with active, so getActives(place, group) finds
		 * active places and groups.
		 */
		public static List<StockRef> getActives(StockType type, StockType... types) {
			Criteria criteria = By.field($.type, type);
			for (StockType t : types) {
				criteria = criteria.or(By.field($.type, t));
			}
			return Backend.find(StockRef.class, $.active().and(criteria));
		}
		
		/**
		 * Matches entries whose stock field is the given warehouse, so the warehouse itself is not
		 * among them.
		 */
		public static List<StockRef> getActivesInStock(StockRef stock) {
			return Backend.find(StockRef.class, $.active().and(By.field(Stock.$.stock, stock)));
		}

		/**
		 * Liefert das einzige aktive Lager, falls es nur dieses eine gibt.
		 * Wenn es 0 oder mehr als 1 Lager gibt wird null zurückgegeben.
		 * 
		 * @return das einzige aktive Lager der Firma oder null
		 */
		@Nullable
		public static StockRef getOnlyAvailableStock() {
			// A limit of 2 is enough to tell "exactly one" from "none or several" without loading
			// every stock. The query counts only entries of type stock.
			List<StockRef> stocks = Backend.find(StockRef.class, $.active().and(By.field($.type, StockType.stock)).limit(2));
			return (stocks.size() == 1) ? stocks.get(0) : null;
		}
	}




	/**
	 * True only for two or more active warehouses; groups and places are not counted.
	 */
	public static boolean moreThanOneAvailable() {
		if (Backend.count(Stock.class, By.field($.type, StockType.stock).and($.active())) > 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Counts active entries of any type, warehouses included.
	 */
	public static boolean stocksAvailable() {
		if (Backend.count(Stock.class, $.active()) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Counts active entries of every type except stock.
	 */
	public static boolean stockPlacesAvailable() {
		if (Backend.count(Stock.class, By.field($.type, FieldOperator.notEqual, StockType.stock).and($.active())) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A customer place needs a person, a user place needs a user, and all types except stock and
	 * user need a parent. A place without parent yields one message.
	 */
	public List<ValidationMessage> validate() {
		List<ValidationMessage> validationMessages = new ArrayList<>();
		if (type == StockType.customer) {
			Validation.validateNotEmpty(this, validationMessages, $.getPerson());
		}
		if (type != StockType.stock && type != StockType.user) {
			Validation.validateNotEmpty(this, validationMessages, $.parent);
		}
		if (type == StockType.user) {
			Validation.validateNotEmpty(this, validationMessages, $.user);
		}
		return validationMessages;
	}

	/**
	 * Loads the full Person behind the customer view; setPerson stores only a PersonView of the
	 * given person.
	 */
	@Visible("isCustomer")
	public Person getPerson() {
		if (Keys.isKeyObject(this)) return (Person) Keys.methodOf(this, "person");
		else return ViewUtils.viewed(customer);
	}
	
	public void setPerson(Person person) {
		customer = ViewUtils.view(person, new PersonView());
	}
}
