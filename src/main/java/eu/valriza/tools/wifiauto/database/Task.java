/*
 * Holds the data of one ta row plus an in-memory lastTime. It is filled by setters when read from
 * a cursor, or by the full constructor when seeding.
 */
package eu.valriza.tools.wifiauto.database;

public class Task extends Entity {

	private String name;
	private long dti;
	private int type;
	private int mode;
	private long data;
	/**
	 * Stored as 1 or 0 in ta_active. When a row is read back, only 1 counts as true.
	 */
	private boolean active;
	private long lastExecute;
	private int wd;
	/**
	 * No ta column holds this value, and TaskSqlStore neither writes nor reads it, so it is lost
	 * when a task is loaded again.
	 */
	private long lastTime;
	
	public void setType(int type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Task() {
	}

	/**
	 * Arguments follow the field order. Pass an id of 0 for a task that is not yet stored.
	 */
	public Task(long id, String name, long dti, int type, int mode, long data, boolean active,
				long lastExecute, int wd, long lastTime) {
		this.id = id;
		this.name = name;
		this.dti = dti;
		this.type = type;
		this.mode = mode;
		this.data = data;
		this.active = active;
		this.lastExecute = lastExecute;
		this.wd = wd;
		this.lastTime = lastTime;
	}

	public void setDti(long dti) {
		this.dti = dti;
	}

	public long getDti() {
		return this.dti;
	}

	public void setWd(int wd) {
		this.wd = wd;
	}

	public void setData(long data) {
		this.data = data;
	}

	public int getType() {
		return this.type;
	}

	public void setLastExecute(long lastExecute) {
		this.lastExecute = lastExecute;
	}

	public int getMode() {
		return this.mode;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public long getData() {
		return this.data;
	}

	public boolean isActive() {
		return this.active;
	}

	public long getLastExecute() {
		return this.lastExecute;
	}

	public int getWd() {
		return this.wd;
	}

	public long getLastTime() {
		return this.lastTime;
	}

	@Override
	public String toString() {
		return name;
	}
}
