/*
 * Base record type whose id field tells the stores whether a row already exists.
 */
package eu.valriza.tools.wifiauto.database;

public class Entity {
	protected long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}	
}
