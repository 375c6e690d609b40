package elements;

/**
 * One numbered value of the mission table. Saves copy value out and loads write it back, so it
 * stays a plain mutable int.
 */
public final class SaveEntry {
	public int value;

	public SaveEntry(int value) {
		this.value = value;
	}
}
