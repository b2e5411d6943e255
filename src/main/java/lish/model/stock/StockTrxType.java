/*
 * Kinds of stock movement, with predicates telling StockTrx which sides a movement has and which
 * constraints apply.
 */
package lish.model.stock;

public enum StockTrxType {

	intake, // Einlagerung
	purchase,
	delivery,
	sale,
	consumation,
	production,
	relocation,
	repacking,
	picking,
	inventory; // Zählung

	/**
	 * Production, intake and purchase have no source side.
	 */
	public boolean hasFrom() {
		return this != production && this != intake && this != purchase;
	}
	
	/**
	 * Inventory has a source that does not count for stock.
	 */
	public boolean isFromStockRelevant() {
		return hasFrom() && this != inventory;
	}
	
	public boolean hasTo() {
		return this != consumation && this != delivery && this != sale;
	}
	
	public boolean sameArticle() {
		return this != repacking;
	}
	
	public boolean sameQty() {
		return this == relocation;
	}
	
}
