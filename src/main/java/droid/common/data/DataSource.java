package droid.common.data;

/**
 * A store on the app's database. Callers open it before use and close it after.
 */
public interface DataSource {
	void open();

	void close();
}
