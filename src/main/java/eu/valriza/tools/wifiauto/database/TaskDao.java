/*
 * Storage contract for tasks: save, lookup by id or by name, coded queries and delete.
 */
package eu.valriza.tools.wifiauto.database;

import java.util.List;

public interface TaskDao {
	public long save(Task task);

	public Task findById(long taskId);
	
	public Task findByName(String taskName);

	public List<Task> query(String[] args);

	public void delete(Task task);
}
